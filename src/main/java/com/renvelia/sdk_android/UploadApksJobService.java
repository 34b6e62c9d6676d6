/*
 * Schedules and runs a one-shot background job that uploads installed APK files that the
 * server-side check reports as not stored. makeJob reads the upload settings from the default
 * shared preferences and builds a non-recurring job, or returns null when uploads are disabled.
 * When the dispatcher starts the job, onStartJob checks that analysis is completed and then runs
 * task on a new thread. That thread asks CheckStoredAPKsCommand which local hashes are stored,
 * maps each missing hash to a package through the content provider, resolves the package's APK
 * path and uploads it. On a normal run the thread ends by calling jobFinished without asking for a
 * reschedule.
 */
package com.renvelia.sdk_android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.renvelia.sdk_android.bd.RenveliaContract;
import com.renvelia.sdk_android.domain.commands.CheckStoredAPKsCommand;
import com.renvelia.sdk_android.domain.commands.UploadApkCommand;
import com.renvelia.sdk_android.tools.RenveliaDBUtils;
import com.renvelia.sdk_android.tools.PackageUtils;
import com.renvelia.sdk_android.tools.TimeUtils;

import java.util.Map;

/**
 * @file UploadApksJobService .java.
 *
 * @brief Job for uploading apks.
 */

public class UploadApksJobService extends JobService {
    private static final String TAG = UploadApksJobService.class.getSimpleName();
    /**
     * Number of failed database opens that getPackageWithHash tolerates before it gives up; with
     * its 2000 ms sleep, three failures mean about six seconds of waiting before null is returned.
     */
    private static final int ATTEMPTS_TO_SEND = 3;

    /**
     * Returning false without starting the thread tells the dispatcher that no work is pending, so
     * nothing runs until the job is scheduled again. Returning true means the work goes on in the
     * thread, which must call jobFinished itself.
     */
    @Override public boolean onStartJob(final JobParameters jobParameters) {

        if (!UpdateJobService.isAnalysisCompleted(UploadApksJobService.this))
            return false;

        task(jobParameters).start();

        return true;
    }

    /**
     * Returning true asks the dispatcher to retry the job under its retry strategy when it is
     * stopped early; the running thread is not interrupted here and may still finish.
     */
    @Override public boolean onStopJob(final JobParameters jobParameters) {
        return true;
    }

    /**
     * Builds the worker thread but does not start it; onStartJob starts it. The work runs off the
     * main thread because the commands and provider queries here return their results
     * synchronously.
     */
    private Thread task(final JobParameters job){
        return new Thread(new Runnable() {
            public void run() {
                Log.d(TAG, "start task");

                // With no stored reports there is nothing to check against the server, so the
                // thread logs the error and goes straight to jobFinished.
                if(RenveliaDBUtils.hasReports(getBaseContext()) == false)
                    Log.e(TAG, getBaseContext().getString(R.string.error_not_data));
                else {
                    CheckStoredAPKsCommand request = new CheckStoredAPKsCommand(getApplicationContext());
                    Map<String, Boolean> mapStored = request.execute();

                    // A failed check skips every upload in this run, and the job still finishes
                    // without a reschedule, so the next attempt waits for a new schedule.
                    if (request.getStatusCode().isSuccessful() == false) {
                        Log.d(TAG, "CheckStoredAPKsCommand ERROR");
                    } else {
                        PackageManager pm = getBaseContext().getPackageManager();

                        for (String hash : mapStored.keySet()) {
                            // Only hashes mapped to false are uploaded; hashes mapped to true are
                            // left alone.
                            if (!mapStored.get(hash)) {

                                try {
                                    // Database can be locked when this job service is working and,
                                    // in that case, it waits a little and tries again. After repeated
                                    // failures it returns null and this apk is skipped.
                                    String package_name = getPackageWithHash(hash);

                                    // A null package means no row matched the hash or the database
                                    // stayed unopenable. That hash is skipped and the loop moves
                                    // on.
                                    if(package_name != null){
                                        // Get path
                                        String path = PackageUtils.getPathFromPackage(pm, package_name);

                                        // Send data to Renvelia Server
                                        UploadApkCommand uploadCommand = new UploadApkCommand(getBaseContext(), path, hash);
                                        uploadCommand.execute();
                                    }

                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                }

                Log.d(TAG, "stop task");

                // needsReschedule is false, so the dispatcher does not retry an incomplete upload
                // round.
                jobFinished(job, false);
            }
        });
    }


    /**
     * Looks up the package name for an APK hash by querying the provider's hash URI with a
     * one-column projection and reading the first row. Each SQLiteCantOpenDatabaseException costs
     * a 2000 ms sleep and a retry. For example, fail, fail, succeed returns the package after
     * about four seconds, while three failures return null after about six.
     */
    private String getPackageWithHash(String hash){
        String result = null;

        int attempts = 0;

        while (true) {
            try {
                Uri QUERY_URI = RenveliaContract.RenveliaEntry.contentUriWithHash(hash);

                String[] PROJECTION = new String[] { RenveliaContract.RenveliaEntry.COLUMN_PACKAGE_APK };

                Cursor cursor = getContentResolver().query(QUERY_URI, PROJECTION, null, null,null);

                try {

                    // With several matching rows only the first is used; a count of 0 leaves
                    // result null.
                    if (cursor != null && cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        result = cursor.getString(0);

                    }

                } finally {
                    if (cursor != null)
                        cursor.close();
                }

                // A successful query ends the loop even when it found no rows; only a failure to
                // open the database leads to a retry.
                break;

            } catch (SQLiteCantOpenDatabaseException e) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                }

                if (++attempts >= ATTEMPTS_TO_SEND){
                    break;
                }
            }

        }

        return result;
    }

    /**
     * Reads the three upload settings from the default shared preferences, each falling back to
     * its Renvelia default, and delegates to the private overload. The result may be null, so
     * callers must check it before scheduling.
     */
    public static Job makeJob(Context context, FirebaseJobDispatcher dispatcher){

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean allowApksUpload = sharedPreferences.getBoolean(Renvelia.ID_ALLOW_APKS_UPLOAD, Renvelia.DEFAULT_ALLOW_APKS_UPLOAD);
        boolean uploadOnlyWhenIsWifiConnected = sharedPreferences.getBoolean(Renvelia.ID_UPLOAD_ONLY_WITH_WIFI, Renvelia.DEFAULT_UPLOAD_ONLY_WITH_WIFI);
        boolean uploadOnlyWhenIsCharging = sharedPreferences.getBoolean(Renvelia.ID_UPLOAD_ONLY_WHEN_IS_CHARGING, Renvelia.DEFAULT_UPLOAD_ONLY_WHEN_IS_CHARGING);

        return makeJob(dispatcher, allowApksUpload, uploadOnlyWhenIsWifiConnected, uploadOnlyWhenIsCharging);
    }


    private static Job makeJob(FirebaseJobDispatcher dispatcher, boolean allowApksUpload, boolean uploadOnlyWhenIsWifiConnected, boolean uploadOnlyWhenIsCharging) {
        Job myJob = null;

        Log.d(TAG, "makeJob");

        // When uploads are disallowed, no job is built and null is returned.
        if(allowApksUpload) {
            int min_seconds = TimeUtils.minutesToSeconds(5);
            // The execution window opens min_seconds from now and closes three hours after that,
            // and the dispatcher may run the job at any point in that span.
            int max_seconds = min_seconds + TimeUtils.hoursToSeconds(3);

            Log.d(TAG, "next work start in: [" + min_seconds + " - " + max_seconds + "]");

            // The array holds one network constraint, plus DEVICE_CHARGING when required. Example:
            // Wi-Fi only with charging gives {ON_UNMETERED_NETWORK, DEVICE_CHARGING}; neither
            // setting gives {ON_ANY_NETWORK}.
            int[] constrains = new int[uploadOnlyWhenIsCharging ? 2 : 1];
            constrains[0] = uploadOnlyWhenIsWifiConnected ? Constraint.ON_UNMETERED_NETWORK : Constraint.ON_ANY_NETWORK;
            
            if(uploadOnlyWhenIsCharging)
                constrains[1] = Constraint.DEVICE_CHARGING;

            // Lifetime.FOREVER keeps the job across reboots. Because setReplaceCurrent is false,
            // scheduling while a job with this tag is pending keeps the pending job and its
            // window.
            myJob = dispatcher.newJobBuilder()
                    .setService(UploadApksJobService.class) // the JobService that will be called
                    .setTag(UploadApksJobService.class.getSimpleName())        // uniquely identifies the job
                    .setRecurring(false)
                    .setLifetime(Lifetime.FOREVER)
                            // start between min and max sec from now
                    .setTrigger(Trigger.executionWindow(min_seconds, max_seconds))
                            // don't overwrite an existing job with the same tag
                    .setReplaceCurrent(false)
                            // retry with exponential backoff
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                            // constraints that need to be satisfied for the job to run
                    .setConstraints(constrains)
                    .build();
        }

        return myJob;
    }
}
