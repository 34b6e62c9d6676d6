// Stand-in for the job dispatcher library (not served by any registry): when a job may run, as a
// window in seconds from scheduling.
package com.firebase.jobdispatcher;

public class JobTrigger {

    private final int mWindowStart;
    private final int mWindowEnd;

    JobTrigger(int windowStart, int windowEnd) {
        mWindowStart = windowStart;
        mWindowEnd = windowEnd;
    }

    public int getWindowStart() {
        return mWindowStart;
    }

    public int getWindowEnd() {
        return mWindowEnd;
    }
}
