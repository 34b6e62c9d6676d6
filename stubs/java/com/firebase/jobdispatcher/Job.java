// Stand-in for the job dispatcher library (not served by any registry): a job as it was built.
package com.firebase.jobdispatcher;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;

public final class Job implements JobParameters {

    private Class<? extends JobService> mService;
    private String mTag;
    private JobTrigger mTrigger;
    private boolean mReplaceCurrent;
    private int[] mConstraints = new int[0];
    private Bundle mExtras;
    /** Counted down when the running job finishes. */
    CountDownLatch mFinished;

    private Job() {
    }

    public Class<? extends JobService> getService() {
        return mService;
    }

    public String getTag() {
        return mTag;
    }

    public JobTrigger getTrigger() {
        return mTrigger;
    }

    public boolean shouldReplaceCurrent() {
        return mReplaceCurrent;
    }

    public int[] getConstraints() {
        return mConstraints;
    }

    @Override
    public Bundle getExtras() {
        return mExtras;
    }

    public static final class Builder {

        private final Job mJob = new Job();

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            mJob.mService = service;
            return this;
        }

        public Builder setTag(String tag) {
            mJob.mTag = tag;
            return this;
        }

        /** The stand-in runs a job once each time the host side runs it. */
        public Builder setRecurring(boolean recurring) {
            return this;
        }

        public Builder setLifetime(int lifetime) {
            // The lifetime is ignored here, while the library's builder keeps it on the job.
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            mJob.mTrigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            mJob.mReplaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            // The retry strategy is ignored here, while the library's builder keeps it on the job.
            return this;
        }

        public Builder setConstraints(int... constraints) {
            mJob.mConstraints = constraints;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            mJob.mExtras = extras;
            return this;
        }

        public Job build() {
            // This returns the builder's single job without the checks the library's build runs.
            return mJob;
        }
    }
}
