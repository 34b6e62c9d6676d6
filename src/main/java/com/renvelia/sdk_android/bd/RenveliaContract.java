package com.renvelia.sdk_android.bd;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * @file RenveliaContract .java.
 *
 * @brief Contract with de DB.
 */
public class RenveliaContract {
    private static final String TAG = RenveliaContract.class.getSimpleName();

    /**
     * Evaluated once when this class is initialized, from whatever RenveliaProvider.sContext holds
     * at that moment. A later change is not seen.
     */
    public static final String CONTENT_AUTHORITY = RenveliaProvider.getAuthority(RenveliaProvider.sContext, RenveliaProvider.class);
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * These path segments are package-private, so only classes in the bd package see them; outside
     * callers get them through the URI builders below.
     */
    static final String PATH_RENVELIA = "renvelia";
    static final String PATH_RENVELIA_PACKAGE = "package";
    static final String PATH_RENVELIA_HASH = "hash";
    static final String PATH_RENVELIA_TYPE = "type";
    
    public static final class RenveliaEntry implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_RENVELIA).build();

        // Table name
        public static final String TABLE_NAME = "Renvelia";

        // Columns
        public static final String COLUMN_ID = "_id";
        /**
         * Column names must stay in step with the schema in RenveliaDBScripts and the reads and
         * writes in RenveliaDbDataMapper.
         */
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_PACKAGE_APK = "package_apk";
        public static final String COLUMN_SIZE = "size";
        public static final String COLUMN_ANALYZED = "analyzed";
        public static final String COLUMN_SHA256 = "sha256";
        public static final String COLUMN_TRUSTED = "trusted";
        public static final String COLUMN_DETECTED = "detected";
        public static final String COLUMN_IS_MARKED_LIKE_FALSE_POSITIVE = "is_false_positive";
        public static final String COLUMN_LAST_UPDATE = "last_update";
        public static final String COLUMN_INSTALLER = "installer";
        public static final String COLUMN_CHECKED_AGAINST_RENVELIA = "checked_against_renvelia";


        public static Uri contentUriWithId(long id) {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH_RENVELIA).appendPath(String.valueOf(id)).build();
        }

        public static Uri contentUriWithPackage(String package_name) {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH_RENVELIA).appendPath(PATH_RENVELIA_PACKAGE).appendPath(package_name).build();
        }
        public static Uri contentUriWithHash(String hash) {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH_RENVELIA).appendPath(PATH_RENVELIA_HASH).appendPath(hash).build();
        }
        public static Uri contentUriWithType(String type) {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH_RENVELIA).appendPath(PATH_RENVELIA_TYPE).appendPath(type).build();
        }
    }
}
