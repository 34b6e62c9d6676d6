/*
 * Uploads an APK file to the server in two HTTP steps and reports both a Boolean result and a
 * status code. execute checks the file size against a megabyte cap, takes the supplied hash or
 * computes a SHA-256 of the file, asks the server for an upload URL keyed by that hash, then posts
 * the file as multipart form data to that URL. mStatusCode is shared state written by execute,
 * getDestination and uploadApk, so getStatusCode reflects a request only after execute has run.
 */
package com.renvelia.sdk_android.domain.commands;

import android.net.ParseException;
import android.net.Uri;

import com.renvelia.sdk_android.tools.HashGenerator;
import com.renvelia.sdk_android.tools.ManageFile;
import com.renvelia.sdk_android.tools.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * It implements the {@link Command} for upload a new Apk and is only available inside of the SDK.
 * In this class is the logic and network request needed for upload a new APK to the server.
 * It could obtain the Status Code from network request.
 **/

class UploadApkRequest implements Command<Boolean> {

    private static final String TAG = UploadApkRequest.class.getName();
    private static final String BASE_URL = "https://api.renvelia.com";
    /**
     * Cap in megabytes compared with ManageFile.getSizeMB; the check is strict less-than, so a
     * file of exactly 256 MB is rejected with c_VERY_BIG.
     */
    private static final int MAX_SIZE = 256;
    private String mAuthorization;
    private String mSdkToken;
    private String mUserId;
    private String mPath;
    private String mHash;
    private NetworkUtils.Code mStatusCode;

    public UploadApkRequest(String authorization, String sdkToken, String userID, String path, String hash) {
        // Starts as c_OTHER so getStatusCode returns a value even before execute runs.
        mStatusCode = NetworkUtils.Code.c_OTHER;
        mAuthorization = authorization;
        mSdkToken = sdkToken;
        mUserId = userID;
        mPath = path;
        mHash = hash;
    }

    @Override
    public Boolean execute() {
        double sizeMB = ManageFile.getSizeMB(mPath);
        if (sizeMB < MAX_SIZE) {
            String sha256;
            // A caller-supplied hash skips reading the whole file to hash it, and it is sent as
            // given without being checked against the file.
            if (mHash != null) {
                sha256 = mHash;
            } else {
                sha256 = HashGenerator.generateSHA256F(mPath);
            }

            try {
                String to = getDestination(sha256);
                if (to != null) {
                    mStatusCode = uploadApk(to, mPath);
                    // Only c_CREATED counts as success; any other successful code from uploadApk
                    // is stored but makes execute return false.
                    return (mStatusCode == NetworkUtils.Code.c_CREATED);
                }
                // A null destination means getDestination already stored the server's code, and
                // this line replaces it with c_OTHER.
                mStatusCode = NetworkUtils.Code.c_OTHER;
            } catch (IOException | JSONException | NoSuchAlgorithmException | KeyManagementException e) {
                // Network, JSON and TLS setup failures all end as c_UNKNOWN; the exception is
                // printed, not rethrown, and execute returns false.
                mStatusCode = NetworkUtils.Code.c_UNKNOWN;
                e.printStackTrace();
            }
        } else {
            mStatusCode = NetworkUtils.Code.c_VERY_BIG;
        }
        return false;
    }

    /**
     * Obtains the last code status obtained from the last network request
     *
     * @return the code received of the server
     * @see NetworkUtils.Code
     */
    @Override
    public NetworkUtils.Code getStatusCode() {
        return mStatusCode;
    }

    /**
     * Sends a GET to BASE_URL/apks/<sha256>/get_upload_url with the auth headers and returns the
     * reply's upload_url field; on a non-success reply it stores the mapped code and returns null.
     */
    private String getDestination(String sha256) throws IOException, JSONException {
        Uri uri = Uri.parse(BASE_URL).buildUpon()
                .appendPath("apks")
                .appendPath(sha256)
                .appendPath("get_upload_url")
                .build();

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(NetworkUtils.url(uri.toString()))
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", mAuthorization)
                .addHeader("X-SDK-TOKEN", mSdkToken)
                .addHeader("User-Identify", mUserId)
                .build();

        Response response = client.newCall(request).execute();
        // The body is read before the success check, so it is consumed and closed on both paths.
        String jsonS = response.body().string();

        if (response.isSuccessful()) {
            return new JSONObject(jsonS).getString("upload_url");
        }

        mStatusCode = NetworkUtils.Code.getCode(response.code());
        return null;
    }

    private NetworkUtils.Code uploadApk(String urlTo, String filepath) throws ParseException, IOException, NoSuchAlgorithmException, KeyManagementException, OutOfMemoryError {
        // Connect, read and write each get 40 seconds, longer than OkHttp's default of 10, because
        // a file of up to 256 MB is streamed in one request.
        final int waitTime = 40;

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(waitTime, TimeUnit.SECONDS)
                .readTimeout(waitTime, TimeUnit.SECONDS)
                .writeTimeout(waitTime, TimeUnit.SECONDS)
                .build();

        File f = new File(filepath);
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", f.getName(),
                        RequestBody.create(MediaType.parse("application/x-zip-compressed"), f))
                .build();

        Request request = new Request.Builder()
                .url(urlTo)
                .post(multipartBody)
                .addHeader("Authorization", mAuthorization)
                .addHeader("X-SDK-TOKEN", mSdkToken)
                .addHeader("User-Identify", mUserId)
                .build();

        Response response = client.newCall(request).execute();
        // The body isn't read; closing it releases the connection.
        response.close();

        // A non-success reply throws, so execute records c_UNKNOWN rather than the server's code
        // for a failed upload.
        if (!response.isSuccessful()) {
            throw new IOException("Unexpected code: " + response);
        }
        // Only success codes reach this line, mapped through NetworkUtils.Code.getCode.
        return NetworkUtils.Code.getCode(response.code());
    }
}
