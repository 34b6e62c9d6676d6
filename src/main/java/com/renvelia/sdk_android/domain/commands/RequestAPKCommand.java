/*
 * Looks up the scan result for one installed package by the SHA-256 of its APK file, using the
 * content provider as a cache keyed by that hash. A cached row is returned directly unless a
 * refresh is forced. Otherwise a device token from CreateDeviceCommand and the API secret
 * authorise a RequestAPKRequest, the reply is merged with package manager data into an ApkItem,
 * and that item is inserted into the provider. Failures while building or storing the item return
 * null and may delete the package's rows. The status becomes c_OK only when execute reaches its
 * final return.
 */
package com.renvelia.sdk_android.domain.commands;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.renvelia.sdk_android.ApiSecret;
import com.renvelia.sdk_android.bd.RenveliaContract;
import com.renvelia.sdk_android.bd.RenveliaDbDataMapper;
import com.renvelia.sdk_android.domain.models.ApkItem;
import com.renvelia.sdk_android.domain.models.ResponseConsultApk;
import com.renvelia.sdk_android.tools.HashGenerator;
import com.renvelia.sdk_android.tools.ManageFile;
import com.renvelia.sdk_android.tools.NetworkUtils;
import com.renvelia.sdk_android.tools.PackageUtils;
import com.renvelia.sdk_android.tools.Util;

public class RequestAPKCommand implements Command<ApkItem> {

    private static final String TAG = RequestAPKCommand.class.getName();

    private Context mContext;
    private String mPackageName;
    private boolean mForceToUpdate; // query the server even if a saved entry exists
    /**
     * Null until execute sets it; the early returns for a missing token or a missing package leave
     * it null.
     */
    private NetworkUtils.Code mStatusCode;

    public RequestAPKCommand(Context context, String packageName, boolean forceToUpdate) {
        mContext = context;
        mPackageName = packageName;
        mForceToUpdate = forceToUpdate;
    }

    public RequestAPKCommand(Context context, String packageName) {
        this(context, packageName, false);
    }

    @Override
    public ApkItem execute() {
        try {
            PackageManager pm = mContext.getPackageManager();
            // The hash is taken from the APK file on disk, so an update that changes the file
            // misses the cache and leads to a new query.
            String hash = HashGenerator.generateSHA256F(
                    PackageUtils.getPathFromPackage(pm, mPackageName));
            ApkItem apkItem = null;
            // check if it was saved
            Uri uri = RenveliaContract.RenveliaEntry.contentUriWithHash(hash);
            Cursor c = mContext.getContentResolver().query(uri, null, null, null, null);
            if (c != null) {
                try {
                    // Only the first matching row is used when the hash has several.
                    if (c.getCount() != 0) {
                        c.moveToFirst();
                        apkItem = RenveliaDbDataMapper.convertApkToDomain(c);
                    }
                } finally {
                    c.close();
                }
            }
            // if it wasn't saved or mForceToUpdate is true
            if (apkItem == null || mForceToUpdate) {
                ApiSecret apiS = Util.getApiSecret(mContext);
                CreateDeviceCommand getTokenCommand = new CreateDeviceCommand(mContext);
                String token = getTokenCommand.execute();
                // Without a device token or an API secret nothing is queried or stored, and
                // mStatusCode stays unset.
                if (getTokenCommand.getStatusCode() != NetworkUtils.Code.c_OK || apiS == null) {
                    return null;
                }
                RequestAPKRequest request = new RequestAPKRequest(token, apiS.getSdkToken(),
                        apiS.getUserIdentify(), hash);

                ResponseConsultApk response = request.execute();
                try {
                    ApplicationInfo appInfo = PackageUtils.getApplicationInfo(pm, mPackageName);
                    // With no server reply and no cached row, the item is built from local data
                    // only.
                    if (response == null && apkItem == null) {
                        apkItem = new ApkItem(
                                appInfo.loadLabel(pm).toString(),
                                mPackageName,
                                PackageUtils.getTypeApp(appInfo).name(),
                                hash,
                                ManageFile.getSizeBytes(appInfo.sourceDir),
                                PackageUtils.getLastUpdateTime(pm, appInfo.packageName),
                                PackageUtils.getInstallerPackage(pm, appInfo));
                    } else if (response != null && request.getStatusCode().isSuccessful()) {
                        apkItem = new ApkItem(
                                appInfo.loadLabel(pm).toString(),
                                mPackageName,
                                PackageUtils.getTypeApp(appInfo).name(),
                                hash,
                                ManageFile.getSizeBytes(appInfo.sourceDir),
                                PackageUtils.getLastUpdateTime(pm, appInfo.packageName),
                                PackageUtils.getInstallerPackage(pm, appInfo),
                                response.isAnalyzed(),
                                response.isTrusted(),
                                response.isDetected(),
                                false,
                                true);
                    }
                    if (apkItem != null) {
                        // Every item stored here is flagged as checked, including one built
                        // without a server reply.
                        apkItem.set_checked_against_renvelia(true);
                    }
                    insertApk(apkItem);
                } catch (Exception e) {
                    // Any error while reading package info or storing the item ends with c_OTHER
                    // and a null result.
                    mStatusCode = NetworkUtils.Code.c_OTHER;
                    e.printStackTrace();
                    // if the package is already saved in db
                    if (apkItem != null && apkItem.getSha256().equals(hash)) {
                        return null;
                    } else {
                        // delete the stored entry of the package
                        deleteApk(mPackageName);
                        return null;
                    }
                }
            }
            // Reached both for a cache hit and for a refresh that stored its item.
            mStatusCode = NetworkUtils.Code.c_OK;
            return apkItem;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Declared to throw so insert errors reach the catch in execute, which then returns null.
     */
    private void insertApk(ApkItem apkItem) throws Exception {
        Uri uri = RenveliaContract.RenveliaEntry.CONTENT_URI;
        mContext.getContentResolver().insert(uri, RenveliaDbDataMapper.convertApkFromDomain(apkItem));
    }

    /**
     * Removes every row whose package_apk column matches the name through SQL LIKE, whatever its
     * hash.
     */
    private void deleteApk(String packageName) {
        Uri uri = RenveliaContract.RenveliaEntry.CONTENT_URI;
        mContext.getContentResolver().delete(uri,
                "package_apk LIKE ? ",
                new String[]{packageName});
    }

    @Override
    public NetworkUtils.Code getStatusCode() {
        return mStatusCode;
    }
}
