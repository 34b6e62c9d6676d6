/*
 * Covers the SDK's commands and its content provider against the server. A file check reports what
 * the server knows of a hash. A check of an installed app answers from the stored row unless
 * forced. A check without an API secret returns null. A 429 answer followed by an interrupted wait
 * still finishes the full scan. The provider's id, package, hash and type URIs each resolve, and
 * hasData and hasReports follow what is stored.
 */
package com.renvelia.sdk_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.renvelia.sdk_android.bd.RenveliaContract.RenveliaEntry;
import com.renvelia.sdk_android.domain.commands.RequestAPKCommand;
import com.renvelia.sdk_android.domain.commands.RequestAPKFileCommand;
import com.renvelia.sdk_android.domain.commands.RequestAllApksCommand;
import com.renvelia.sdk_android.domain.models.ApkItem;
import com.renvelia.sdk_android.domain.models.ApkSimplified;
import com.renvelia.sdk_android.tools.NetworkUtils;
import com.renvelia.sdk_android.tools.Util;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandsTest extends DeviceTestCase {

    @Test
    public void fileCheckAnswersWhatTheServerKnowsOfTheFile() throws Exception {
        installThreeApps();
        String stored = installApp("com.example.stored", null);
        // The server knows this file only as stored, with no analysis entry. The assertions below
        // show it is then reported as analysed and trusted but not detected.
        server.addStored(stored);

        ApkSimplified known = new RequestAPKFileCommand(app, apkPath("com.example.game")).execute();
        ApkSimplified onlyStored = new RequestAPKFileCommand(app, apkPath("com.example.stored")).execute();
        // This package has no server entry, so all three flags come back false.
        ApkSimplified unknownFile = new RequestAPKFileCommand(app, apkPath("com.example.unknown")).execute();

        assertEquals(game, known.getSha256());
        assertTrue(known.isAnalyzed() && !known.isTrusted() && known.isDetected());
        assertTrue(onlyStored.isAnalyzed() && onlyStored.isTrusted() && !onlyStored.isDetected());
        assertFalse(unknownFile.isAnalyzed() || unknownFile.isTrusted() || unknownFile.isDetected());
    }

    @Test
    public void installedAppCheckUsesTheStoredRowUnlessForced() throws Exception {
        installThreeApps();
        runPendingJob(UpdateJobService.class);
        // This changes only the server. The stored row from the first run still says the app is
        // not detected.
        server.markDetected(notes);

        // Without the force flag the answer comes from the stored row, so the new server state is
        // not seen yet.
        assertFalse(new RequestAPKCommand(app, "com.example.notes").execute().isDetected());
        // The forced check asks the server and writes the answer back into the stored row, which
        // the two column reads below confirm.
        ApkItem forced = new RequestAPKCommand(app, "com.example.notes", true).execute();

        assertTrue(forced.isDetected());
        assertEquals("1", storedColumn(notes, RenveliaEntry.COLUMN_DETECTED));
        assertEquals("1", storedColumn(notes, RenveliaEntry.COLUMN_CHECKED_AGAINST_RENVELIA));
    }

    @Test
    public void installedAppCheckWithoutApiSecretFailsInsteadOfThrowing() throws Exception {
        installApp("com.example.notes", null);

        // The SDK was never initialised, so no API secret exists. Having a token alone still does
        // not make the command throw.
        assertNull(new RequestAPKCommand(app, "com.example.notes").execute());
        Util.putToken(app, "device-token");
        assertNull(new RequestAPKCommand(app, "com.example.notes").execute());
    }

    @Test
    public void interruptedWaitAfterTooManyRequestsStillChecksEveryApp() throws Exception {
        installThreeApps();
        // Only the next request gets a 429 answer, so the retry after the wait succeeds.
        server.answerTooManyRequests(1);
        RequestAllApksCommand command = new RequestAllApksCommand(app, true);
        List<Throwable> thrown = new ArrayList<>();
        Thread worker = new Thread(command::execute);
        // Any exception the worker throws ends up in this list. Comparing the list with an empty
        // one therefore fails the test and shows the exception.
        worker.setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        worker.start();
        // Interrupts the one-minute wait that follows the 429 answer.
        while (!Arrays.toString(worker.getStackTrace()).contains("java.lang.Thread.sleep")) {
            Thread.sleep(10);
        }
        worker.interrupt();
        // The join is capped at 10 seconds, so a command that keeps waiting fails the assertions
        // below instead of hanging the run.
        worker.join(10000);

        assertEquals(List.of(), thrown);
        // An OK status and both rows having been written show that every app was still checked
        // after the interruption.
        assertEquals(NetworkUtils.Code.c_OK, command.getStatusCode());
        assertEquals("1", storedColumn(game, RenveliaEntry.COLUMN_DETECTED));
        assertEquals("1", storedColumn(unknown, RenveliaEntry.COLUMN_CHECKED_AGAINST_RENVELIA));
    }

    /**
     * Counts the rows the provider returns for the URI. The try block closes the cursor.
     */
    private int count(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void providerAnswersEachReportUriAndTheFlagsFollowIt() throws Exception {
        // Before anything is installed and analysed, no data is reported.
        assertFalse(Renvelia.hasData(app));
        installThreeApps();
        runPendingJob(UpdateJobService.class);

        // The id is read as text from the row found by hash. It is then used to build the id URI
        // for the same row.
        long id = Long.parseLong(storedColumn(game, RenveliaEntry.COLUMN_ID));
        assertEquals(game, storedColumn(RenveliaEntry.contentUriWithId(id), RenveliaEntry.COLUMN_SHA256));
        assertEquals(unknown, storedColumn(RenveliaEntry.contentUriWithPackage("com.example.unknown"),
                RenveliaEntry.COLUMN_SHA256));
        // All three apps were installed as user apps through the package manager, so the type
        // filter finds all of them and no system apps.
        assertEquals(3, count(RenveliaEntry.contentUriWithType("USER_APP")));
        assertEquals(0, count(RenveliaEntry.contentUriWithType("SYSTEM_APP")));
        assertTrue(Renvelia.hasData(app) && Renvelia.hasReports(app));
        // Turning the has_reports preference off clears hasReports but not hasData. hasReports
        // therefore depends on that preference.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("has_reports", false).apply();
        assertTrue(Renvelia.hasData(app));
        assertFalse(Renvelia.hasReports(app));
    }
}
