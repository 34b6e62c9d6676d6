/*
 * Runs the SDK end to end the way a host app would and prints what it observes. First it installs
 * the three apps and has the server accept the link code LINK-42. It then runs, in order, the
 * three jobs that init and the first update leave pending. Next it prints the broadcasts, the jobs
 * still pending and every stored row. After that a fourth app that the server knows as detected is
 * installed and announced, and the package-change service runs. Last, an analyst link is tried.
 * The broadcasts list is filled by DeviceTestCase's recorder and is emptied after each print, so
 * each print shows only new intents.
 */
package com.renvelia.sdk_android.example;

import android.content.Intent;
import android.database.Cursor;

import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.renvelia.sdk_android.DeviceTestCase;
import com.renvelia.sdk_android.Renvelia;
import com.renvelia.sdk_android.UpdateInstallerApksJobService;
import com.renvelia.sdk_android.UpdateJobService;
import com.renvelia.sdk_android.UploadApksJobService;
import com.renvelia.sdk_android.bd.RenveliaContract;
import com.renvelia.sdk_android.bd.RenveliaDbDataMapper;

import org.junit.Test;

/**
 * Example, not a test: plays a host app and its device on a Robolectric device, against the
 * scanning API stand-in. Run it with `mvn -B -q -Pexample test`.
 */
public class HostAppExample extends DeviceTestCase {

    @Test
    public void run() throws Exception {
        // The device: the API knows Notes (trusted) and Game (detected), not a third app, and
        // accepts one link code. The host app has registered for the SDK's broadcasts, and sets
        // the SDK up as the README tells it to.
        server.addLinkCode("LINK-42");
        installThreeApps();

        // Order matters here. UpdateJobService is the job that init leaves pending. The installer
        // and upload jobs exist only after a successful update run. runPendingJob takes each job
        // by the service's simple name.
        for (Class<?> service : new Class<?>[]{UpdateJobService.class,
                UpdateInstallerApksJobService.class, UploadApksJobService.class}) {
            runPendingJob(service);
            System.out.println("ran " + service.getSimpleName());
        }
        printBroadcasts();
        // The window is printed in seconds. After a successful update, the update job's window
        // start equals Renvelia.DEFAULT_UPDATE_INTERVAL.
        for (Job job : GooglePlayDriver.getPendingJobs()) {
            System.out.println("pending " + job.getTag() + ", due in " + job.getTrigger().getWindowStart()
                    + " to " + job.getTrigger().getWindowEnd() + " s");
        }
        // With no selection, the provider's base URI lists every stored row. Each row is mapped
        // back to the SDK's domain object for printing.
        try (Cursor c = app.getContentResolver().query(RenveliaContract.RenveliaEntry.CONTENT_URI,
                null, null, null, null)) {
            while (c.moveToNext()) {
                System.out.println("stored " + RenveliaDbDataMapper.convertApkToDomain(c));
            }
        }

        // One more app, known to the API as detected, is installed.
        String trojan = installApp("com.example.trojan", null);
        // The server learns of the app only after installApp has returned its sha256, so the check
        // that follows answers that it is detected.
        server.addApk(trojan, "Trojan", "com.example.trojan", 200, true, false, true);
        // PackageChangeReceiver only asks Android to start ChangeInAppService. runStartedService
        // then actually runs that service and delivers its broadcasts.
        announce(Intent.ACTION_PACKAGE_ADDED, "com.example.trojan");
        runStartedService();
        printBroadcasts();

        // Prints true, because LINK-42 was registered with the server at the start.
        System.out.println("linked analyst account: " + Renvelia.linkAnalystAccount(app, "LINK-42"));
    }

    /**
     * Clearing the list after printing keeps the next call from printing the same intents again.
     */
    private void printBroadcasts() {
        for (Intent intent : broadcasts) {
            System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
        }
        broadcasts.clear();
    }
}
