/*
 * Converts between Renvelia table rows and ApkItem objects: cursors become items when reading, and
 * items become ContentValues for writes through the provider. Flags are written as 1 or 0 and read
 * back as true only for 1.
 */
package com.renvelia.sdk_android.bd;

import android.content.ContentValues;
import android.database.Cursor;

import com.renvelia.sdk_android.bd.RenveliaContract.RenveliaEntry;
import com.renvelia.sdk_android.domain.models.ApkItem;

import java.util.ArrayList;
import java.util.List;

/**
 * @file RenveliaDbDataMapper .java.
 * 
 * @brief Mapper for DB.
 */
public class RenveliaDbDataMapper {

    /**
     * Reads from the cursor's current position onward with moveToNext, so a fresh cursor yields
     * every row. It neither rewinds nor closes the cursor, and a row that fails to convert adds
     * null to the list.
     */
    public static List<ApkItem> convertApksToDomain(Cursor c){
        List<ApkItem> apks = new ArrayList<>();

        while (c.moveToNext()){
            apks.add(convertApkToDomain(c));
        }

        return apks;
    }


    /**
     * Reads the current row by column name. A missing column makes getColumnIndex return -1, and
     * the failing read is caught, printed and turned into a null return.
     */
    public static ApkItem convertApkToDomain(Cursor c){
        try {
            String name = c.getString(c.getColumnIndex(RenveliaEntry.COLUMN_NAME));
            String package_apk = c.getString(c.getColumnIndex(RenveliaEntry.COLUMN_PACKAGE_APK));
            String type = c.getString(c.getColumnIndex(RenveliaEntry.COLUMN_TYPE));
            String sha256 = c.getString(c.getColumnIndex(RenveliaEntry.COLUMN_SHA256));
            float size = c.getFloat(c.getColumnIndex(RenveliaEntry.COLUMN_SIZE));
            // last_update is stored as REAL but read with getLong, so any fractional part is
            // dropped.
            long last_update = c.getLong(c.getColumnIndex(RenveliaEntry.COLUMN_LAST_UPDATE));
            String installer = c.getString(c.getColumnIndex(RenveliaEntry.COLUMN_INSTALLER));

            // Only the value 1 counts as true, so 0 or any other integer gives false.
            boolean analyzed = c.getInt(c.getColumnIndex(RenveliaEntry.COLUMN_ANALYZED)) == 1;
            boolean trusted = c.getInt(c.getColumnIndex(RenveliaEntry.COLUMN_TRUSTED)) == 1;
            boolean detected = c.getInt(c.getColumnIndex(RenveliaEntry.COLUMN_DETECTED)) == 1;
            boolean is_marked_like_false_positive = c.getInt(c.getColumnIndex(RenveliaEntry.COLUMN_IS_MARKED_LIKE_FALSE_POSITIVE)) == 1;
            boolean is_checked_against_renvelia = c.getInt(c.getColumnIndex(RenveliaEntry.COLUMN_CHECKED_AGAINST_RENVELIA)) == 1;

            return new ApkItem(name, package_apk, type, sha256, size, last_update, installer, analyzed, trusted, detected, is_marked_like_false_positive, is_checked_against_renvelia);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps the list order, with one ContentValues per item; an empty list gives an empty array.
     * This is the array form that ContentResolver.bulkInsert takes.
     */
    public static ContentValues[] convertApksFromDomain(List<ApkItem> apkItems){
        ContentValues[] cVs = new ContentValues[apkItems.size()];

        for (int i =0; i < apkItems.size(); i++)
            cVs[i] = convertApkFromDomain(apkItems.get(i));

        return cVs;
    }

    /**
     * _id is not put, so the database assigns it. The booleans are written as 1 or 0 so they
     * round-trip through convertApkToDomain.
     */
    public static ContentValues convertApkFromDomain(ApkItem apk_item){
        final ContentValues values = new ContentValues();

        values.put(RenveliaEntry.COLUMN_TYPE, apk_item.getType());
        values.put(RenveliaEntry.COLUMN_NAME, apk_item.getApp());
        values.put(RenveliaEntry.COLUMN_PACKAGE_APK, apk_item.getPackage_name());
        values.put(RenveliaEntry.COLUMN_SHA256, apk_item.getSha256());
        values.put(RenveliaEntry.COLUMN_SIZE, apk_item.getSize());
        values.put(RenveliaEntry.COLUMN_LAST_UPDATE, apk_item.getLast_update());
        values.put(RenveliaEntry.COLUMN_INSTALLER, apk_item.getInstaller());
        values.put(RenveliaEntry.COLUMN_TRUSTED, apk_item.isTrusted() ? 1 : 0);
        values.put(RenveliaEntry.COLUMN_ANALYZED, apk_item.isAnalyzed() ? 1 : 0);
        values.put(RenveliaEntry.COLUMN_DETECTED, apk_item.isDetected() ? 1 : 0);
        values.put(RenveliaEntry.COLUMN_IS_MARKED_LIKE_FALSE_POSITIVE, apk_item.is_marked_like_false_positive() ? 1 : 0);
        values.put(RenveliaEntry.COLUMN_CHECKED_AGAINST_RENVELIA, apk_item.is_checked_against_renvelia() ? 1 : 0);

        return values;
    }
}
