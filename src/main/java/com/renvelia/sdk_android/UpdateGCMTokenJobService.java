/*
 * Sends a push-messaging token to the server from a one-shot background job. makeJob puts the
 * token into the job's extras under a private key and builds a non-recurring job that needs any
 * network and may run within the first hour. onStartJob then runs the upload on a new thread,
 * reading the token back from those extras. A true result from the command ends the job, while a
 * false result or an exception asks the dispatcher to retry with exponential back-off.
 */
package com.renvelia.sdk_android;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.renvelia.sdk_android.domain.commands.UpdateGCMCommand;
import com.renvelia.sdk_android.tools.TimeUtils;

public class UpdateGCMTokenJobService extends JobService {

    private static final String TAG = "UpdateGCMTokenJobS";

    private static final String EXTRA_GCM_TOKEN = TAG + ":GCM_token";

    @Override
    public boolean onStartJob(JobParameters job) {
        task(job).start();
        // Returning true tells the dispatcher the work goes on in the spawned thread, which
        // reports completion through jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Returning true asks the dispatcher to reschedule the job if the system stops it before
        // the thread finishes.
        return true;
    }

    /**
     * Create task and run it
     */
    private Thread task(final JobParameters job) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "start task");

                // The upload runs only when the extras hold the token under the key that makeJob
                // writes.
                if(job.getExtras() != null && job.getExtras().containsKey(EXTRA_GCM_TOKEN)) {
                    String GCM_token = job.getExtras().getString(EXTRA_GCM_TOKEN);
                    try {
                        boolean success = new UpdateGCMCommand(getBaseContext(), GCM_token).execute();
                        if (success) {
                            // The second argument of jobFinished is the reschedule request: false
                            // ends the job here, and true on the failure and exception paths
                            // triggers a retry.
                            jobFinished(job, false);
                        } else {
                            jobFinished(job, true);
                        }
                    } catch (Exception e) {
                        jobFinished(job, true);
                    }
                }

                Log.d(TAG, "stop task");
            }
        });
    }

    /**
     * Make next job
     * @param context Android context
     * @param dispatcher FirebaseJobDispatcher
     * @param GCM_token GCM token to send
     * @return Next job
     */
    public static Job makeJob(Context context, FirebaseJobDispatcher dispatcher, String GCM_token) {

        Bundle extras = new Bundle();
        extras.putString(EXTRA_GCM_TOKEN, GCM_token);
        return makeJob(dispatcher, extras);
    }

    /**
     * Make next job
     *
     * @param dispatcher FirebaseJobDispatcher
     * @param extras Data need for the next job
     * @return Next job
     */
    private static Job makeJob(FirebaseJobDispatcher dispatcher, Bundle extras) {
        Log.d(TAG, "makeJob");

        // The window starts at 0 seconds, so the job may run at once and must run within 3600
        // seconds.
        final int windowsStart = TimeUtils.minutesToSeconds(0);
        final int windowsEnd = windowsStart + TimeUtils.hoursToSeconds(1);
        Log.d(TAG, "next work start in: [" + windowsStart + " - " + windowsEnd  + "]");

        // Scheduling with a fixed tag and replace-current lets a newer token supersede a pending
        // job that has not yet run.
        return dispatcher.newJobBuilder()
                .setService(UpdateGCMTokenJobService.class)
                .setTag(UpdateGCMTokenJobService.class.getSimpleName())
                .setRecurring(false)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow(windowsStart, windowsEnd))
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setExtras(extras)
                .build();
    }
}
