package com.renvelia.sdk_android.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.renvelia.sdk_android.ApiSecret;

/**
 * Utilities for accounts and API connections.
 */
public class Util
{

    // Answers the AndroidID stored in {@link android.content.SharedPreferences}, storing it there first if missing.
    public static String getAndroidId(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String androidID;

        // In case that there is no Android ID in SP of android stored it.
        if (!sp.contains("android_id"))
        {
            // Read once and cached. Later calls return the stored copy even if the system value
            // changes. A null value is not kept, so it is re-read next time.
            androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            sp.edit().putString("android_id", androidID).apply();
        } else
        {
            // The default "" applies only if the key vanished between contains() and getString().
            androidID = sp.getString("android_id", "");
        }

        return androidID;
    }

    public static ApiSecret getApiSecret(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Both keys must be present. Otherwise this returns null, and callers must handle that.
        if (sp.contains("sdk_token") && sp.contains("user_identifier"))
        {
            String sdkToken = sp.getString("sdk_token", "");
            String userId = sp.getString("user_identifier", "");
            return new ApiSecret(sdkToken, userId);
        } else
        {
            return null;
        }
    }

    public static String getDeviceModel()
    {
        return android.os.Build.MODEL;
    }

    public static String getDeviceManufactured()
    {
        return android.os.Build.MANUFACTURER;
    }

    public static String getToken(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when no token was ever stored or after resetToken. A stored value already includes
        // the "Token " prefix.
        return sp.getString("token", null);
    }

    /**
     * Put a token in the {@link SharedPreferences} of RenveliaSDK_Android.
     *
     * @param context  of the application.
     * @param newToken token objective for the operation.
     */
    public static void putToken(Context context, String newToken)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Stores the "Token " prefix with the value, so passing a value from getToken back here
        // would double the prefix.
        sp.edit().putString("token", "Token " + newToken).apply();
    }

    /**
     * Delete the token existed on the SharedPreferences.
     *
     * @param context of the application.
     */
    public static void resetToken(Context context)
    {
        // Storing null removes the key, so getToken returns null afterwards.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("token", null).apply();
    }

    /**
     * Modify internal value to know if SDK is an analyst type.
     *
     * @param context     of the App
     * @param newState    {@code true} if the SDK is in analyst mode.
     */
    public static void putIsAnalyst(Context context, boolean newState)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_analyst", newState).apply();
    }

    /**
     * Indicates if the user is an analyst.
     *
     * @param context of the app.
     * @return {@code true} if is in analyst mode or {@code false} if not.
     */
    public static boolean isAnalyst(Context context){
        // Defaults to false when putIsAnalyst was never called.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_analyst", false);
    }


}
