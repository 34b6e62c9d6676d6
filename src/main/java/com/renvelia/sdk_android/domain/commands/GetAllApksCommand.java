/*
 * Builds the list of installed APKs, either from cached rows in the content provider or by
 * rescanning the package manager. When rows exist and no refresh is forced, each cursor row is
 * mapped back to an ApkItem. Otherwise existing rows are deleted, each hash and package pair from
 * PackageUtils becomes an ApkItem, and the new list is bulk-inserted as the cache. No network call
 * is made, yet the status uses NetworkUtils codes: c_OK for a non-empty result and c_UNKNOWN for
 * an empty one.
 */
package com.renvelia.sdk_android.domain.commands;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import com.renvelia.sdk_android.bd.RenveliaContract;
import com.renvelia.sdk_android.bd.RenveliaDbDataMapper;
import com.renvelia.sdk_android.domain.models.ApkItem;
import com.renvelia.sdk_android.tools.RenveliaDBUtils;
import com.renvelia.sdk_android.tools.ManageFile;
import com.renvelia.sdk_android.tools.NetworkUtils;
import com.renvelia.sdk_android.tools.PackageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Return all Apks saved in device.
 */
public class GetAllApksCommand implements Command<List<ApkItem>> {
    private static final String TAG = "GetAllApksCommand";

    private Context mContext;
    /**
     * When true, the cache is ignored and rebuilt from a fresh scan.
     */
    private boolean mForceToUpdate;
    /**
     * Stays c_OTHER until execute runs.
     */
    private NetworkUtils.Code mStatusCode = NetworkUtils.Code.c_OTHER;

    public GetAllApksCommand(Context context, boolean forceToUpdate) {
        mContext = context;
        mForceToUpdate = forceToUpdate;
    }

    @Override
    public List<ApkItem> execute() {
        List<ApkItem> result = new ArrayList<>();
        boolean hasData = RenveliaDBUtils.hasData(mContext);
        if (hasData && !mForceToUpdate) {
            Uri uri = RenveliaContract.RenveliaEntry.CONTENT_URI;
            Cursor c = mContext.getContentResolver().query(uri, null, null, null, null);
            // A null cursor leaves the list empty, which later sets c_UNKNOWN.
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        result.add(RenveliaDbDataMapper.convertApkToDomain(c));
                    }
                } finally {
                    // Closed in finally so a mapping error does not leave the cursor open.
                    c.close();
                }
            }
            mStatusCode = NetworkUtils.Code.c_OK;
        } else {
            // Clearing before the rescan means stale rows are not left beside the new ones.
            if (hasData) {
                Uri uri = RenveliaContract.RenveliaEntry.CONTENT_URI;
                mContext.getContentResolver().delete(uri, null, null);
            }
            PackageManager pm = mContext.getPackageManager();
            List<Pair<String, ApplicationInfo>> apks =
                    PackageUtils.calculateAllApkHashesFast(mContext.getPackageManager());
            for (Pair<String, ApplicationInfo> pair: apks) {
                // getApkItem returns null for a package the manager can no longer find, and that
                // package is left out.
                ApkItem apkItem = getApkItem(pm, pair);
                if (apkItem != null) {
                    result.add(apkItem);
                }
            }
            insertApks(RenveliaDbDataMapper.convertApksFromDomain(result));
            mStatusCode = NetworkUtils.Code.c_OK;
        }
        // Overrides the c_OK of either branch: an empty list, from cache or from scan, is reported
        // as c_UNKNOWN.
        if (result.isEmpty()) {
            mStatusCode = NetworkUtils.Code.c_UNKNOWN;
        }
        return result;
    }

    /**
     * Combines the hash from the pair with the label, type, file size, last update time and
     * installer read through the package manager.
     */
    private ApkItem getApkItem(PackageManager pm, Pair<String, ApplicationInfo> pairApk) {
        ApplicationInfo appInfo = pairApk.second;
        String sha256 = pairApk.first;
        ApkItem apkItem = null;
        try {
            apkItem = new ApkItem(
                    appInfo.loadLabel(pm).toString(),
                    appInfo.packageName,
                    PackageUtils.getTypeApp(appInfo).name(),
                    sha256,
                    ManageFile.getSizeBytes(appInfo.sourceDir),
                    PackageUtils.getLastUpdateTime(pm, appInfo.packageName),
                    PackageUtils.getInstallerPackage(pm, appInfo));
        } catch (PackageManager.NameNotFoundException e) {
            // Returns null here, and execute skips the package.
            e.printStackTrace();
        }
        return apkItem;
    }

    /**
     * Insert errors are printed and dropped, so execute still returns the scanned list with c_OK
     * even if the cache write failed.
     */
    private void insertApks(ContentValues[] contentValues) {
        Uri uri = RenveliaContract.RenveliaEntry.CONTENT_URI;
        try {
            mContext.getContentResolver().bulkInsert(uri, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public NetworkUtils.Code getStatusCode() {
        return mStatusCode;
    }
}
