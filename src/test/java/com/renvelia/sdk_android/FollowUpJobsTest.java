package com.renvelia.sdk_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;

import org.junit.Test;

import java.util.Map;

public class FollowUpJobsTest extends DeviceTestCase {

    @Test
    public void installersJobSendsTheInstallerOfEachStoredApp() throws Exception {
        installThreeApps();
        runPendingJob(UpdateJobService.class);

        runPendingJob(UpdateInstallerApksJobService.class);

        assertEquals(Map.of(notes, "com.android.vending", game, "user", unknown, "user"),
                server.device(ANDROID_ID).sources);
    }

    @Test
    public void uploadJobUploadsTheApksTheServerLacks() throws Exception {
        installThreeApps();
        runPendingJob(UpdateJobService.class);
        assertFalse(server.isStored(unknown));

        runPendingJob(UploadApksJobService.class);

        assertTrue(server.isStored(unknown));
    }

    @Test
    public void uploadTurnedOffInTheBuilderSchedulesNoUploadJob() throws Exception {
        installThreeApps();
        Renvelia.Builder.with(app).setAllowApksUpload(false).init();

        runPendingJob(UpdateJobService.class);

        assertNotNull(pendingJob(UpdateJobService.class));
        assertNull(pendingJob(UploadApksJobService.class));
    }

    @Test
    public void uploadSettingsBecomeTheUploadJobsConstraints() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(app));
        initSdk();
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
        Renvelia.updateGCMToken(app, "second");

        runPendingJob(UpdateGCMTokenJobService.class);

        assertEquals("fcm_second", server.device(ANDROID_ID).registrationId);
        assertNull(pendingJob(UpdateGCMTokenJobService.class));
    }

    @Test
    public void pushTokenJobThatFailsStaysPending() throws Exception {
        initSdk();
        Renvelia.updateGCMToken(app, "first");
        server.stop();

        runPendingJob(UpdateGCMTokenJobService.class);

        assertNotNull(pendingJob(UpdateGCMTokenJobService.class));
    }
}
