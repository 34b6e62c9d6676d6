/*
 * Registers a device with the server through up to two synchronous OkHttp POSTs. The first sends
 * the Android ID with the SDK token and gets back an auth token plus an optional device_exists
 * flag. Only when that flag is absent or false does a second call create the device with its model
 * and manufacturer, authorised with the returned token. The token is returned, or null on failure,
 * and mStatusCode records the last response or error for getStatusCode.
 */
package com.renvelia.sdk_android.domain.commands;

import android.util.Log;

import com.renvelia.sdk_android.tools.NetworkUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class CreateDeviceRequest implements Command<String> {

    private static final String TAG = CreateDeviceRequest.class.getName();

    private static final String REGISTER_DEVICE_URL = "https://api.apk-scan.example/register_device";
    private static final String CREATE_DEVICE_URL = "https://api.apk-scan.example/devices";
    private static OkHttpClient sClient;

    private String mSdkToken;
    private String mUserId;
    private String mAndroidId;
    private String mModel;
    private String mManufactured;

    /**
     * Starts as c_OTHER, which is what getStatusCode reports if execute has not run.
     */
    private NetworkUtils.Code mStatusCode = NetworkUtils.Code.c_OTHER;

    CreateDeviceRequest(String sdkToken, String userId, String androidId, String model, String manufactured) {
        mSdkToken = sdkToken;
        mUserId = userId;
        mAndroidId = androidId;
        mModel = model;
        mManufactured = manufactured;
    }

    @Override
    public String execute() {
        // Checked first because OkHttp may be absent at runtime; without it no request is
        // attempted and the status is c_UNKNOWN.
        if (!DependenciesUtils.hasOKHttpOnClasspath()) {
            mStatusCode = NetworkUtils.Code.c_UNKNOWN;
            Log.e("Renvelia-sdk", "OkHttp3 class not found");
            return null;
        }
        // A fresh client is made on every call and overwrites the shared static field.
        sClient = new OkHttpClient();
        try {
            // Register device
            boolean deviceExists = false;

            JSONObject postRegister = new JSONObject();
            postRegister.put("android_id", mAndroidId);

            Request requestRD = new Request.Builder()
                    .url(NetworkUtils.url(REGISTER_DEVICE_URL))
                    .addHeader("Content-Type", "application/json")
                    .addHeader("X-SDK-TOKEN", mSdkToken)
                    .post(RequestBody.create(null, postRegister.toString()))
                    .build();

            Response responseRD = sClient.newCall(requestRD).execute();

            // Reading the body consumes and closes the response, and it happens on both the
            // success and error paths.
            String body = responseRD.body().string();
            mStatusCode = NetworkUtils.Code.getCode(responseRD.code());
            if (!responseRD.isSuccessful()) {
                return null;
            }
            JSONObject responseJSON = new JSONObject(body);
            // getString throws JSONException if the token key is missing, and the catch below
            // turns that into a null result with c_UNKNOWN.
            String token = responseJSON.getString("token");

            // A missing device_exists key is treated as false, so the create call is made.
            if (responseJSON.has("device_exists")) {
                deviceExists = responseJSON.getBoolean("device_exists");
            }
            if (!deviceExists) {
                // Create device
                JSONObject postBody = new JSONObject();
                postBody.put("android_id", mAndroidId);
                postBody.put("model", mModel);
                postBody.put("manufactured", mManufactured);

                // The registration token authorises creation, so this call only runs after the
                // first one succeeded.
                Request requestCD = new Request.Builder()
                        .url(NetworkUtils.url(CREATE_DEVICE_URL))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authorization", "Token " + token)
                        .addHeader("X-SDK-TOKEN", mSdkToken)
                        .addHeader("User-Identify", mUserId)
                        .post(RequestBody.create(null, postBody.toString()))
                        .build();

                Response responseCD = sClient.newCall(requestCD).execute();
                mStatusCode = NetworkUtils.Code.getCode(responseCD.code());

                body = responseCD.body().string();
                // Whatever status this call gets, the token from registration is still returned,
                // and a caller can tell the outcome only from getStatusCode.
                mStatusCode = NetworkUtils.Code.getCode(responseCD.code());
            }

            return token;

        } catch (JSONException | IOException e) {
            e.printStackTrace();
            mStatusCode = NetworkUtils.Code.c_UNKNOWN;
            return null;
        }
    }

    @Override
    public NetworkUtils.Code getStatusCode() {
        return mStatusCode;
    }
}
