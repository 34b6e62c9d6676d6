/*
 * Checks analyst-account linking on a device that has already been analysed. Before each test the
 * three apps are installed, the first update job runs so the device holds a registered token, and
 * the server accepts LINK-42. A good code replaces the token with "Token " plus the server's token
 * for the device and reschedules UpdateJobService to run now. A rejected code changes nothing.
 * resetAccount drops the account, and the next update job registers the device again.
 */
package com.renvelia.sdk_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.firebase.jobdispatcher.Trigger;
import com.renvelia.sdk_android.tools.Util;

import org.junit.Before;
import org.junit.Test;

public class AccountTest extends DeviceTestCase {

    /**
     * The token from the first update run. Each test compares the token after linking or resetting
     * against it.
     */
    private String deviceToken;

    @Before
    public void analyse() throws Exception {
        installThreeApps();
        runPendingJob(UpdateJobService.class);
        deviceToken = Util.getToken(app);
        server.addLinkCode("LINK-42");
    }

    @Test
    public void linkWithAnAcceptedCodeMakesTheUserAnAnalyst() {
        assertTrue(Renvelia.linkAnalystAccount(app, "LINK-42"));

        assertTrue(Renvelia.isAnalyst(app));
        assertNotEquals(deviceToken, Util.getToken(app));
        assertEquals("Token " + server.device(ANDROID_ID).token, Util.getToken(app));
        // Trigger.NOW is a shared constant, so comparing by identity shows that the update job was
        // rescheduled to run immediately.
        assertSame(Trigger.NOW, pendingJob(UpdateJobService.class).getTrigger());
    }

    @Test
    public void linkWithAnUnknownCodeChangesNothing() {
        assertFalse(Renvelia.linkAnalystAccount(app, "WRONG"));

        assertFalse(Renvelia.isAnalyst(app));
        assertEquals(deviceToken, Util.getToken(app));
        // A rejected code leaves the update job with the interval trigger that the first run set.
        assertNotSame(Trigger.NOW, pendingJob(UpdateJobService.class).getTrigger());
    }

    @Test
    public void resetDropsTheAccountAndTheNextCallRegistersAgain() throws Exception {
        Renvelia.linkAnalystAccount(app, "LINK-42");

        Renvelia.resetAccount(app);

        assertFalse(Renvelia.isAnalyst(app));
        // After a reset no token is stored. Only the next run of the update job registers the
        // device and stores a new token.
        assertNull(Util.getToken(app));
        assertSame(Trigger.NOW, pendingJob(UpdateJobService.class).getTrigger());
        runPendingJob(UpdateJobService.class);
        assertNotEquals(deviceToken, Util.getToken(app));
        assertEquals("Token " + server.device(ANDROID_ID).token, Util.getToken(app));
    }
}
