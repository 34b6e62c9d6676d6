/*
 * Runs the device update as a chain of one-shot jobs, each of which schedules the next. A run does
 * a full reset when the stored reset interval has passed since the last reset: it fetches the
 * basic APK list, then requests all APK reports. Otherwise it only checks all APKs. Every run then
 * updates the device record, schedules the installer job and its own next run, and schedules the
 * upload job when it had no error. Progress goes out as local broadcasts, and the default shared
 * preferences hold the last-reset time, the analysis flag and the reports flag.
 */
package com.renvelia.sdk_android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.renvelia.sdk_android.domain.commands.CheckAllAPKsCommand;
import com.renvelia.sdk_android.domain.commands.GetAllApksCommand;
import com.renvelia.sdk_android.domain.commands.RequestAllApksCommand;
import com.renvelia.sdk_android.domain.commands.UpdateDeviceCommand;
import com.renvelia.sdk_android.tools.TimeUtils;

public class UpdateJobService extends JobService {

    private static String TAG = "UpdateJobService";

    private static final String ID_LAST_RESET = "last_reset";
    /**
     * isAnalysisCompleted reads this flag, and the installer job's onStartJob checks it. makeJob
     * with an int interval also reads it to decide whether to start at once.
     */
    protected static final String PREF_ANALYSIS_COMPLETED = "analysis_completed";

    private static String PREF_SP_HASREPORTS = "has_reports";

    @Override
    public boolean onStartJob(JobParameters job) {
        task(job).start();
        // Returning true keeps the job open while the thread works; the thread calls jobFinished
        // as its last step.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        Log.d(TAG, "onStopJob");
        // Returning true asks the dispatcher to reschedule a job that was stopped mid-run.
        return true;
    }

    /**
     * Create task and run it
     */
    private Thread task(final JobParameters job) {
        return new Thread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "start Task");
                sendBroadcast(Renvelia.STARTED_UPDATE_RENVELIA, false);

                // Only the reset branch sets this flag, so a check-only run always counts as
                // error-free and schedules the upload job.
                boolean errorWithUpdate=false;
                if(hasToResetData()) {

                    GetAllApksCommand requestBasicApks = new GetAllApksCommand(getBaseContext(), true);
                    requestBasicApks.execute();
                    if (requestBasicApks.getStatusCode().isSuccessful()) {
                        sendBroadcast(Renvelia.HAS_BASIC_DATA_UPDATE_RENVELIA, false);
                        // The reports flag is cleared before the full request and set back to true
                        // only when that request succeeds, so a failed request leaves it false.
                        updateHasReportsFlag(false);
                        RequestAllApksCommand request = new RequestAllApksCommand(getBaseContext(), true);
                        request.execute();
                        if(request.getStatusCode().isSuccessful()) {
                            updateHasReportsFlag(true);
                            setAnalysisCompleted();
                        } else {
                            // Marking the analysis incomplete leaves the last-reset time
                            // untouched, so hasToResetData stays true and the next run retries the
                            // full reset.
                            setAnalysisIncompleted();
                            errorWithUpdate = true;
                        }
                    } else {
                        setAnalysisIncompleted();
                        errorWithUpdate = true;
                    }
                    sendBroadcast(Renvelia.FINISHED_UPDATE_RENVELIA, errorWithUpdate);
                } else {

                    CheckAllAPKsCommand checkAllAPKsCommand = new CheckAllAPKsCommand(getBaseContext(), true);
                    checkAllAPKsCommand.execute();
                    // The result of the check command is not inspected, so this branch always
                    // broadcasts isSuccessful as true.
                    sendBroadcast(Renvelia.FINISHED_UPDATE_RENVELIA, false);
                }

                UpdateDeviceCommand requestUpdate = new UpdateDeviceCommand(getBaseContext());
                requestUpdate.execute();
                programUpdateInstallersApks();
                // The error flag is passed as startNow, so a failed run reschedules itself with an
                // immediate trigger. A successful run waits for the stored update interval.
                programNextJob(errorWithUpdate);
                if(!errorWithUpdate) {
                    programUploadApkJobService();
                }
                // False is passed because the next run was already scheduled explicitly above, so
                // no dispatcher retry is needed.
                jobFinished(job, false);
                Log.d(TAG, "stop task");
            }
        });
    }

    /**
     * Set analsysis as completed
     */
    private void setAnalysisCompleted() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = sp.edit();
        // The time is stored in seconds to match the units of the reset interval compared in
        // hasToResetData.
        editor.putLong(ID_LAST_RESET, TimeUtils.miliSecondsToSeconds(System.currentTimeMillis()))
                .putBoolean(PREF_ANALYSIS_COMPLETED, true)
                .apply();
    }

    private void setAnalysisIncompleted() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PREF_ANALYSIS_COMPLETED, false)
                .apply();
    }

    /**
     * Has to reset data?
     *
     * @return Has to reset data
     */
    private boolean hasToResetData() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int intervalToReset = sp.getInt(Renvelia.ID_RESET_INTERVAL, Renvelia.DEFAULT_RESET_INTERVAL);
        long lastReset = sp.getLong(ID_LAST_RESET, -1);

        // A stored value of -1 means no reset has been recorded, so a reset is due. For example,
        // with lastReset 1000 and the default interval of 172800 seconds, a reset becomes due once
        // the current time passes 173800 seconds.
        return lastReset == -1 || lastReset + intervalToReset < TimeUtils.miliSecondsToSeconds(System.currentTimeMillis());
    }

    /**
     * Update reports flag
     *
     * @param newValue New value of the reports flag
     */
    private void updateHasReportsFlag(boolean newValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        sp.edit().putBoolean(PREF_SP_HASREPORTS, newValue).apply();
    }

    /**
     * Program service that updates the installers of the apks
     */
    private void programUpdateInstallersApks() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(getBaseContext()));
        Job updateInstallersJob = UpdateInstallerApksJobService.makeJob(getBaseContext(), dispatcher);
        if(updateInstallersJob != null) {
            dispatcher.mustSchedule(updateInstallersJob);
        }
    }

    /**
     * Program service to upload APKs
     */
    private void programUploadApkJobService() {

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(getBaseContext()));
        Job uploadJob = UploadApksJobService.makeJob(getBaseContext(), dispatcher);
        if(uploadJob != null) {
            dispatcher.mustSchedule(uploadJob);
        }
    }

    /**
     * Program next job with the stored update interval
     *
     * @param errorWithUpdate There was some error updating data
     */
    private void programNextJob(boolean errorWithUpdate) {
        Context context = getBaseContext();
        int interval = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(Renvelia.ID_UPDATE_INTERVAL, Renvelia.DEFAULT_UPDATE_INTERVAL);
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job nextJob = makeJob(dispatcher, interval, errorWithUpdate);
        if(nextJob != null) {
            dispatcher.mustSchedule(nextJob);
        }
    }

    private void sendBroadcast(String action, boolean errorWithUpdate) {
        Intent intent = new Intent();
        intent.setAction(action);
        // The extra inverts the error flag, so listeners receive true when the update succeeded.
        intent.putExtra("isSuccessful", !errorWithUpdate);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Is the analysis completed?
     *
     * @param context Android context
     * @return True if analysis is completed
     */
    public static boolean isAnalysisCompleted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ANALYSIS_COMPLETED, false);
    }


    public static Job makeJob(Context context, FirebaseJobDispatcher dispatcher, boolean startNow) {

        // This overload uses the default 12-hour interval rather than the stored one; the interval
        // matters only when startNow is false.
        return makeJob(dispatcher, Renvelia.DEFAULT_UPDATE_INTERVAL, startNow);
    }

    public static Job makeJob(Context context, FirebaseJobDispatcher dispatcher, int updateInterval) {

        // When no analysis has completed yet, either on the first run or after a failed reset, the
        // job starts immediately.
        boolean firstTime  = !PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_ANALYSIS_COMPLETED, false);

        return makeJob(context, dispatcher, updateInterval, firstTime);

    }

    public static Job makeJob(Context context, FirebaseJobDispatcher dispatcher, int updateInterval, boolean startNow) {

        return makeJob(dispatcher, updateInterval, startNow);
    }

    /**
     * Make next job
     *
     * @param dispatcher FirebaseJobDispatcher
     * @param interval Interval
     * @param startNow Start job now
     * @return Next job
     */
    private static Job makeJob(FirebaseJobDispatcher dispatcher, int interval, boolean startNow) {
        Log.d(TAG, "makeJob");

        // The method returns null when the job is not meant to start now and the interval is zero
        // or negative. Each caller checks for null before scheduling.
        if(startNow || interval > 0) {
            final int windowsStart = interval;
            // With an interval of 43200 seconds (12 hours), the window runs from 43200 to 45000
            // seconds.
            final int windowsEnd = (windowsStart + TimeUtils.minutesToSeconds(30));
            Log.d(TAG, "next work start in: [" + (startNow ? "now" : (windowsStart + " - " + windowsEnd )) + "]");
            // Replace-current is set only for immediate starts, so such a run overrides a pending
            // job with the same tag. A regular reschedule does not replace an existing one.
            return dispatcher.newJobBuilder()
                    .setService(UpdateJobService.class)
                    .setTag(UpdateJobService.class.getSimpleName())
                    .setRecurring(false)
                    .setLifetime(Lifetime.FOREVER)
                    .setTrigger(startNow ? Trigger.NOW : Trigger.executionWindow(windowsStart, windowsEnd))
                    .setReplaceCurrent(startNow)
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .setConstraints(Constraint.ON_ANY_NETWORK)
                    .build();
        } else {
            return null;
        }
    }
}
