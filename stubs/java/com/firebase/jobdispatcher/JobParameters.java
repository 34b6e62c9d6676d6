// Stand-in for the job dispatcher library (not served by any registry): what a running job
// service gets of its job.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {

    /**
     * The library's interface also gives the tag and more.
     */
    Bundle getExtras();
}
