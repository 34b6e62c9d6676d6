/*
 * Posts a JSON array of hashes, with the device token, SDK token and user identifier as headers,
 * and turns the reply into a map from each hash to whether it is stored. The body string is fixed
 * at construction, and execute records its outcome in mStatusCode.
 */
package com.renvelia.sdk_android.domain.commands;

import android.util.Log;

import com.renvelia.sdk_android.tools.NetworkUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CheckStoredAPKsRequest implements Command<Map<String, Boolean>> {

    private static final String TAG = CheckStoredAPKsRequest.class.getName();
    private static final String URL = "https://api.renvelia.com/check_stored_apks";

    private static okhttp3.OkHttpClient sClient;

    private String mAuthorization;
    private String mSdkToken;
    private String mUserId;
    private String mHashes;
    private NetworkUtils.Code mStatusCode = NetworkUtils.Code.c_OTHER;

    public CheckStoredAPKsRequest( String authorization,  String sdkToken, String userID, String[] hashes) {

        mAuthorization = authorization;
        mSdkToken = sdkToken;
        mUserId = userID;
        JSONArray jsonA = new JSONArray();
        for (String h : hashes) {
            jsonA.put(h);
        }

        mHashes = jsonA.toString();
    }

    /**
     * Converts the list to an array and shares the array constructor's JSON encoding.
     */
    public CheckStoredAPKsRequest( String authorization,  String sdkToken, String userID, List<String> hashes) {
        this(authorization, sdkToken, userID, hashes.toArray(new String[hashes.size()]));
    }

    @Override
    public Map<String, Boolean> execute() {

        // When OkHttp is missing the call logs and returns null without changing mStatusCode.
        if (DependenciesUtils.hasOKHttpOnClasspath()) {

            // Each call builds a new client with 30-second connect and read timeouts and stores it
            // in the static field.
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            try {

                okhttp3.Request request = new okhttp3.Request.Builder()
                        .url(NetworkUtils.url(URL))
                        .addHeader("Content-Type", "application/json; charset=utf8")
                        .addHeader("Authorization", mAuthorization)
                        .addHeader("X-SDK-TOKEN", mSdkToken)
                        .addHeader("User-Identify", mUserId)
                        .post(okhttp3.RequestBody.create(null, mHashes))
                        .build();

                okhttp3.Response response = sClient.newCall(request).execute();

                final String jsonS =  response.body().string();

                // The body has already been consumed here. An unsuccessful response maps its HTTP
                // code through NetworkUtils.Code.getCode and returns null.
                if (!response.isSuccessful()) {
                    mStatusCode = NetworkUtils.Code.getCode(response.code());
                    return null;
                }

                mStatusCode = NetworkUtils.Code.c_OK;
                JSONArray jsonA = new JSONArray(jsonS);
                Map<String, Boolean> mapResult = new HashMap<>();

                // Each element must be an object with sha256 and stored keys. For example,
                // {"sha256":"a1","stored":true} gives a1 -> true, and a hash repeated in the reply
                // keeps its last value.
                for(int i = 0; i < jsonA.length(); i++) {

                    JSONObject jsonO = new JSONObject(jsonA.get(i).toString());
                    mapResult.put(jsonO.getString("sha256"), jsonO.getBoolean("stored"));
                }

                return  mapResult;

            }
            catch (IOException | JSONException e) {

                // Only IO and JSON errors become c_UNKNOWN, even after c_OK was set above. Other
                // runtime exceptions propagate to the caller.
                e.printStackTrace();
                mStatusCode = NetworkUtils.Code.c_UNKNOWN;
                return null;
            }
        } else{
            Log.e("Renvelia-sdk", "OkHttp3 class not found");
            return null;
        }
    }

    @Override
    public NetworkUtils.Code getStatusCode(){
        return mStatusCode;
    }
}
