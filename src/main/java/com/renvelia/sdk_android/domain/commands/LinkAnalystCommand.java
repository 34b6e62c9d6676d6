/*
 * Links the device using a code from the caller, in two steps: CreateDeviceCommand gets or
 * registers the device token, then LinkAnalystRequest activates the code with that token. On
 * success the token returned by the server replaces the stored one and is returned. Otherwise the
 * result is null and getStatusCode gives the reason.
 */
package com.renvelia.sdk_android.domain.commands;

import android.content.Context;

import com.renvelia.sdk_android.ApiSecret;
import com.renvelia.sdk_android.tools.NetworkUtils;
import com.renvelia.sdk_android.tools.Util;

public class LinkAnalystCommand implements Command<String> {

    private static final String TAG = LinkAnalystCommand.class.getName();

    private Context mContext;
    private String mCode;
    private NetworkUtils.Code mStatusCode;

    public LinkAnalystCommand(Context context, String code) {
        mContext = context;
        mCode = code;
    }

    @Override
    public String execute() {
        ApiSecret apiS = Util.getApiSecret(mContext);
        CreateDeviceCommand getTokenCommand = new CreateDeviceCommand(mContext);
        String token = getTokenCommand.execute();
        // A failed token step passes its own status through unchanged.
        if (getTokenCommand.getStatusCode() != NetworkUtils.Code.c_OK) {
            mStatusCode = getTokenCommand.getStatusCode();
            return null;
        }
        if (apiS != null) {
            LinkAnalystRequest request = new LinkAnalystRequest(token, apiS.getSdkToken(),
                    apiS.getUserIdentify(), mCode);
            String newToken = request.execute();
            if (request.getStatusCode() == NetworkUtils.Code.c_OK) {
                // Replacing the stored token makes later commands use the one returned by
                // activation.
                Util.putToken(mContext, newToken);
                mStatusCode = request.getStatusCode();
                return newToken;
            }
        }
        // Reached when the API secret is missing or activation failed, so the activation status
        // itself is not kept.
        mStatusCode = NetworkUtils.Code.c_UNKNOWN;
        return null;
    }

    @Override
    public NetworkUtils.Code getStatusCode() {
        return mStatusCode;
    }
}
