/*
 * Builds the SQL that creates the Renvelia table by joining the column names from RenveliaContract
 * with type fragments. Each fragment starts with a space and columns are joined by ", ", so the
 * pieces concatenate with no further separators.
 */
package com.renvelia.sdk_android.bd;

/**
 * @file RenveliaDBScripts .java.
 *
 * @brief SQL scripts for the Renvelia database.
 */
class RenveliaDBScripts {

    static final String RENVELIA_TABLE = RenveliaContract.RenveliaEntry.TABLE_NAME;

    // Special Strings
    private static final String NOT_NULL = " not null";
    private static final String PRIMARY_KEY = " PRIMARY KEY";
    private static final String AUTOINCREMENT = " AUTOINCREMENT";
    private static final String REAL_NOT_NULL_TYPE = " REAL" + NOT_NULL;
    private static final String INTEGER_DEFAULT_0_TYPE = " INTEGER DEFAULT 0";

    private static final String DELIMITER = ", ";

    //region Create Scripts

    private static final String CREATE_TABLE = "create table " + RENVELIA_TABLE + "(";

    private static final String END_SCRIPT = ");";

    /**
     * UNIQUE on package_apk with ON CONFLICT REPLACE makes an insert for an already stored package
     * delete the old row and insert the new one. Each package therefore has at most one row, and
     * its _id changes on every replacement.
     */
    private static final String CREATE_FINAL_PARAMS = DELIMITER + " UNIQUE (" + RenveliaContract.RenveliaEntry.COLUMN_PACKAGE_APK + ") ON CONFLICT REPLACE";

    /**
     * AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows, including rows removed by
     * the REPLACE conflict rule.
     */
    private static final String CREATE_IDS_RENVELIA =
            RenveliaContract.RenveliaEntry.COLUMN_ID + " INTEGER" + PRIMARY_KEY + AUTOINCREMENT;


    /**
     * size and last_update are REAL and required; the five flag columns default to 0 when an
     * insert leaves them out, and RenveliaDbDataMapper reads only 1 as true.
     */
    private static final String CREATE_SCRIPT_BODY =
            CREATE_IDS_RENVELIA +
            DELIMITER + RenveliaContract.RenveliaEntry.COLUMN_TYPE + " TEXT" + NOT_NULL +
            DELIMITER + RenveliaContract.RenveliaEntry.COLUMN_NAME + " TEXT" + NOT_NULL +
            DELIMITER + RenveliaContract.RenveliaEntry.COLUMN_PACKAGE_APK + " TEXT" + NOT_NULL +
            DELIMITER + RenveliaContract.RenveliaEntry.COLUMN_SIZE + REAL_NOT_NULL_TYPE +
            DELIMITER + RenveliaContract.RenveliaEntry.COLUMN_SHA256 + " TEXT" + NOT_NULL +
            DELIMITER + RenveliaContract.RenveliaEntry.COLUMN_LAST_UPDATE + REAL_NOT_NULL_TYPE +
            DELIMITER + RenveliaContract.RenveliaEntry.COLUMN_INSTALLER + " TEXT" + NOT_NULL +
            DELIMITER + RenveliaContract.RenveliaEntry.COLUMN_ANALYZED + INTEGER_DEFAULT_0_TYPE +
            DELIMITER + RenveliaContract.RenveliaEntry.COLUMN_TRUSTED + INTEGER_DEFAULT_0_TYPE +
            DELIMITER + RenveliaContract.RenveliaEntry.COLUMN_DETECTED + INTEGER_DEFAULT_0_TYPE +
            DELIMITER + RenveliaContract.RenveliaEntry.COLUMN_IS_MARKED_LIKE_FALSE_POSITIVE + INTEGER_DEFAULT_0_TYPE +
            DELIMITER + RenveliaContract.RenveliaEntry.COLUMN_CHECKED_AGAINST_RENVELIA + INTEGER_DEFAULT_0_TYPE;

    /**
     * The result is "create table Renvelia(_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT not
     * null, ..., checked_against_renvelia INTEGER DEFAULT 0,  UNIQUE (package_apk) ON CONFLICT
     * REPLACE);".
     */
    static final String CREATE_RENVELIA_SCRIPT = CREATE_TABLE + CREATE_SCRIPT_BODY + CREATE_FINAL_PARAMS + END_SCRIPT;

    //endregion

}
