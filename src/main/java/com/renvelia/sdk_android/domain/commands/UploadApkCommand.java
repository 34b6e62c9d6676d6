/*
 * Uploads an apk file, given by its path and an optional hash, to the server. It gets a token
 * through CreateDeviceCommand, then runs UploadApkRequest with the stored credentials and copies
 * its status.
 */
package com.renvelia.sdk_android.domain.commands;

import android.content.Context;

import com.renvelia.sdk_android.ApiSecret;
import com.renvelia.sdk_android.tools.NetworkUtils;
import com.renvelia.sdk_android.tools.Util;

/**
 * @hide Implement and Command to manage send a apk to the server
 * <p/>
 * Implementa un comando para gestionar el envio de apks al servidor
 */
public class UploadApkCommand implements Command<Boolean> {
    private static final String TAG = UploadApkCommand.class.getName();

    private NetworkUtils.Code mStatusCode;
    private Context mContext;

    private String mPath;
    private String mHash;

    public UploadApkCommand(Context context, String path) {
        // The hash is passed on as null when only a path is given.
        this(context, path, null);
    }

    public UploadApkCommand(Context context, String path, String hash) {
        mContext = context;
        mPath = path;
        mHash = hash;
    }

    @Override
    public Boolean execute() {
        ApiSecret apiS = Util.getApiSecret(mContext);//[multi-hilo]
        CreateDeviceCommand getTokenCommand = new CreateDeviceCommand(mContext); //[multi-hilo]
        String token = getTokenCommand.execute();//[multi-hilo]

        if (getTokenCommand.getStatusCode() != NetworkUtils.Code.c_OK) {
            mStatusCode = getTokenCommand.getStatusCode();
            // Returns null rather than false when no token was obtained, and the status holds the
            // token step's code.
            return null;
        }

        if (apiS != null) {
            UploadApkRequest r = new UploadApkRequest(
                    token,
                    apiS.getSdkToken(),
                    apiS.getUserIdentify(),
                    mPath, mHash);
            boolean result = r.execute();
            mStatusCode = r.getStatusCode();
            return result;
        } else {
            mStatusCode = NetworkUtils.Code.c_UNKNOWN;
            // A missing ApiSecret also returns null, with status c_UNKNOWN, so a null result alone
            // does not tell the two cases apart.
            return null;
        }
    }

    @Override
    public NetworkUtils.Code getStatusCode() {
        return mStatusCode;
    }

}
