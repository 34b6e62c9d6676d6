package com.renvelia.sdk_android;

import android.content.Context;
import android.util.Log;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.renvelia.sdk_android.domain.commands.UpdateInstallersApksCommand;
import com.renvelia.sdk_android.tools.RenveliaDBUtils;
import com.renvelia.sdk_android.tools.TimeUtils;

/**
 * Service to update installers of the user's APKs
 */
public class UpdateInstallerApksJobService extends JobService {

    private static final String TAG = "UpdateInstallerApksJS";

    public UpdateInstallerApksJobService() {
        super();
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        // Runs only after UpdateJobService has stored a completed analysis. Returning false means
        // no work was started, and the dispatcher treats the job as done.
        if(!UpdateJobService.isAnalysisCompleted(this)) {
            return false;
        } else {
            // The thread does the work. Returning true keeps the job active until jobFinished.
            task(job).start();
            return true;
        }
    }

    @Override
    public boolean onStopJob(JobParameters job) {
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
                if (!RenveliaDBUtils.hasReports(getBaseContext())) {
                    Log.e(TAG, getBaseContext().getString(R.string.error_not_data));
                    jobFinished(job, false);
                } else {

                    UpdateInstallersApksCommand updateInstallersApks = new UpdateInstallersApksCommand(getBaseContext());
                    boolean isOk = updateInstallersApks.execute();
                    // On failure the true flag asks the dispatcher to retry with exponential
                    // backoff.
                    if(isOk) {
                        jobFinished(job, false);
                    } else {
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
     * @return Next job, or null if there are no reports yet
     */
    public static Job makeJob(Context context, FirebaseJobDispatcher dispatcher) {

        // The job sends the installers of the stored reports, so it is built only when there are
        // reports, otherwise null is returned.
        return makeJob(dispatcher, RenveliaDBUtils.hasReports(context));
    }

    /**
     * Make next job
     *
     * @param dispatcher FirebaseJobDispatcher
     * @param allow Allow to create the task
     * @return Next job
     */
    private static Job makeJob(FirebaseJobDispatcher dispatcher, boolean allow) {
        Log.d(TAG, "makeJob");
        if(allow) {

            // For example, the window is 2 minutes to 3 h 2 min after scheduling, about 120 to
            // 10920 seconds.
            final int windowsStart = TimeUtils.minutesToSeconds(2);
            final int windowsEnd = windowsStart + TimeUtils.hoursToSeconds(3);
            Log.d(TAG, "next work start in: [" + windowsStart + " - " + windowsEnd  + "]");

            return dispatcher.newJobBuilder()
                    .setService(UpdateInstallerApksJobService.class)
                    .setTag(UpdateInstallerApksJobService.class.getSimpleName())
                    .setRecurring(false)
                    .setLifetime(Lifetime.FOREVER)
                    .setTrigger(Trigger.executionWindow(windowsStart, windowsEnd))
                    .setReplaceCurrent(false)
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .setConstraints(Constraint.ON_ANY_NETWORK)
                    .build();
        } else {
            return null;
        }
    }
}
