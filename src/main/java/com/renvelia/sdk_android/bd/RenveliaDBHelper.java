/*
 * Opens renvelia.db at schema version 4 and creates the Renvelia table from RenveliaDBScripts on
 * first open.
 */
package com.renvelia.sdk_android.bd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * @file RenveliaDBHelper .java.
 *
 * @brief Utility for DB.
 */
class RenveliaDBHelper extends SQLiteOpenHelper {
    private static final String TAG = RenveliaDBHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "renvelia.db";
    private static final int DATABASE_VERSION = 4;

    RenveliaDBHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(RenveliaDBScripts.CREATE_RENVELIA_SCRIPT);
    }

    /**
     * Any upgrade drops the table and recreates it empty, so every stored row is lost; downgrades
     * get SQLiteOpenHelper's default handling, since onDowngrade is not overridden.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS "+RenveliaDBScripts.RENVELIA_TABLE);
        onCreate(db);
    }
}
