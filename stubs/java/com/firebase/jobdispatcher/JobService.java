// Stand-in for the job dispatcher library (not served by any registry): the service that runs a
// job. GooglePlayDriver.run starts it.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    /** @return true while the job goes on after this call, until jobFinished. */
    public abstract boolean onStartJob(JobParameters job);

    /** @return true when the stopped job should run again. */
    public abstract boolean onStopJob(JobParameters job);

    /**
     * Ends the run of the job, and puts it back among the pending jobs when needsReschedule.
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        Job finished = (Job) job;
        if (needsReschedule) {
            GooglePlayDriver.putBack(finished);
        }
        finished.mFinished.countDown();
    }

    void start(Context context) {
        attachBaseContext(context);
        onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This stub gives no binder, while the library's service returns one for the driver.
        return null;
    }
}
