/*
 * Performs one HTTP PUT that updates a device record on the server, keyed by the Android id
 * appended to the endpoint path. execute builds a JSON body from the id, model, manufacturer and
 * optional apk hashes. It sends that body with the user and SDK auth headers and records the
 * response as a NetworkUtils.Code. A JSON or IO failure, or OkHttp missing from the classpath,
 * ends as c_UNKNOWN and false.
 */
package com.renvelia.sdk_android.domain.commands;

import android.util.Log;

import com.renvelia.sdk_android.tools.NetworkUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide Implement a Command to submit information to the server
 * Implementa un comando para enviar informacion al servidor
 */
class UpdateDeviceRequest implements Command<Boolean> {

    private static final String TAG = UpdateDeviceRequest.class.getName();
    private static final String URL = "https://api.renvelia.com/devices/";

    // User Auth Header
    private String mAuthorization;
    // Sdk Auth Header
    private String mSdkToken;

    private String mUserId;

    private static OkHttpClient sClient;
    /**
     * Holds c_OTHER until execute finishes. Each path out of execute overwrites it.
     */
    private NetworkUtils.Code mStatusCode = NetworkUtils.Code.c_OTHER;

    private String mAndroidId;
    private String mModel;
    private String mManufactured;

    /**
     * Null means the body has no apks key at all, while an empty array sends an empty list.
     */
    private String[] mApks;

    public UpdateDeviceRequest(String authorization, String sdkToken, String userId,
                               String androidId, String model, String manufactured) {
        this(authorization, sdkToken, userId, androidId, model, manufactured, null);
    }

    public UpdateDeviceRequest(String authorization, String sdkToken, String userId,
                               String androidId, String model, String manufactured, String[] apks) {
        mAuthorization = authorization;
        mSdkToken = sdkToken;
        mUserId = userId;

        mAndroidId = androidId;
        mModel = model;
        mManufactured = manufactured;

        mApks = apks;
    }


    @Override
    public Boolean execute() {
        if (DependenciesUtils.hasOKHttpOnClasspath()) {
            // A new client with 90-second connect, read and write timeouts is built on every call
            // and stored in the shared static field.
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(90, TimeUnit.SECONDS)
                    .readTimeout(90, TimeUnit.SECONDS)
                    .writeTimeout(90, TimeUnit.SECONDS)
                    .build();

            JSONObject postBody = new JSONObject();
            try {
                postBody.put("android_id", mAndroidId);
                postBody.put("model", mModel);
                postBody.put("manufactured", mManufactured);
                if (mApks != null) {
                    JSONArray lApks = new JSONArray();
                    for (String hash : mApks) {
                        lApks.put(hash);
                    }
                    // The hashes keep the array's order, and duplicates are sent as they are.
                    postBody.put("apks", lApks);
                }

                // The body is created with no media type, so the Content-Type header added here is
                // what declares JSON.
                Request r = new Request.Builder()
                        .url(NetworkUtils.url(URL + mAndroidId))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authorization", mAuthorization)
                        .addHeader("X-SDK-TOKEN", mSdkToken)
                        .addHeader("User-Identify", mUserId)
                        .put(RequestBody.create(null, postBody.toString()))
                        .build();

                Response response = sClient.newCall(r).execute();
                mStatusCode = NetworkUtils.Code.getCode(response.code());

                // Reading the body as a string consumes and closes it, which frees the connection.
                // The text itself is discarded.
                response.body().string();
                return response.isSuccessful();
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("Renvelia-sdk", "OkHttp3 class not found");
        }
        // Reached only on failure, either after a caught exception or when OkHttp is absent.
        mStatusCode = NetworkUtils.Code.c_UNKNOWN;

        return false;
    }

    @Override
    public NetworkUtils.Code getStatusCode() {
        return mStatusCode;
    }
}
