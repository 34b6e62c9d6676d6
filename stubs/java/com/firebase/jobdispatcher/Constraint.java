// Stand-in for the job dispatcher library (not served by any registry): the constraints a job
// asks for. The stand-in keeps them on the job and does not wait for them.
package com.firebase.jobdispatcher;

public final class Constraint {

    public static final int ON_UNMETERED_NETWORK = 1;
    public static final int ON_ANY_NETWORK = 2;
    public static final int DEVICE_CHARGING = 4;

    private Constraint() {
    }
}
