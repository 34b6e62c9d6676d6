/*
 * Returns the device token kept by Util, and registers the device with the server first when no
 * token is stored yet. A stored non-empty token ends the call at once with c_OK. Otherwise the API
 * secret supplies the SDK token and user identity for a CreateDeviceRequest, and a token it
 * returns is saved before being read back. The status of the last step is kept, so callers check
 * getStatusCode after execute.
 */
package com.renvelia.sdk_android.domain.commands;

import android.content.Context;

import com.renvelia.sdk_android.ApiSecret;
import com.renvelia.sdk_android.App;
import com.renvelia.sdk_android.tools.NetworkUtils;
import com.renvelia.sdk_android.tools.Util;

class CreateDeviceCommand implements Command<String> {
    private static final String TAG = CreateDeviceCommand.class.getName();

    private Context mContext;
    private NetworkUtils.Code mStatusCode;

    /**
     * Falls back to the application instance held by App.
     */
    @Deprecated
    public CreateDeviceCommand() {
        this(App.instance);
    }

    CreateDeviceCommand(Context context) {
        mContext = context;
    }

    @Override
    public String execute() {
        String token = Util.getToken(mContext);

        // An empty string counts the same as no token, so both lead to registration.
        if (token == null || token.equals("")){
            ApiSecret apiS = Util.getApiSecret(mContext);
            // Without an API secret the device can't be registered, and the status tells so.
            if (apiS == null) {
                mStatusCode = NetworkUtils.Code.c_UNKNOWN;
                return token;
            }
            String androidID = Util.getAndroidId(mContext);
            String deviceModel = Util.getDeviceModel();
            String deviceManufactured = Util.getDeviceManufactured();

            CreateDeviceRequest request = new CreateDeviceRequest(apiS.getSdkToken(),
                    apiS.getUserIdentify(), androidID, deviceModel, deviceManufactured);
            token = request.execute();
            if (token != null) {
                mStatusCode = NetworkUtils.Code.c_OK;
                Util.putToken(mContext, token);
            } else {
                mStatusCode = request.getStatusCode();
            }
        } else {
            mStatusCode = NetworkUtils.Code.c_OK;
        }
        // Reads the token back from storage instead of returning the local value; after a failed
        // request nothing was stored, so the caller gets the stored value unchanged.
        return Util.getToken(mContext);
    }

    @Override
    public NetworkUtils.Code getStatusCode() {
        return mStatusCode;
    }
}
