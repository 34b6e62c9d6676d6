package com.renvelia.sdk_android.domain.commands;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.renvelia.sdk_android.ApiSecret;
import com.renvelia.sdk_android.bd.RenveliaContract;
import com.renvelia.sdk_android.domain.models.ApkItem;
import com.renvelia.sdk_android.domain.models.ResponseConsultApk;
import com.renvelia.sdk_android.tools.RenveliaDBUtils;
import com.renvelia.sdk_android.tools.NetworkUtils;
import com.renvelia.sdk_android.tools.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * @hide Implement a Command to request information of all local apk app
 * <p>
 * Implementa un comando para solicitar informacion de todas las apps locales
 */
public class RequestAllApksCommand implements Command<List<ApkItem>> {

    /**
     * TAG is declared but this class does not log through it.
     */
    private static final String TAG = RequestAllApksCommand.class.getSimpleName();

    private Context mContext;//[multi-hilo]
    /**
     * Stays c_OTHER until execute() sets it, so reading it before execute() yields c_OTHER.
     */
    private NetworkUtils.Code mStatusCode = NetworkUtils.Code.c_OTHER;
    private boolean mForceToUpload;

    public RequestAllApksCommand(Context context, boolean forceToUpload) {
        mContext = context;
        mForceToUpload = forceToUpload;
    }

    @Override
    public List<ApkItem> execute() {

        GetAllApksCommand getAllApksCommand = new GetAllApksCommand(mContext, false);
        final List<ApkItem> apks = getAllApksCommand.execute();
        boolean hasReports = RenveliaDBUtils.hasReports(mContext);

        // With local reports present and no forced upload, the server is never queried and the
        // apks are returned as they are, with c_OK.
        if (hasReports && !mForceToUpload) //there are reports
            mStatusCode = NetworkUtils.Code.c_OK;
        else {

            ApiSecret apiS = Util.getApiSecret(mContext);//[multi-hilo]

            final CreateDeviceCommand getTokenCommand = new CreateDeviceCommand(mContext); //[multi-hilo]
            final String token = getTokenCommand.execute();//[multi-hilo]
            // A failed token fetch aborts with null, not an empty list, and keeps the token
            // command's status code.
            if (getTokenCommand.getStatusCode() != NetworkUtils.Code.c_OK) {
                mStatusCode = getTokenCommand.getStatusCode();
                return null;
            }

            RequestAPKRequest request = new RequestAPKRequest(token,
                    apiS.getSdkToken(),
                    apiS.getUserIdentify());

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // On too many requests, wait a minute and retry the same apk.
            for (int i = 0; i < apks.size(); i++) {
                ApkItem apk = apks.get(i);
                request.changeHash(apk.getSha256());
                ResponseConsultApk response = request.execute();

                NetworkUtils.Code responseCode = request.getStatusCode();
                // A not-found answer still queues an update, so the row is marked as checked
                // against the server even without analysis data.
                if (responseCode.isSuccessful()
                        || responseCode == NetworkUtils.Code.c_NOT_FOUND)
                    operations.add(getOpUpdateApkItem(apk.getSha256(), response));
                else if (request.getStatusCode() == NetworkUtils.Code.c_TO_MANY_REQUEST) {
                    try {
                        request = null;
                        // 60000 ms is one minute. An interrupt only logs, and the apk is still
                        // retried.
                        Thread.sleep(60000);
                        request = new RequestAPKRequest(token,
                                apiS.getSdkToken(),
                                apiS.getUserIdentify());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        request = new RequestAPKRequest(token,
                                apiS.getSdkToken(),
                                apiS.getUserIdentify());
                    }
                    // Stepping i back repeats the same apk on the next pass. There is no cap on
                    // how many times it repeats.
                    i--;
                }
            }

            // Rows are written in one batch only after every apk has been queried. An abort part
            // way through writes nothing.
            //TODO verify code before return
            mStatusCode = executeOperations(operations) ? NetworkUtils.Code.c_OK : NetworkUtils.Code.c_UNKNOWN;
        }

        // An empty list turns even a c_OK result into c_UNKNOWN, on both paths.
        if (apks.isEmpty())
            mStatusCode = NetworkUtils.Code.c_UNKNOWN;
        return apks;
    }

    /**
     * Builds an update matched on sha256. The three flags are stored as 1 or 0 and are written
     * only when a response exists. checked_against_renvelia is always set to 1.
     */
    private ContentProviderOperation getOpUpdateApkItem(String hash, ResponseConsultApk response) {
        Uri uri = RenveliaContract.RenveliaEntry.CONTENT_URI;
        ContentValues cv = new ContentValues();

        if (response != null) {
            cv.put("analyzed", response.isAnalyzed() ? 1 : 0);
            cv.put("trusted", response.isTrusted() ? 1 : 0);
            cv.put("detected", response.isDetected() ? 1 : 0);
        }
        cv.put("checked_against_renvelia", 1);

        return ContentProviderOperation
                .newUpdate(uri)
                .withSelection("sha256 = ? ", new String[]{hash})
                .withValues(cv)
                .build();
    }

    /**
     * Batch failures are logged, and the caller then reports c_UNKNOWN.
     *
     * @return false when the batch failed
     */
    private boolean executeOperations(ArrayList<ContentProviderOperation> operations) {
        try {
            mContext.getContentResolver().applyBatch(
                    RenveliaContract.CONTENT_AUTHORITY,
                    operations);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public NetworkUtils.Code getStatusCode() {
        return mStatusCode;
    }
}
