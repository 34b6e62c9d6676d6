/*
 * Sends one PATCH that replaces the push registration id stored for a device. The JSON body holds
 * the id with an "fcm_" prefix, and the URL is built from the Android id. The outcome is kept as a
 * NetworkUtils.Code for getStatusCode. One OkHttp client with default settings is created lazily
 * and shared by every instance.
 */
package com.renvelia.sdk_android.domain.commands;

import android.net.Uri;
import android.util.Log;

import com.renvelia.sdk_android.tools.NetworkUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * @hide Request to update the GCM id of the device on the server
 * <p/>
 * Request para actualizar el GCM id del dispositivo en el servidor
 */
class UpdateGCMRequest implements Command<Boolean> {
    private static final String TAG = UpdateGCMRequest.class.getName();
    private static final String URL = "api.renvelia.com";
    private static OkHttpClient sClient;

    private String mAuthorization;
    private String mSdkToken;
    private String mUserId;

    private String mAndroidId;
    private String mGCMId;

    /**
     * Left at c_OTHER when OkHttp is absent, because that branch only logs.
     */
    private NetworkUtils.Code mStatusCode = NetworkUtils.Code.c_OTHER;

    public UpdateGCMRequest(String authorization, String sdkToken, String userId, String android_id, String gcm_id) {
        mAuthorization = authorization;
        mSdkToken = sdkToken;
        mUserId = userId;
        mAndroidId = android_id;
        mGCMId = gcm_id;
    }


    @Override
    public Boolean execute() {
        if (DependenciesUtils.hasOKHttpOnClasspath()) {
            // Created on the first call and reused by later instances.
            if (sClient == null)
                sClient = createClient();

            try {
                JSONObject json = new JSONObject();
                // For example, a GCM id of "abc" is sent as {"registration_id":"fcm_abc"}.
                json.put("registration_id", "fcm_" + mGCMId);

                RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());

                Request r = new Request.Builder()
                        .url(NetworkUtils.url(getUrl(mAndroidId)))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authorization", mAuthorization)
                        .addHeader("X-SDK-TOKEN", mSdkToken)
                        .addHeader("User-Identify", mUserId)
                        .patch(body)
                        .build();

                Response response = sClient.newCall(r).execute();
                // The body isn't read; closing it gives the connection back to the client.
                response.close();
                if (response.isSuccessful()) {
                    // Any 2xx response is reported as c_OK instead of being mapped from its exact
                    // code.
                    mStatusCode = NetworkUtils.Code.c_OK;
                    return true;
                } else {
                    mStatusCode = NetworkUtils.Code.getCode(response.code());
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mStatusCode = NetworkUtils.Code.c_UNKNOWN;
                return false;
            }
        } else {
            Log.e("Renvelia-sdk", "OkHttp3 class not found");
        }
        return false;
    }

    @Override
    public NetworkUtils.Code getStatusCode() {
        return mStatusCode;
    }

    private static OkHttpClient createClient() {
        return new OkHttpClient.Builder()
                .build();
    }

    /**
     * Return url with the parameters building with Uri.builder
     *
     * @param android_id Id of device
     * @return Url asembled
     */
    private String getUrl(String android_id) {
        return new Uri.Builder()
                .scheme("https")
                .authority(URL)
                .appendPath("devices")
                .appendPath(android_id)
                .appendPath("update_registration_id")
                .build().toString();
    }
}
