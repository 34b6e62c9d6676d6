/*
 * Reacts to an app being added to or removed from the device, delivered as an intent with
 * "package" and "action" extras. A removal deletes that package's rows through the content
 * provider. Any other action analyzes the package with RequestAPKCommand, broadcasts a detection
 * and, on an OK status, schedules UploadApksJobService. Device and installer data are then
 * updated, even when the extras are missing.
 */
package com.renvelia.sdk_android.background;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.renvelia.sdk_android.Renvelia;
import com.renvelia.sdk_android.UploadApksJobService;
import com.renvelia.sdk_android.bd.RenveliaContract;
import com.renvelia.sdk_android.domain.commands.RequestAPKCommand;
import com.renvelia.sdk_android.domain.commands.UpdateDeviceCommand;
import com.renvelia.sdk_android.domain.commands.UpdateInstallersApksCommand;
import com.renvelia.sdk_android.domain.models.ApkItem;
import com.renvelia.sdk_android.tools.NetworkUtils;

/**
 * @file ChangeInAppService .java.
 *
 * @brief When an app is added or removed in the device, this service is called to send it to Renvelia Service.
 */
public class ChangeInAppService extends IntentService {
    private final static String TAG = ChangeInAppService.class.getSimpleName();

    /**
     * IntentService needs this no-argument constructor so the system can create the service; the
     * name passed to super names its worker thread.
     */
    public ChangeInAppService(){
        super(ChangeInAppService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent.hasExtra("package") && intent.hasExtra("action")){

            String packageName = intent.getStringExtra("package");
            String action = intent.getStringExtra("action");

            // A removal of this app's own package is not treated as a removal and falls into the
            // analysis branch, as does every action other than ACTION_PACKAGE_REMOVED.
            boolean isRemove = action.equals(Intent.ACTION_PACKAGE_REMOVED) && !packageName.equals(getApplication().getPackageName());

            if(isRemove) {
                Uri uri = RenveliaContract.RenveliaEntry.CONTENT_URI;
                // The package name is the whole LIKE pattern, with no wildcards added, so the rows
                // for that package are deleted and the removed app leaves the local store.
                getContentResolver().delete(
                        uri,
                        RenveliaContract.RenveliaEntry.COLUMN_PACKAGE_APK + " LIKE ?",
                        new String[]{ packageName });
            }else {
                RequestAPKCommand request = new RequestAPKCommand(getBaseContext(), packageName, true);
                ApkItem newApk = request.execute();

                if (newApk.isDetected())
                    // Sending broadcast to notify the malware detection
                    sendBroadcast(newApk.getSha256());


                // Only an exact c_OK schedules the upload job, whereas a detection is broadcast
                // whatever the status is.
                if (request.getStatusCode() == NetworkUtils.Code.c_OK) {
                    programUploadApkJobService();
                }

            }
        }

        // A failure in either update is printed and swallowed so the intent finishes; an exception
        // in the first update skips the second.
        try {
            UpdateDeviceCommand updateDevice = new UpdateDeviceCommand(this);
            updateDevice.execute();

            UpdateInstallersApksCommand updateInstallersApks = new UpdateInstallersApksCommand(this);
            updateInstallersApks.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receivers rely on this action string and the "sha256" extra name. It goes through
     * LocalBroadcastManager, where Renvelia tells the host app to listen.
     */
    private void sendBroadcast(String sha256){
        Intent intent = new Intent();
        intent.setAction(Renvelia.MALWARE_DETECTED_RENVELIA);
        intent.putExtra("sha256", sha256);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * makeJob returns null when APK uploads are disabled in preferences, and then nothing is
     * scheduled; mustSchedule throws if the dispatcher cannot schedule the job.
     */
    private void programUploadApkJobService(){
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(getBaseContext()));
        Job uploadJob = UploadApksJobService.makeJob(getBaseContext(), dispatcher);
        if(uploadJob != null) {
            dispatcher.mustSchedule(uploadJob);
        }
    }
}
