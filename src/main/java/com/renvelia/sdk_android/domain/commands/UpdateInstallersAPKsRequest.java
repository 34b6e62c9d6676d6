/*
 * Posts to the server the installer each apk came from, for one device. The constructor turns the
 * hash-to-installer map into a JSON string once. execute sends that string with the auth headers
 * to the device's sources endpoint and keeps the HTTP result as a NetworkUtils.Code. One client
 * with 120-second connect and read timeouts is created lazily and shared by every instance.
 */
package com.renvelia.sdk_android.domain.commands;

import android.net.Uri;
import android.util.Log;

import com.renvelia.sdk_android.tools.NetworkUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide Request to send the installer of each apk to the server
 * <p>
 * Request para enviar al servidor el instalador de cada apk
 */
class UpdateInstallersAPKsRequest implements Command<Boolean> {
    private static final String TAG = UpdateInstallersAPKsRequest.class.getName();
    private static final String URL = "api.renvelia.com";
    private static OkHttpClient sClient;

    private String mAuthorization;
    private String mSdkToken;
    private String mUserId;

    private String mAndroidId;
    /**
     * The serialized body, ready to send. It is null when serialization threw, and execute then
     * sends nothing.
     */
    private String mInstallersApks;

    private NetworkUtils.Code mStatusCode = NetworkUtils.Code.c_OTHER;

    public UpdateInstallersAPKsRequest(
            String authorization,
            String sdkToken,
            String userId,
            String android_id,
            Map<String, String> installersMap) {
        mAuthorization = authorization;
        mSdkToken = sdkToken;
        mUserId = userId;
        mAndroidId = android_id;
        try {
            // A null map throws NullPointerException from keySet inside parserInstallers, and this
            // catch does not handle it.
            this.mInstallersApks = parserInstallers(installersMap);
        } catch (JSONException e) {
            // On failure the field stays null, so execute only logs and leaves the status at
            // c_OTHER.
            e.printStackTrace();
        }
    }


    @Override
    public Boolean execute() {
        if (DependenciesUtils.hasOKHttpOnClasspath()) {
            // Nothing is sent when serialization failed, and the method falls through to return
            // false.
            if (mInstallersApks == null) {
                Log.e(TAG, "Null is not a valid hash");
            } else {

                if (sClient == null)
                    sClient = createClient();

                try {
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), mInstallersApks);

                    Request r = new Request.Builder()
                            .url(NetworkUtils.url(getUrl(mAndroidId)))
                            .addHeader("Content-Type", "application/json")
                            .addHeader("Authorization", mAuthorization)
                            .addHeader("X-SDK-TOKEN", mSdkToken)
                            .addHeader("User-Identify", mUserId)
                            .post(body)
                            .build();

                    Response response = sClient.newCall(r).execute();
                    // The body isn't read; closing it gives the connection back to the client.
                    response.close();
                    if (response.isSuccessful()) {
                        mStatusCode = NetworkUtils.Code.c_OK;
                        return true;
                    } else {
                        mStatusCode = NetworkUtils.Code.getCode(response.code());
                        return false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mStatusCode = NetworkUtils.Code.c_UNKNOWN;
                    return false;
                }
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
                .connectTimeout(120000, TimeUnit.MILLISECONDS)
                .readTimeout(120000, TimeUnit.MILLISECONDS)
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
                .appendPath("sources")
                .build().toString();
    }

    /**
     * A map {"a":"b"} gives {"sources":[{"apk":"a","apk_source":"b"}]}. Entries appear in the
     * map's iteration order.
     */
    private String parserInstallers(Map<String, String> installersMap) throws JSONException {
        JSONArray installerAJson = new JSONArray();
        for (String key : installersMap.keySet()) {
            try {
                JSONObject json = new JSONObject();
                json.put("apk", key);
                json.put("apk_source", installersMap.get(key));
                installerAJson.put(json);
            } catch (JSONException e) {
                // A failing entry is skipped, and the rest are still added.
                e.printStackTrace();
            }
        }
        // An empty map gives a sources array with no elements, and that array is still sent.
        return new JSONObject().put("sources", installerAJson).toString();
    }

}
