/*
 * Asks the server which APK hashes it has stored and returns a map from each hash to its stored
 * flag. The hashes come from the constructor or, when none were given, from the sha256 column of
 * the local table, read through the content provider. A device token is fetched through
 * CreateDeviceCommand before anything else, so a token failure ends the call even when there is
 * nothing to send.
 */
package com.renvelia.sdk_android.domain.commands;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.renvelia.sdk_android.ApiSecret;
import com.renvelia.sdk_android.App;
import com.renvelia.sdk_android.R;
import com.renvelia.sdk_android.bd.RenveliaContract;
import com.renvelia.sdk_android.tools.RenveliaDBUtils;
import com.renvelia.sdk_android.tools.NetworkUtils;
import com.renvelia.sdk_android.tools.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckStoredAPKsCommand implements Command<Map<String, Boolean>> {

    private static final String TAG = CheckStoredAPKsCommand.class.getName();

    private Context mContext;
    private String[] mApks;
    private NetworkUtils.Code mStatusCode = NetworkUtils.Code.c_OTHER;

    /**
     * Uses App.instance as the context.
     */
    @Deprecated
    public CheckStoredAPKsCommand(String[] apks) {
        this(App.instance,apks);
    }

    @Deprecated
    public CheckStoredAPKsCommand(List<String> apks){
        this(App.instance, apks);
    }

    public CheckStoredAPKsCommand(Context context, String[] apks) {
        this(context);
        mApks = apks;
    }

    public CheckStoredAPKsCommand(Context context, List<String> apks){
        this(context);
        mApks = apks.toArray(new String[apks.size()]);
    }

    /**
     * Leaves mApks null, so execute falls back to the stored hashes.
     */
    public CheckStoredAPKsCommand(Context context){
        mContext = context;
    }

    @Override
    public Map<String, Boolean> execute() {

        ApiSecret apiS = Util.getApiSecret(mContext);
        CreateDeviceCommand getTokenCommand = new CreateDeviceCommand(mContext);

        String token = getTokenCommand.execute();

        if(getTokenCommand.getStatusCode() != NetworkUtils.Code.c_OK){
            mStatusCode = getTokenCommand.getStatusCode();
            return null;
        }

        // An array passed in counts as data even when it is empty, in which case an empty JSON
        // array is sent.
        boolean hasData = (mApks != null) || RenveliaDBUtils.hasReports(mContext);

        if(!hasData){
            Log.e(TAG, mContext.getString(R.string.error_not_data));
            mStatusCode = NetworkUtils.Code.c_OTHER;
            return null;
        }
        // The fetched hashes are kept in mApks, so later calls on the same instance reuse this
        // list instead of reading the table again.
        if (mApks == null) {
            mApks = getAllHashes().toArray(new String[0]);
        }
        if (apiS != null) {

            CheckStoredAPKsRequest request = new CheckStoredAPKsRequest(token, apiS.getSdkToken(), apiS.getUserIdentify(), mApks);
            Map<String, Boolean> result = request.execute();
            mStatusCode = request.getStatusCode();
            return result;
        }

        // A null ApiSecret returns null without updating mStatusCode.
        return null;
    }

    @Override
    public  NetworkUtils.Code getStatusCode(){

        return mStatusCode;

    }

    private List<String> getAllHashes() {

        Uri uri = RenveliaContract.RenveliaEntry.CONTENT_URI;

        Cursor query = mContext.getContentResolver().query(
                uri,
                new String[]{"sha256"},
                null,
                null,
                null);

        List<String> hashes = new ArrayList<>();
        if (null != query){

            try {

                while (query.moveToNext()) {
                    // Column 0 is sha256, the only column in the projection.
                    hashes.add(query.getString(0));
                }

            } finally {
                query.close();
            }

        }


        return hashes;

    }

}
