/*
 * Sends a new push registration id for this device to the server. It gets a token through
 * CreateDeviceCommand, then runs UpdateGCMRequest with the stored credentials and copies its
 * status.
 */
package com.renvelia.sdk_android.domain.commands;

import android.content.Context;

import com.renvelia.sdk_android.ApiSecret;
import com.renvelia.sdk_android.tools.NetworkUtils;
import com.renvelia.sdk_android.tools.Util;

/**
 * @hide Command to manage the GCM update id operation
 * <p/>
 * Command para  gestionar la operacion de actualizar el GCM id
 */

public class UpdateGCMCommand implements Command<Boolean> {

    private static final String TAG = UpdateGCMCommand.class.getName();

    private String mGCMId;
    private Context mContext;
    /**
     * Null until execute runs.
     */
    private NetworkUtils.Code mStatusCode;

    /**
     * The id is stored as given. UpdateGCMRequest adds the "fcm_" prefix later.
     */
    public UpdateGCMCommand(Context context, String GCMID) {
        mContext = context;
        mGCMId = GCMID;
    }


    @Override
    public Boolean execute() {
        ApiSecret apiS = Util.getApiSecret(mContext);//[multi-hilo]
        String androidID = Util.getAndroidId(mContext);//[multi-hilo]


        CreateDeviceCommand getTokenCommand = new CreateDeviceCommand(mContext); //[multi-hilo]
        String token = getTokenCommand.execute();//[multi-hilo]

        mStatusCode = getTokenCommand.getStatusCode();
        // A failed token step returns null rather than false and keeps the token command's status.
        if (mStatusCode != NetworkUtils.Code.c_OK)
            return null;//TODO: remove nulls

        if (apiS != null) {
            UpdateGCMRequest r = new UpdateGCMRequest(
                    token,
                    apiS.getSdkToken(),
                    apiS.getUserIdentify(),
                    androidID,
                    mGCMId);
            boolean result = r.execute();
            // The request's status replaces the token step's, so it describes the PATCH call.
            mStatusCode = r.getStatusCode();
            return result;
        } else {
            //TODO verify code before return
            return false;
        }

    }

    @Override
    public NetworkUtils.Code getStatusCode() {
        return mStatusCode;
    }
}
