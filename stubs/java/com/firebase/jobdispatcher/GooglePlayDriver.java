// Stand-in for the job dispatcher library's Google Play driver (not served by any registry; the
// real one hands jobs to Google Play services, which this machine lacks). It keeps the process's
// pending jobs by tag, and the host side (the example, or a test standing for the device) takes a
// pending job and runs it as the device would: it starts the job's service, declared in the
// manifest, and waits until the job finishes on its own thread. Triggers and constraints are kept
// on the job and not waited for.
package com.firebase.jobdispatcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GooglePlayDriver {

    /** A device stops a job that runs longer than this. */
    private static final int MAX_RUN_MINUTES = 10;

    private static final Map<String, Job> sPending = new LinkedHashMap<>();

    private final Context mContext;

    public GooglePlayDriver(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * A job replaces a pending job of its tag only when it asks to replace the current one.
     *
     * @return false when the job's service is not declared, so the device could not start it.
     */
    boolean schedule(Job job) {
        // The library's drivers answer schedule with an int result code, while this stub answers
        // with a boolean.
        try {
            mContext.getPackageManager().getServiceInfo(new ComponentName(mContext, job.getService()), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        synchronized (sPending) {
            if (job.shouldReplaceCurrent()) {
                sPending.put(job.getTag(), job);
            } else {
                sPending.putIfAbsent(job.getTag(), job);
            }
        }
        return true;
    }

    /** A job to run again stays behind a newer pending job of its tag. */
    static void putBack(Job job) {
        synchronized (sPending) {
            sPending.putIfAbsent(job.getTag(), job);
        }
    }

    public static List<Job> getPendingJobs() {
        synchronized (sPending) {
            return new ArrayList<>(sPending.values());
        }
    }

    /** @return the pending job of this tag, no longer pending, or null. */
    public static Job takePendingJob(String tag) {
        synchronized (sPending) {
            return sPending.remove(tag);
        }
    }

    /**
     * Starts the job's service, calls onStartJob and waits until the job finishes.
     */
    public void run(Job job) throws ReflectiveOperationException, InterruptedException {
        JobService service = job.getService().getDeclaredConstructor().newInstance();
        service.start(mContext);
        job.mFinished = new CountDownLatch(1);
        if (service.onStartJob(job)
                && !job.mFinished.await(MAX_RUN_MINUTES, TimeUnit.MINUTES)
                && service.onStopJob(job)) {
            putBack(job);
        }
        service.onDestroy();
    }
}
