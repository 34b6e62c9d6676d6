// Stand-in for the job dispatcher library (not served by any registry): how long a job lives.
package com.firebase.jobdispatcher;

public final class Lifetime {

    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
