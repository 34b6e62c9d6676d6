/*
 * Checks an APK file at a given path by its SHA-256 hash and reduces the answer to an
 * ApkSimplified. A device token from CreateDeviceCommand authorises a RequestAPKRequest, and if it
 * returns a record, that record's flags are used. Otherwise CheckStoredAPKsRequest asks whether
 * the server holds the hash. If it does, CheckAllAPKsRequest lists positives, and any positive
 * marks the file as detected rather than trusted. Other outcomes give an all-false result.
 */
package com.renvelia.sdk_android.domain.commands;

import android.content.Context;

import com.renvelia.sdk_android.ApiSecret;
import com.renvelia.sdk_android.domain.models.ApkSimplified;
import com.renvelia.sdk_android.domain.models.ResponseConsultApk;
import com.renvelia.sdk_android.tools.HashGenerator;
import com.renvelia.sdk_android.tools.NetworkUtils;
import com.renvelia.sdk_android.tools.Util;

import java.util.List;
import java.util.Map;

public class RequestAPKFileCommand implements Command<ApkSimplified> {
    private static final String TAG = RequestAPKFileCommand.class.getName();

    private Context mContext;
    private String mPath;
    private NetworkUtils.Code mStatusCode;

    public RequestAPKFileCommand(Context context, String path) {
        mContext = context;
        mPath = path;
    }

    @Override
    public ApkSimplified execute() {
        String hash = HashGenerator.generateSHA256F(mPath);
        ApiSecret apiS = Util.getApiSecret(mContext);
        CreateDeviceCommand getTokenCommand = new CreateDeviceCommand(mContext);
        String token = getTokenCommand.execute();
        // Any token failure is reported as c_OTHER, not as the token command's own status.
        if (getTokenCommand.getStatusCode() != NetworkUtils.Code.c_OK) {
            mStatusCode = NetworkUtils.Code.c_OTHER;
            return null;
        }
        RequestAPKRequest request = new RequestAPKRequest(token, apiS.getSdkToken(),
                apiS.getUserIdentify(), hash);
        ResponseConsultApk response = request.execute();
        // Set before the fallbacks, which overwrite it with their own status.
        mStatusCode = NetworkUtils.Code.c_OK;
        if (response != null) {
            return new ApkSimplified(hash, response.isAnalyzed(), response.isTrusted(),
                    response.isDetected());
        } else {
            CheckStoredAPKsRequest storedAPKsRequest = new CheckStoredAPKsRequest(
                    token, apiS.getSdkToken(), apiS.getUserIdentify(), new String[]{hash});
            Map<String, Boolean> stored = storedAPKsRequest.execute();
            mStatusCode = storedAPKsRequest.getStatusCode();
            // Only a hash the server reports as stored goes on to the positives check.
            if (stored != null && stored.get(hash).booleanValue()) {
                CheckAllAPKsRequest checkAllAPKsRequest = new CheckAllAPKsRequest(
                        token, apiS.getSdkToken(), apiS.getUserIdentify(), new String[]{hash});
                List<String> positivesApks = checkAllAPKsRequest.execute();
                mStatusCode = checkAllAPKsRequest.getStatusCode();

                // A null or empty positives list counts as clean; with one positive the result is
                // analysed, not trusted, and detected.
                boolean isPositive = positivesApks != null && positivesApks.size() > 0;
                return new ApkSimplified(hash, true, !isPositive, isPositive);
            }
        }
        // Also reached when the hash is not stored or the stored check failed, so analysed,
        // trusted and detected are all false.
        return new ApkSimplified(hash, false, false, false);
    }

    @Override
    public NetworkUtils.Code getStatusCode() {
        return mStatusCode;
    }
}
