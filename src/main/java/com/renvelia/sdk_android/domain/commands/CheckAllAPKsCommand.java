/*
 * Returns the stored APK records that the local table marks as detected, and can first refresh
 * those flags from the server. When forced, it reads every row through the content provider, gets
 * a device token from CreateDeviceCommand, sends every sha256 hash through CheckAllAPKsRequest,
 * and writes the returned positives back row by row before the final read. mStatusCode starts as
 * c_OTHER and is set inside execute, so getStatusCode is meaningful only after execute returns.
 */
package com.renvelia.sdk_android.domain.commands;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.renvelia.sdk_android.ApiSecret;
import com.renvelia.sdk_android.R;
import com.renvelia.sdk_android.bd.RenveliaContract;
import com.renvelia.sdk_android.bd.RenveliaDbDataMapper;
import com.renvelia.sdk_android.domain.models.ApkItem;
import com.renvelia.sdk_android.tools.RenveliaDBUtils;
import com.renvelia.sdk_android.tools.NetworkUtils;
import com.renvelia.sdk_android.tools.Util;

import java.util.ArrayList;
import java.util.List;

public class CheckAllAPKsCommand implements Command<List<ApkItem>>  {


    private static final String TAG = CheckAllAPKsCommand.class.getName();

    private Context mContext;
    private boolean mForceToUpdate;
    private NetworkUtils.Code mStatusCode = NetworkUtils.Code.c_OTHER;

    public CheckAllAPKsCommand(Context context, boolean forceToUpdate){
        mContext = context;
        mForceToUpdate = forceToUpdate;

    }


    @Override
    public List<ApkItem> execute() {

        boolean hasReports = RenveliaDBUtils.hasReports(mContext);

        // Without reports the method returns null before any network or query work, and
        // mStatusCode keeps its initial c_OTHER.
        if(!hasReports){
            Log.e(TAG, mContext.getString(R.string.error_not_data));
            return null;
        }

        // Without forcing, no network call is made and the result comes from the detected flags
        // already stored.
        if (mForceToUpdate) {

            // The same list supplies both the hashes that are sent and the rows that are updated
            // afterwards.
            List<ApkItem> apks = getAllApks();
            ApiSecret apiS = Util.getApiSecret(mContext);
            CreateDeviceCommand getTokenCommand = new CreateDeviceCommand(mContext);
            String token = getTokenCommand.execute();

            if(getTokenCommand.getStatusCode() != NetworkUtils.Code.c_OK){
                mStatusCode = getTokenCommand.getStatusCode();
                return null;
            }

            CheckAllAPKsRequest request = new CheckAllAPKsRequest(token, apiS.getSdkToken(), apiS.getUserIdentify(), getAllHashes(apks));
            List<String> positivesApks = request.execute();

            // A failed request returns null and skips the update, but execution still falls
            // through to the local read. The status then ends as c_OK with the previously stored
            // flags.
            if(request.getStatusCode().isSuccessful() && positivesApks != null){
                updateAllApks(apks, positivesApks);
            }

        }


        Uri uri = RenveliaContract.RenveliaEntry.CONTENT_URI;

        Cursor query = mContext.getContentResolver().query(
                uri,
                null,
                "detected = ? ",
                new String[]{"1"},
                null);


        List<ApkItem> positiveApks = null;

        // A null cursor from the resolver makes the method return null, while an empty cursor
        // gives an empty list.
        if (null != query){

            try {

                positiveApks = new ArrayList<>();
                while (query.moveToNext()) {
                    positiveApks.add(RenveliaDbDataMapper.convertApkToDomain(query));
                }
            }  finally {
                query.close();
            }
        }

        mStatusCode = NetworkUtils.Code.c_OK;
        return positiveApks;
    }

    private List<ApkItem> getAllApks() {

        ArrayList<ApkItem> apks = new ArrayList<>();
        Uri uri = RenveliaContract.RenveliaEntry.CONTENT_URI;

        Cursor query = mContext.getContentResolver().query(
                uri,
                null,
                null,
                null,
                null);

        if (null != query){

            try {
               while (query.moveToNext()) {
                    apks.add(RenveliaDbDataMapper.convertApkToDomain(query));
                }
            }  finally {
                query.close();
            }
        }


        return apks;

    }

    /**
     * The order of apks is kept, so hashes[i] belongs to apks.get(i).
     */
    private String[] getAllHashes(List<ApkItem> apks) {

        String[] hashes =  new String[apks.size()];

        for (int i = 0; i < hashes.length; i++)  {
            hashes[i] = apks.get(i).getSha256();
        }

        return hashes;
    }

    /**
     * Example: stored hashes A, B, C with positives [B] set B to analyzed and detected, and set A
     * and C to detected false. Analyzed is left unchanged for non-positives. Each row is rewritten
     * by its hash, and the summed row counts are returned.
     */
    private int updateAllApks(List<ApkItem> apks, List<String> positivesApks) {

        int totalOfUpdated = 0;
        Uri uri = RenveliaContract.RenveliaEntry.CONTENT_URI;
        ContentResolver contentResolver = mContext.getContentResolver();

        for(ApkItem apk : apks){

            if (positivesApks.contains(apk.getSha256())){
                apk.setAnalyzed(true);
                apk.setDetected(true);
            }
            else{
                apk.setDetected(false);
            }


            totalOfUpdated += contentResolver.update(
                    uri,
                    RenveliaDbDataMapper.convertApkFromDomain(apk),
                    "sha256 = ? ",
                    new String[]{apk.getSha256()}
            );

        }

       return totalOfUpdated;
    }

    @Override
    public  NetworkUtils.Code getStatusCode(){

        return mStatusCode;

    }

}
