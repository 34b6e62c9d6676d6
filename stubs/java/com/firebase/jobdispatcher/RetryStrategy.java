// Stand-in for the job dispatcher library (not served by any registry): a job's retry strategy.
// The stand-in puts a job that asks for a retry back among the pending ones, to run when the host
// side runs it again.
package com.firebase.jobdispatcher;

public final class RetryStrategy {

    /**
     * This strategy holds no backoff values, unlike the library's.
     */
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

    private RetryStrategy() {
    }
}
