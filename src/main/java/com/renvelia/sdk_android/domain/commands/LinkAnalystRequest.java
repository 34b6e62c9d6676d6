/*
 * Activates a link code on the server with one synchronous OkHttp GET to a path built from the
 * code, sending the device token, SDK token and user identity as headers. A successful response's
 * JSON token field is returned. HTTP errors keep the status mapped from the response code, and
 * parse or I/O failures give c_UNKNOWN with a null result.
 */
package com.renvelia.sdk_android.domain.commands;

import android.net.Uri;
import android.util.Log;

import com.renvelia.sdk_android.tools.NetworkUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

class LinkAnalystRequest implements Command<String> {
    private static final String TAG = LinkAnalystRequest.class.getName();
    private static final String URL = "https://api.apk-scan.example/";
    private static OkHttpClient sClient;

    /**
     * Used as the Authorization header value as given, with no scheme prefix added.
     */
    private String mAuthorization;
    private String mSdkToken;
    private String mUserId;
    private String mCode;
    private NetworkUtils.Code mStatusCode = NetworkUtils.Code.c_OTHER;

    public LinkAnalystRequest(String authorization, String sdkToken, String userId, String code) {
        mAuthorization = authorization;
        mSdkToken = sdkToken;
        mUserId = userId;
        mCode = code;
    }

    @Override
    public String execute() {
        // Without OkHttp the status stays c_OTHER.
        if (!DependenciesUtils.hasOKHttpOnClasspath()) {
            Log.e("Renvelia-sdk", "OkHttp3 class not found");
            return null;
        }
        sClient = new OkHttpClient();
        try {
            // appendPath encodes the code as a single segment, so for the code ab12 the path
            // becomes device_link/ab12/activate.
            Uri uri = Uri.parse(URL).buildUpon()
                    .appendPath("device_link")
                    .appendPath(mCode)
                    .appendPath("activate")
                    .build();
            Log.d(TAG, "url: " + uri.toString());
            Request request = new Request.Builder()
                    .url(NetworkUtils.url(uri.toString()))
                    .addHeader("Content-Type", "application/json; charset=utf8")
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
            // c_OK is set before parsing, so a body without a token field turns it back to
            // c_UNKNOWN below.
            mStatusCode = NetworkUtils.Code.c_OK;
            try {
                JSONObject json = new JSONObject(jsonS);
                return json.getString("token");
            } catch (Exception e) {
                mStatusCode = NetworkUtils.Code.c_UNKNOWN;
                return null;
            }
        } catch (Exception e) {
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
