/*
 * Fetches the server's record for one APK hash with an authorised synchronous OkHttp GET whose URL
 * ends in the hash. A successful body is parsed into a ResponseConsultApk. HTTP errors keep the
 * status mapped from the response code, and exceptions, including parse errors, give c_UNKNOWN.
 * The hash can be set at construction or later through changeHash, so one instance can query
 * several hashes in turn.
 */
package com.renvelia.sdk_android.domain.commands;

import android.util.Log;

import com.renvelia.sdk_android.domain.models.ResponseConsultApk;
import com.renvelia.sdk_android.tools.NetworkUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class RequestAPKRequest implements Command<ResponseConsultApk> {

    private static final String TAG = RequestAPKRequest.class.getName();
    private static final String URL = "https://api.apk-scan.example/apks/";
    /**
     * Created on the first execute and then reused by every instance.
     */
    private static OkHttpClient sClient;

    private String mAuthorization;
    private String mSdkToken;
    private String mUserId;
    private String mHash;
    /**
     * c_OTHER until a request completes; it also stays c_OTHER when OkHttp is missing or the hash
     * is null.
     */
    private NetworkUtils.Code mStatusCode = NetworkUtils.Code.c_OTHER;

    public RequestAPKRequest(String authorization, String sdkToken, String userId) {
        mAuthorization = authorization;
        mSdkToken = sdkToken;
        mUserId = userId;
    }

    public RequestAPKRequest(String authorization, String sdkToken, String userId, String hash) {
        this(authorization, sdkToken, userId);
        changeHash(hash);
    }

    public void changeHash(String hash) {
        mHash = hash;
    }

    @Override
    public ResponseConsultApk execute() {
        if (!DependenciesUtils.hasOKHttpOnClasspath()) {
            Log.e("Renvelia-sdk", "OkHttp3 class not found");
            return null;
        }
        // A null hash would otherwise produce a URL ending in the text null.
        if (mHash == null) {
            Log.e(TAG, "Null is not a valid hash");
            return null;
        }
        if (sClient == null) {
            sClient = new OkHttpClient();
        }
        try {
            Request request = new Request.Builder()
                    .url(NetworkUtils.url(URL + mHash))
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", mAuthorization)
                    .addHeader("X-SDK-TOKEN", mSdkToken)
                    .addHeader("User-Identify", mUserId)
                    .build();
            Response response = sClient.newCall(request).execute();
            String jsonS = response.body().string();
            if (!response.isSuccessful()) {
                mStatusCode = NetworkUtils.Code.getCode(response.code());
                return null;
            }
            // Set before parsing; if parser throws, the catch changes it to c_UNKNOWN.
            mStatusCode = NetworkUtils.Code.c_OK;
            return parser(jsonS);
        } catch (Exception e) {
            e.printStackTrace();
            mStatusCode = NetworkUtils.Code.c_UNKNOWN;
        }
        return null;
    }

    @Override
    public NetworkUtils.Code getStatusCode() {
        return mStatusCode;
    }

    /**
     * app, package_name, sha256 and size are required and throw JSONException when absent, while
     * the three flags default to false when their keys are missing; for a body holding only app,
     * package_name, sha256 and a size of 10, the result has size 10 and all flags false.
     */
    private static ResponseConsultApk parser(String jsonS) throws JSONException {
        JSONObject json = new JSONObject(jsonS);
        String app = json.getString("app");
        String package_name = json.getString("package_name");
        String sha256 = json.getString("sha256");
        int size = json.getInt("size");
        boolean analyzed = false;
        if (json.has("analyzed")) {
            analyzed = json.getBoolean("analyzed");
        }
        boolean trusted = false;
        if (json.has("trusted")) {
            trusted = json.getBoolean("trusted");
        }
        boolean detected = false;
        if (json.has("detected")) {
            detected = json.getBoolean("detected");
        }
        return new ResponseConsultApk(app, package_name, sha256, size,
                analyzed, trusted, detected);
    }
}
