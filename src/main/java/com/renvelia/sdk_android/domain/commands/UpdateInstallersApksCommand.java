/*
 * Reports the installer of every apk stored in the local content provider to the server. execute
 * gets a token through CreateDeviceCommand and reads every sha256 and installer pair into a map
 * sorted by hash. It sends the pairs in blocks of BLOCK_SIZE, and each block is tried up to three
 * times through UpdateInstallersAPKsRequest. The first block that fails all its attempts stops the
 * run with c_UNKNOWN, and blocks already sent stay sent.
 */
package com.renvelia.sdk_android.domain.commands;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.renvelia.sdk_android.ApiSecret;
import com.renvelia.sdk_android.bd.RenveliaContract;
import com.renvelia.sdk_android.tools.NetworkUtils;
import com.renvelia.sdk_android.tools.Util;

import java.util.Map;
import java.util.TreeMap;

/**
 * @hide Register installer to give information to the server,
 * <p/>
 * Registra los instaladores del apk para dar informacion al servidor
 */

public class UpdateInstallersApksCommand implements Command<Boolean> {

    private static final String TAG = UpdateInstallersApksCommand.class.getName();

    private static final int BLOCK_SIZE = 50;
    private static final String PREF_LAST_UPDATE = "last_update";


    private NetworkUtils.Code mStatusCode;
    private Context mContext;

    public UpdateInstallersApksCommand(Context context) {
        mContext = context;
    }

    @Override
    public Boolean execute() {
        ApiSecret apiS = Util.getApiSecret(mContext);//[multi-hilo]
        CreateDeviceCommand getTokenCommand = new CreateDeviceCommand(mContext); //[multi-hilo]
        String token = getTokenCommand.execute();//[multi-hilo]
        if (getTokenCommand.getStatusCode() != NetworkUtils.Code.c_OK) {
            mStatusCode = getTokenCommand.getStatusCode();
            // A token failure returns false here and keeps the token command's status.
            return false;
        }

        if (apiS != null) {
            String androidID = Util.getAndroidId(mContext);//[multi-hilo]

            Map<String, String> lastApks = getAllApks();
            Map<String, String> tempLastUpdatedApksMap = new TreeMap<>();

            // Send the installers in blocks of BLOCK_SIZE apks
            for (String key : lastApks.keySet()) {
                tempLastUpdatedApksMap.put(key, lastApks.get(key));
                // With 120 apks this sends 50 at the 50th key and 50 at the 100th, which leaves 20
                // for the call after the loop.
                if (tempLastUpdatedApksMap.size() == BLOCK_SIZE) {
                    if (!updateInstallerApks(token, apiS, androidID, tempLastUpdatedApksMap)) {
                        mStatusCode = NetworkUtils.Code.c_UNKNOWN;
                        return false;
                    }
                    tempLastUpdatedApksMap = new TreeMap<String, String>();
                }
            }

            // Sends the remainder. When the count is an exact multiple of 50, or zero, nothing is
            // left and no request is made, so an empty table returns true with c_OK.
            if (!tempLastUpdatedApksMap.isEmpty()) {
                if (!updateInstallerApks(token, apiS, androidID, tempLastUpdatedApksMap)) {
                    mStatusCode = NetworkUtils.Code.c_UNKNOWN;
                    return false;
                }
            }
            mStatusCode = NetworkUtils.Code.c_OK;
            return true;
        } else {
            // A missing ApiSecret is reported as c_UNKNOWN before any row is read.
            mStatusCode = NetworkUtils.Code.c_UNKNOWN;
            return false;
        }
    }

    @Override
    public NetworkUtils.Code getStatusCode() {
        return mStatusCode;
    }


    private boolean updateInstallerApks(String token,
                                        ApiSecret apiS,
                                        String androidID,
                                        Map<String, String> installersApks) {

        final int MAX_ATTEMPTS = 3;
        int attempts = 0;
        boolean success = false;
        UpdateInstallersAPKsRequest request;


        // Each attempt builds a new request, which serializes the block again. The loop stops at
        // the first success or after three tries, with no delay between them.
        while (!success && attempts < MAX_ATTEMPTS) {
            request = new UpdateInstallersAPKsRequest(
                    token,
                    apiS.getSdkToken(),
                    apiS.getUserIdentify(),
                    androidID,
                    installersApks);

            success = request.execute();
            attempts++;
        }

        return success;
    }

    private Map<String, String> getAllApks() {
        // The TreeMap orders keys by hash. A hash found in several rows keeps the installer of the
        // last row read.
        Map<String, String> apksMap = new TreeMap<>();

        String[] projection = new String[]{"sha256", "installer"};
        Uri uri = RenveliaContract.RenveliaEntry.CONTENT_URI;

        Cursor c = mContext.getContentResolver().query(uri,
                projection,
                null,
                null,
                null);
        if (c != null) {
            try {
                // Column indexes are looked up by name once, before the loop.
                int indSHA256 = c.getColumnIndex("sha256");
                int indInstaller = c.getColumnIndex("installer");

                while (c.moveToNext()) {
                    apksMap.put(
                            c.getString(indSHA256),
                            c.getString(indInstaller)
                    );
                }
            } finally {
                c.close();
            }
        }

        return apksMap;
    }

}
