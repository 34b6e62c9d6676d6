/*
 * Checks UpdateJobService across runs. The first run performs the full analysis: it stores every
 * app with the server's flags, reports all three hashes for the device and broadcasts started,
 * basic data and finished. It then reschedules itself after DEFAULT_UPDATE_INTERVAL and schedules
 * the upload job. A failed run ends unsuccessful, retries at once and schedules no follow-ups. A
 * later run within the reset interval only rechecks the stored apps, and a run with an old
 * last_reset does the full analysis again.
 */
package com.renvelia.sdk_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.renvelia.sdk_android.bd.RenveliaContract.RenveliaEntry;
import com.renvelia.sdk_android.domain.commands.CheckAllAPKsCommand;
import com.renvelia.sdk_android.tools.RenveliaDBUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class UpdateJobServiceTest extends DeviceTestCase {

    /**
     * Collects the recorded actions in arrival order, so the tests can compare the exact sequence.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Relies on FINISHED_UPDATE_RENVELIA being the last broadcast of a run. Its isSuccessful extra
     * tells whether the run succeeded.
     */
    private Intent finished() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void fullAnalysisStoresEveryAppWithTheServersFlags() throws Exception {
        installThreeApps();

        runPendingJob(UpdateJobService.class);

        assertEquals("0", storedColumn(notes, RenveliaEntry.COLUMN_DETECTED));
        assertEquals("1", storedColumn(notes, RenveliaEntry.COLUMN_TRUSTED));
        assertEquals("com.android.vending", storedColumn(notes, RenveliaEntry.COLUMN_INSTALLER));
        assertEquals("1", storedColumn(game, RenveliaEntry.COLUMN_DETECTED));
        // The server has no entry for unknown, so it is stored as not analysed but still as
        // checked.
        assertEquals("0", storedColumn(unknown, RenveliaEntry.COLUMN_ANALYZED));
        assertEquals("1", storedColumn(unknown, RenveliaEntry.COLUMN_CHECKED_AGAINST_RENVELIA));
        assertTrue(RenveliaDBUtils.hasReports(app));
        assertTrue(UpdateJobService.isAnalysisCompleted(app));
        assertEquals(List.of(Renvelia.STARTED_UPDATE_RENVELIA, Renvelia.HAS_BASIC_DATA_UPDATE_RENVELIA,
                Renvelia.FINISHED_UPDATE_RENVELIA), actions());
        assertTrue(finished().getBooleanExtra("isSuccessful", false));
        assertEquals(3, server.device(ANDROID_ID).apks.size());
        assertTrue(server.device(ANDROID_ID).apks.containsAll(List.of(notes, game, unknown)));
        Job next = pendingJob(UpdateJobService.class);
        // The next window opens after the update interval. The interval constant is used directly
        // as the trigger's window start.
        assertEquals(Renvelia.DEFAULT_UPDATE_INTERVAL, next.getTrigger().getWindowStart());
        assertNotNull(pendingJob(UploadApksJobService.class));
    }

    @Test
    public void failedAnalysisEndsUnsuccessfulAndRetriesAtOnce() throws Exception {
        installThreeApps();
        // With the server down, every request of the run fails.
        server.stop();

        runPendingJob(UpdateJobService.class);

        assertFalse(finished().getBooleanExtra("isSuccessful", true));
        assertFalse(UpdateJobService.isAnalysisCompleted(app));
        // A failed run retries immediately instead of waiting for the interval, and it schedules
        // neither follow-up job.
        assertSame(Trigger.NOW, pendingJob(UpdateJobService.class).getTrigger());
        assertNull(pendingJob(UploadApksJobService.class));
        assertNull(pendingJob(UpdateInstallerApksJobService.class));
    }

    @Test
    public void runWithinTheResetIntervalRechecksTheStoredApps() throws Exception {
        installThreeApps();
        runPendingJob(UpdateJobService.class);
        server.markDetected(notes);
        broadcasts.clear();

        runPendingJob(UpdateJobService.class);

        // A recheck does not send HAS_BASIC_DATA_UPDATE_RENVELIA, and that broadcast's absence is
        // what marks this run as a recheck rather than a full analysis.
        assertEquals(List.of(Renvelia.STARTED_UPDATE_RENVELIA, Renvelia.FINISHED_UPDATE_RENVELIA), actions());
        // The recheck picked up the server's change for notes and wrote it into the stored row.
        assertEquals("1", storedColumn(notes, RenveliaEntry.COLUMN_DETECTED));
        assertEquals(2, new CheckAllAPKsCommand(app, false).execute().size());
    }

    @Test
    public void resetIntervalPassedRunsTheFullAnalysisAgain() throws Exception {
        installThreeApps();
        runPendingJob(UpdateJobService.class);
        // Setting last_reset to a value far below the current time makes the reset interval count
        // as passed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("last_reset", 1000).apply();
        broadcasts.clear();

        runPendingJob(UpdateJobService.class);

        assertTrue(actions().contains(Renvelia.HAS_BASIC_DATA_UPDATE_RENVELIA));
        assertTrue(finished().getBooleanExtra("isSuccessful", false));
    }
}
