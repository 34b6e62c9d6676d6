/*
 * Sends this device's Android id, model, manufacturer and a list of apk hashes to the server. The
 * hashes come from the caller or, with the context-only constructor, from the sha256 column of the
 * local content provider. execute first gets a token through CreateDeviceCommand, then passes
 * everything to UpdateDeviceRequest and copies that request's status, so getStatusCode has a value
 * only after execute has run.
 */
package com.renvelia.sdk_android.domain.commands;

import android.content.Context;
import android.database.Cursor;

import com.renvelia.sdk_android.ApiSecret;
import com.renvelia.sdk_android.App;
import com.renvelia.sdk_android.bd.RenveliaContract;
import com.renvelia.sdk_android.tools.NetworkUtils;
import com.renvelia.sdk_android.tools.Util;

import java.util.List;

/**
 * @hide Implement a Command to update the device information on the server
 * <p/>
 * Implementa un comando para actualizar la informacion del dispositivo en el servidor
 */
public class UpdateDeviceCommand implements Command<Boolean> {

    private static final String TAG = UpdateDeviceCommand.class.getName();

    private Context mContext;
    private String[] mApks;
    /**
     * Null until execute runs. The token step sets it first, and the request's code then replaces
     * it.
     */
    private NetworkUtils.Code mStatusCode;

    @Deprecated  //This constructor use a static instance of Context
    public UpdateDeviceCommand(String[] apks) {
        this(App.instance, apks);
    }

    @Deprecated  //This constructor use a static instance of Context
    public UpdateDeviceCommand(List<String> apks) {
        this(App.instance, apks);
    }

    public UpdateDeviceCommand(Context context, String[] apks) {
        mContext = context;
        mApks = apks;
    }

    public UpdateDeviceCommand(Context context, List<String> apks) {
        // A null list throws NullPointerException here. The array is sized to the list, so toArray
        // fills that array.
        this(context, apks.toArray(new String[apks.size()]));
    }

    public UpdateDeviceCommand(Context context) {
        mContext = context;
        // The hashes are read once, at construction, so rows added before execute are not sent.
        mApks = getApksHashesFromDB(context);
    }


    @Override
    public Boolean execute() {
        ApiSecret apiS = Util.getApiSecret(mContext); //[multi-hilo]
        String androidID = Util.getAndroidId(mContext);//[multi-hilo]
        String deviceModel = Util.getDeviceModel();//[multi-hilo]
        String deviceManufactured = Util.getDeviceManufactured();//[multi-hilo]

        CreateDeviceCommand getTokenCommand = new CreateDeviceCommand(mContext); //[multi-hilo]
        String token = getTokenCommand.execute();//[multi-hilo]

        mStatusCode = getTokenCommand.getStatusCode();
        // A token failure returns null rather than false, so a caller that unboxes the result must
        // check for null or the status first.
        if (mStatusCode != NetworkUtils.Code.c_OK)
            return null;//TODO Remove Nulls

        if (apiS != null) {
            UpdateDeviceRequest r = new UpdateDeviceRequest(
                    token,
                    apiS.getSdkToken(),
                    apiS.getUserIdentify(),
                    androidID,
                    deviceModel,
                    deviceManufactured,
                    mApks);
            boolean result = r.execute();
            // The status now describes the HTTP call, replacing the token step's c_OK.
            mStatusCode = r.getStatusCode();
            return result;
        } else
        //TODO verify code before return
        {
            return false;
        }

    }

    @Override
    public NetworkUtils.Code getStatusCode() {
        return mStatusCode;
    }

    private String[] getApksHashesFromDB(Context context) {

        Cursor c = context.getContentResolver().query(RenveliaContract.RenveliaEntry.CONTENT_URI,
                new String[]{"sha256"},
                null,
                null,
                null);

        // Stays null when the provider returns no cursor, and UpdateDeviceRequest then leaves the
        // apks key out of the body.
        String[] apks = null;
        try {
            if (c != null) {
                // Sized from the cursor count so each row fills one slot. An empty table gives a
                // zero-length array, which is sent as an empty list.
                apks = new String[c.getCount()];
                int ind = 0;
                while (c.moveToNext()) {
                    apks[ind] = c.getString(0);
                    ind++;
                }
            }
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }

        return apks;
    }
}
