// Stand-in for the job dispatcher library (not served by any registry): builds jobs and hands
// them to the driver.
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {

    private final GooglePlayDriver mDriver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        mDriver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * @throws IllegalStateException when the job can't be scheduled.
     */
    public void mustSchedule(Job job) {
        // A failed schedule throws IllegalStateException here, where the library throws its own
        // ScheduleFailedException.
        if (!mDriver.schedule(job)) {
            throw new IllegalStateException("Can't schedule job " + job.getTag());
        }
    }
}
