package com.renvelia.sdk_android.tools;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;

import com.renvelia.sdk_android.bd.RenveliaContract;

/**
 * Utils class to query the Renvelia DB.
 */
public class RenveliaDBUtils
{
    /**
     * Key in {@link android.content.SharedPreferences} to store if the DB has reports.
     */
    private static String KEY_SP_HASREPORTS = "has_reports";

    /**
     * Checks if the DB has data.
     * @param context
     * @return
     */
    public static boolean hasData(Context context)
    {
        // Stays false when the query throws SQLiteException or returns a null cursor, so a failed
        // query reads as "no data".
        boolean hasData = false;

        try
        {
            Cursor countCursor = context.getContentResolver().query(RenveliaContract.RenveliaEntry.CONTENT_URI,
                    new String[]{"count(*) AS count"}, null, null, null);

            // Open the cursor and save in hasData the value.
            if (countCursor != null)
            {
                countCursor.moveToFirst();
                // True when the row count is non-zero.
                hasData = (countCursor.getInt(0) != 0);
                countCursor.close();
            }
        } catch (SQLiteException e)
        {
            e.printStackTrace();
        }

        return hasData;
    }

    /**
     * Checks if the BBDD has reports associated.
     *
     * It's a lazy checking, it depends of {@link android.content.SharedPreferences} value.
     * @param context
     * @return
     */
    public static boolean hasReports(Context context)
    {
        // Short-circuits, so the preference flag is read only when the table has rows. A stale
        // flag over an empty table still gives false.
        return hasData(context) && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SP_HASREPORTS, false);
    }
}
