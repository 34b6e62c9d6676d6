/*
 * Checks the jobs that follow an analysis. The installer job sends each stored app's installer,
 * and it finishes at once when has_reports is off. The upload job sends the APKs the server lacks,
 * and the builder's upload switch and settings decide whether that job exists and which
 * constraints it has. The push-token job sends only the newest token and stays pending when it
 * fails. Request classes share a static OkHttpClient, so assertConnectionsReleased checks that
 * every response was closed.
 */
package com.renvelia.sdk_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public class FollowUpJobsTest extends DeviceTestCase {

    /** Fails when a response of that request class's shared client was left open. */
    private void assertConnectionsReleased(String request) throws ReflectiveOperationException {
        // Reads the private static sClient field of the named request class by reflection.
        Field client = Class.forName("com.renvelia.sdk_android.domain.commands." + request).getDeclaredField("sClient");
        client.setAccessible(true);
        ConnectionPool pool = ((OkHttpClient) client.get(null)).connectionPool();
        // OkHttp counts a connection as idle only after its response has been closed. A response
        // left open makes the two counts differ.
        assertEquals(pool.connectionCount(), pool.idleConnectionCount());
    }

    @Test
    public void installersJobSendsTheInstallerOfEachStoredApp() throws Exception {
        installThreeApps();
        runPendingJob(UpdateJobService.class);

        runPendingJob(UpdateInstallerApksJobService.class);

        // Apps that were installed without an installer are sent as "user".
        assertEquals(Map.of(notes, "com.android.vending", game, "user", unknown, "user"),
                server.device(ANDROID_ID).sources);
        assertConnectionsReleased("UpdateInstallersAPKsRequest");
    }

    @Test
    public void installersJobWithoutReportsFinishesAtOnce() throws Exception {
        installThreeApps();
        runPendingJob(UpdateJobService.class);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("has_reports", false).apply();
        // The job is taken by hand, so that it can run on another thread below.
        Job job = GooglePlayDriver.takePendingJob(UpdateInstallerApksJobService.class.getSimpleName());

        // Running on a separate thread with a 30-second limit turns a job that never finishes into
        // a TimeoutException instead of a hung run.
        Executors.newSingleThreadExecutor().submit(() -> {
            new GooglePlayDriver(app).run(job);
            return null;
        }).get(30, TimeUnit.SECONDS);

        assertTrue(server.device(ANDROID_ID).sources.isEmpty());
    }

    @Test
    public void uploadJobUploadsTheApksTheServerLacks() throws Exception {
        installThreeApps();
        runPendingJob(UpdateJobService.class);
        // After the update run the server does not yet store unknown. The upload job is what sends
        // it.
        assertFalse(server.isStored(unknown));

        runPendingJob(UploadApksJobService.class);

        assertTrue(server.isStored(unknown));
    }

    @Test
    public void uploadTurnedOffInTheBuilderSchedulesNoUploadJob() throws Exception {
        installThreeApps();
        // Uploads are switched off after the initial init, so the update run that follows
        // reschedules only itself.
        Renvelia.Builder.with(app).setAllowApksUpload(false).init();

        runPendingJob(UpdateJobService.class);

        assertNotNull(pendingJob(UpdateJobService.class));
        assertNull(pendingJob(UploadApksJobService.class));
    }

    @Test
    public void uploadSettingsBecomeTheUploadJobsConstraints() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(app));
        initSdk();
        // With the default settings, the upload waits for an unmetered network and for charging.
        // Both settings switched off leave only ON_ANY_NETWORK, and the array order matters.
        assertArrayEquals(new int[]{Constraint.ON_UNMETERED_NETWORK, Constraint.DEVICE_CHARGING},
                UploadApksJobService.makeJob(app, dispatcher).getConstraints());

        Renvelia.Builder.with(app).setUploadOnlyWithWifiNetwork(false).setUploadOnlyWhenIsCharging(false).init();

        assertArrayEquals(new int[]{Constraint.ON_ANY_NETWORK},
                UploadApksJobService.makeJob(app, dispatcher).getConstraints());
    }

    @Test
    public void pushTokenJobSendsTheNewestToken() throws Exception {
        initSdk();
        Renvelia.updateGCMToken(app, "first");
        // Two updates come before the job runs, so the job has to send the second token.
        Renvelia.updateGCMToken(app, "second");

        runPendingJob(UpdateGCMTokenJobService.class);

        // The registration id recorded by the server is the newest token with the prefix "fcm_".
        // After a successful run the job is no longer pending.
        assertEquals("fcm_second", server.device(ANDROID_ID).registrationId);
        assertConnectionsReleased("UpdateGCMRequest");
        assertNull(pendingJob(UpdateGCMTokenJobService.class));
    }

    @Test
    public void pushTokenJobThatFailsStaysPending() throws Exception {
        initSdk();
        Renvelia.updateGCMToken(app, "first");
        // With the server stopped the request fails, and the job is still pending afterwards.
        server.stop();

        runPendingJob(UpdateGCMTokenJobService.class);

        assertNotNull(pendingJob(UpdateGCMTokenJobService.class));
    }
}
