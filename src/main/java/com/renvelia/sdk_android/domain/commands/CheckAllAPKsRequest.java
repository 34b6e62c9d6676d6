/*
 * Posts a JSON array of APK hashes, with the device token, SDK token and user identifier as
 * headers, and returns the hashes the server lists back as positive. The body is built once in the
 * constructor. execute can run repeatedly and records each outcome in mStatusCode.
 */
package com.renvelia.sdk_android.domain.commands;

import android.util.Log;

import com.renvelia.sdk_android.tools.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONArray;

class CheckAllAPKsRequest implements Command<List<String>> {

    private static final String TAG = CheckAllAPKsRequest.class.getName();
    private static final String URL = "https://api.renvelia.com/check_apks/";

    private static okhttp3.OkHttpClient sClient;

    private String mAuthorization;
    private String mSdkToken;
    private String mUserId;
    private String mHashes;
    private NetworkUtils.Code mStatusCode = NetworkUtils.Code.c_OTHER;

    public CheckAllAPKsRequest( String authorization,  String sdkToken, String userId, String[] hashes) {

        mAuthorization = authorization;
        mSdkToken = sdkToken;
        mUserId = userId;
        // For hashes {"a1","b2"}, mHashes becomes ["a1","b2"]; an empty array gives [].
        JSONArray jsonA = new JSONArray();
        for (String h : hashes) {
            jsonA.put(h);
        }

        mHashes = jsonA.toString();

    }

    @Override
    public List<String> execute() {
        // When OkHttp is absent the call logs and returns null, leaving mStatusCode unchanged.
        if (DependenciesUtils.hasOKHttpOnClasspath()) {

            sClient = new OkHttpClient();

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

                // The body is read before the success check. An unsuccessful HTTP code is mapped
                // through NetworkUtils.Code.getCode and gives null.
                final String jsonS =  response.body().string();

                if (!response.isSuccessful()) {
                    mStatusCode = NetworkUtils.Code.getCode(response.code());
                    return null;
                }

                mStatusCode = NetworkUtils.Code.c_OK;

                JSONArray jsonA = new JSONArray(jsonS);

                List<String> positives = new ArrayList<>();

                // The response must be a JSON array of strings. Any other shape throws and is
                // reported below as c_UNKNOWN.
                for (int i = 0; i < jsonA.length(); i++){
                    positives.add(jsonA.getString(i));
                }

                return positives;

            }catch (Exception e) {

                // Every exception, including a failed connection or malformed JSON, gives
                // c_UNKNOWN and null.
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
