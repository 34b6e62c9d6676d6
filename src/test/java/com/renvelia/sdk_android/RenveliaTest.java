/*
 * Checks Renvelia.Builder.init. With an ApiSecret, init writes the token, the user identifier and
 * the default intervals and upload flag into the default SharedPreferences. It leaves exactly one
 * job pending: UpdateJobService with Trigger.NOW. Without an ApiSecret, init throws a
 * NullPointerException carrying the error_null_apisecret string and schedules nothing.
 */
package com.renvelia.sdk_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;

import org.junit.Test;

public class RenveliaTest extends DeviceTestCase {

    @Test
    public void initStoresTheSettingsAndLeavesAnImmediateUpdateJob() {
        Renvelia.Builder.with(app).setApiSecret(new ApiSecret("sdk-token", "user-1")).init();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("sdk-token", sp.getString("sdk_token", null));
        assertEquals("user-1", sp.getString("user_identifier", null));
        // No interval setter was called, so the stored intervals are the defaults.
        assertEquals(Renvelia.DEFAULT_UPDATE_INTERVAL, sp.getInt(Renvelia.ID_UPDATE_INTERVAL, 0));
        assertEquals(Renvelia.DEFAULT_RESET_INTERVAL, sp.getInt(Renvelia.ID_RESET_INTERVAL, 0));
        assertTrue(sp.getBoolean(Renvelia.ID_ALLOW_APKS_UPLOAD, false));
        assertEquals(1, GooglePlayDriver.getPendingJobs().size());
        Job job = GooglePlayDriver.getPendingJobs().get(0);
        assertSame(UpdateJobService.class, job.getService());
        assertSame(Trigger.NOW, job.getTrigger());
    }

    @Test
    public void initWithoutApiSecretThrows() {
        try {
            Renvelia.Builder.with(app).init();
            fail();
        } catch (NullPointerException e) {
            assertEquals(app.getString(R.string.error_null_apisecret), e.getMessage());
        }
        // Nothing was scheduled, so the exception is thrown before any job is created.
        assertTrue(GooglePlayDriver.getPendingJobs().isEmpty());
    }
}
