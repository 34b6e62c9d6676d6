// Stand-in for the job dispatcher library (not served by any registry): the triggers a job can
// have.
package com.firebase.jobdispatcher;

public final class Trigger {

    /** Run as soon as possible. */
    public static final JobTrigger NOW = new JobTrigger(0, 0);

    private Trigger() {
    }

    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        return new JobTrigger(windowStart, windowEnd);
    }
}
