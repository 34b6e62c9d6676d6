/*
 * Sends package-added and package-removed broadcasts through the manifest's receivers and runs the
 * service they start. An added app that the server knows as detected gets a stored row with the
 * detected and checked flags, plus a MALWARE_DETECTED broadcast carrying its sha256. With uploads
 * off the device is still updated on the server and no upload job appears. A removed app's row is
 * deleted while the other rows stay.
 */
package com.renvelia.sdk_android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.renvelia.sdk_android.ApiSecret;
import com.renvelia.sdk_android.DeviceTestCase;
import com.renvelia.sdk_android.Renvelia;
import com.renvelia.sdk_android.UpdateJobService;
import com.renvelia.sdk_android.UploadApksJobService;
import com.renvelia.sdk_android.bd.RenveliaContract.RenveliaEntry;

import org.junit.Test;

public class PackageChangeReceiverTest extends DeviceTestCase {

    @Test
    public void addedDetectedAppIsStoredAndReported() throws Exception {
        // Only init runs here, and no update job, so the added app is checked on its own.
        initSdk();
        String trojan = installApp("com.example.trojan", null);
        server.addApk(trojan, "Trojan", "com.example.trojan", 200, true, false, true);

        announce(Intent.ACTION_PACKAGE_ADDED, "com.example.trojan");
        Intent started = runStartedService();

        // The package name reaches the service from the "package:" data URI, which the receiver
        // passes on as an extra.
        assertEquals("com.example.trojan", started.getStringExtra("package"));
        assertEquals("1", storedColumn(trojan, RenveliaEntry.COLUMN_DETECTED));
        assertEquals("1", storedColumn(trojan, RenveliaEntry.COLUMN_CHECKED_AGAINST_RENVELIA));
        // The detection broadcast is the last one recorded, and it names the app by sha256.
        Intent detected = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Renvelia.MALWARE_DETECTED_RENVELIA, detected.getAction());
        assertEquals(trojan, detected.getStringExtra("sha256"));
    }

    @Test
    public void addedAppWithUploadTurnedOffStillUpdatesTheDevice() throws Exception {
        Renvelia.Builder.with(app).setApiSecret(new ApiSecret("sdk-token", "user-1"))
                .setAllowApksUpload(false).init();
        // The full analysis runs first, so the added app joins a device that has already been
        // analysed.
        runPendingJob(UpdateJobService.class);
        String trojan = installApp("com.example.trojan", null);
        server.addApk(trojan, "Trojan", "com.example.trojan", 200, true, false, true);

        announce(Intent.ACTION_PACKAGE_ADDED, "com.example.trojan");
        runStartedService();

        assertEquals(trojan, storedColumn(trojan, RenveliaEntry.COLUMN_SHA256));
        Intent detected = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Renvelia.MALWARE_DETECTED_RENVELIA, detected.getAction());
        assertEquals(trojan, detected.getStringExtra("sha256"));
        // The device's app list on the server gains the new app even though uploads are off, and
        // no upload job is scheduled.
        assertTrue(server.device(ANDROID_ID).apks.contains(trojan));
        assertNull(pendingJob(UploadApksJobService.class));
    }

    @Test
    public void removedAppLosesItsRow() throws Exception {
        installThreeApps();
        runPendingJob(UpdateJobService.class);

        announce(Intent.ACTION_PACKAGE_REMOVED, "com.example.game");
        runStartedService();

        // No row with game's hash remains, while notes keeps its row.
        assertNull(storedColumn(game, RenveliaEntry.COLUMN_SHA256));
        assertEquals(notes, storedColumn(notes, RenveliaEntry.COLUMN_SHA256));
    }
}
