/*
 * Base class that gives each test a fresh Robolectric device. Before each test it creates
 * RenveliaProvider as at process start and sets a fixed ANDROID_ID. It also clears the SDK builder
 * singleton, empties the job driver's pending jobs and deletes the package list. It then starts a
 * new ScanApiServer, whose base URL NetworkUtils reads from a system property, and records the
 * SDK's four local broadcasts. The helpers install apps, run pending jobs, announce package
 * changes, run the started service and read stored columns. Teardown undoes the receiver, the
 * property and the server.
 */
package com.renvelia.sdk_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.renvelia.sdk_android.background.ChangeInAppService;
import com.renvelia.sdk_android.bd.RenveliaContract;
import com.renvelia.sdk_android.bd.RenveliaProvider;
import com.renvelia.sdk_android.tools.HashGenerator;
import com.renvelia.sdk_android.tools.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import scanapi.ScanApiServer;

/**
 * A Robolectric device with the SDK's provider created as at process start, the scanning API
 * stand-in running, and helpers that play the host app and the device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestCase {

    /**
     * Written into Settings.Secure before each test. Tests look up what the SDK sent by passing
     * this value to server.device.
     */
    protected static final String ANDROID_ID = "a1b2c3d4e5f60718";

    protected Application app;
    /** The three apps that installThreeApps installs: known to the server, detected, unknown. */
    protected String notes;
    protected String game;
    protected String unknown;
    protected ScanApiServer server;
    /**
     * The recorder appends to this list in arrival order. Tests read the last entry or clear the
     * list between steps.
     */
    protected final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUpDevice() throws Exception {
        // The provider is created first, so every later query and insert in the setup and helpers
        // has somewhere to go.
        Robolectric.setupContentProvider(RenveliaProvider.class);
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Renvelia.Builder keeps its instance in a static field. Setting the field to null stops
        // one test's settings from carrying into the next test.
        Field builder = Renvelia.Builder.class.getDeclaredField("builder");
        builder.setAccessible(true);
        builder.set(null, null);
        // GooglePlayDriver's pending jobs are static. Taking each job by its tag leaves none
        // pending when a test starts.
        for (Job job : GooglePlayDriver.getPendingJobs()) {
            GooglePlayDriver.takePendingJob(job.getTag());
        }
        // installApp appends to this file. Deleting it first means the list holds only the apps
        // installed by the current test.
        new File(System.getenv("PM_PACKAGES_FILE")).delete();
        server = new ScanApiServer();
        // start returns the server's base URL. NetworkUtils reads it from this property, so every
        // SDK request goes to this server.
        System.setProperty(NetworkUtils.API_BASE_PROPERTY, server.start());
        IntentFilter filter = new IntentFilter(Renvelia.STARTED_UPDATE_RENVELIA);
        filter.addAction(Renvelia.HAS_BASIC_DATA_UPDATE_RENVELIA);
        filter.addAction(Renvelia.FINISHED_UPDATE_RENVELIA);
        filter.addAction(Renvelia.MALWARE_DETECTED_RENVELIA);
        // LocalBroadcastManager delivers through the main looper. Broadcasts therefore reach the
        // recorder only once a helper idles that looper.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDownDevice() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        System.clearProperty(NetworkUtils.API_BASE_PROPERTY);
        // Stopping the server here also frees its port for the next test's server.
        server.stop();
    }

    /** Sets the SDK up as the README tells an app to. */
    protected void initSdk() {
        Renvelia.Builder.with(app).setApiSecret(new ApiSecret("sdk-token", "user-1")).init();
    }

    /**
     * notes gets com.android.vending as its installer, and the other two get none. The server
     * learns notes as trusted and game as detected, and it never hears of unknown. This happens
     * before initSdk, so the server's entries exist before the SDK does any work.
     */
    protected void installThreeApps() throws Exception {
        notes = installApp("com.example.notes", "com.android.vending");
        game = installApp("com.example.game", null);
        unknown = installApp("com.example.unknown", null);
        server.addApk(notes, "Notes", "com.example.notes", 200, true, true, false);
        server.addApk(game, "Game", "com.example.game", 200, true, false, true);
        initSdk();
    }

    protected String apkPath(String packageName) {
        // Both installApp and the command tests call this, so the same package name always maps to
        // the same file.
        return new File(app.getCacheDir(), packageName + ".apk").getPath();
    }

    /**
     * Installs a user app backed by a small APK file and lists it for the pm stand-in.
     *
     * @return the APK's sha256
     */
    protected String installApp(String packageName, String installer) throws IOException {
        File apk = new File(apkPath(packageName));
        // The APK holds a single entry whose content is the package name. Each app's bytes, and so
        // its sha256, therefore differ.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(packageName.getBytes());
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.lastUpdateTime = 1000;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        // Registers the app with Robolectric's package manager. A null installer leaves the app
        // with no installer name.
        shadowOf(app.getPackageManager()).installPackage(info);
        app.getPackageManager().setInstallerPackageName(packageName, installer);
        // The second argument opens the file in append mode, and each name takes its own line.
        try (FileWriter list = new FileWriter(System.getenv("PM_PACKAGES_FILE"), true)) {
            list.write(packageName + "\n");
        }
        return HashGenerator.generateSHA256F(apk.getPath());
    }

    /** Runs the pending job of that service as the device would, and delivers its broadcasts. */
    protected Job runPendingJob(Class<?> service) throws Exception {
        // The job is taken by its tag, which is the service's simple name, so it is no longer
        // pending. A job that reschedules itself while running is pending again afterwards.
        Job job = GooglePlayDriver.takePendingJob(service.getSimpleName());
        new GooglePlayDriver(app).run(job);
        // Idling runs work posted to the main thread, which includes delivering the SDK's local
        // broadcasts to the recorder.
        shadowOf(Looper.getMainLooper()).idle();
        return job;
    }

    /**
     * Announces a package change as Android does: each receiver that the package manager resolves
     * for it gets the broadcast. Robolectric's own delivery drops the manifest's data schemes
     * (robolectric#4001), so no "package:" broadcast would reach them.
     */
    protected void announce(String action, String packageName) throws ReflectiveOperationException {
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        // Each receiver resolved for the intent is created through its no-argument constructor,
        // and its onReceive is called directly on this thread.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
        }
    }

    /** Runs ChangeInAppService with the intent that the app last asked Android to start it with. */
    protected Intent runStartedService() {
        // getNextStartedService removes the intent from the queue. The service is then created,
        // handles that one intent synchronously and is destroyed.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(ChangeInAppService.class, started).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    protected Job pendingJob(Class<?> service) {
        for (Job job : GooglePlayDriver.getPendingJobs()) {
            // Service classes are compared by identity. The first match is returned, and null
            // means no job for that service is pending.
            if (job.getService() == service) {
                return job;
            }
        }
        return null;
    }

    /** @return the stored row's value of that column, or null when no row has that sha256. */
    protected String storedColumn(String sha256, String column) {
        return storedColumn(RenveliaContract.RenveliaEntry.contentUriWithHash(sha256), column);
    }

    /** @return the first row's value of that column at the provider's uri, or null when none. */
    protected String storedColumn(Uri uri, String column) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            // An empty cursor gives null. Otherwise the value of the named column in the first row
            // is returned as a string.
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }
}
