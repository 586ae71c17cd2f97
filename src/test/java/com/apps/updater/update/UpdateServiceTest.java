/*
 * Robolectric tests of UpdateService's download and install path, which call the service through
 * Device directly rather than through broadcasts. requestAndDownload sends a launcher request with
 * core_type 3 and lets the device fetch the download, optionally after stopping the server so the
 * fetch fails. nothingLeftBehind checks that no download request, database row, stored download id
 * or stored version remains. failedReason reads the first "Failed" status broadcast, with its
 * reason and UUID.
 */
package com.apps.updater.update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.apps.updater.BuildConfig;
import com.apps.updater.stubs.Device;
import com.apps.updater.stubs.UpdateServerStandIn;
import com.apps.updater.utils.UpdatePref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private UpdateServerStandIn server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = UpdateServerStandIn.start(Paths.get("src/test/resources/test-catalog.json"), BuildConfig.SERVER_URL);
        app = Device.boot();
        Device.install(server.catalog());
    }

    @After
    public void tearDown() throws Exception {
        Device.settle();
        server.stop();
    }

    /** The launcher asks for an update of the package; the device finishes its download. */
    private void requestAndDownload(String packageName, boolean serverGoesDown) {
        // onStartCommand is called on the instance that Device created, with start id 1, as the
        // system would deliver a started intent.
        Device.service().onStartCommand(new Intent().putExtra("core_type", 3)
                .putExtra("PackageName", packageName).putExtra("UUID", "uuid-7"), 0, 1);
        Device.runUntil(() -> Device.downloadsRequested() == 1);
        // Stopping the server between the request and the fetch makes finishDownloads fail, since
        // the device fetches each file from the server itself.
        if (serverGoesDown) {
            server.stop();
        }
        Device.finishDownloads();
    }

    private boolean nothingLeftBehind() {
        // A clean failure empties all four: the DownloadManager requests, the AppsUpdateDbHelper
        // rows, and UpdatePref's download id and version maps.
        return Device.downloadsRequested() == 0
                && new AppsUpdateDbHelper(app).getCount() == 0
                && UpdatePref.getInstance(app).getDownloadIds("downloadIds").isEmpty()
                && UpdatePref.getInstance(app).getDownloadVersion("downloadVersion").isEmpty();
    }

    private String failedReason() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.tataelxsi.icx.upgradeStatus".equals(intent.getAction())
                        && "Failed".equals(intent.getStringExtra("Status")))
                .map(intent -> intent.getStringExtra("Reason") + " " + intent.getStringExtra("UUID"))
                .findFirst().orElse(null);
    }

    @Test
    public void aFailedDownloadLeavesNothingBehind() {
        // Both failure tests use this package; only whether the server is up at fetch time
        // differs, giving "Download failed" or "Unzipping failed".
        requestAndDownload("com.example.broken", true);
        Device.runUntil(this::nothingLeftBehind);
        Device.runUntil(() -> failedReason() != null);
        assertEquals("Download failed uuid-7", failedReason());
    }

    @Test
    public void aZipWithoutAnApkLeavesNothingBehind() {
        requestAndDownload("com.example.broken", false);
        Device.runUntil(this::nothingLeftBehind);
        Device.runUntil(() -> failedReason() != null);
        assertEquals("Unzipping failed uuid-7", failedReason());
        assertEquals(0, Device.committedSessions());
    }

    @Test
    public void theAppsOwnUpdateWaitsUntilTheOtherUpdatesAreInstalled() throws Exception {
        // The update of the app's own package is requested while another download runs, and must
        // wait: the request count stays at 1 after settling.
        Device.service().update("com.tataelxsi.icx", "5.0", 1);
        Device.runUntil(() -> Device.downloadsRequested() == 1);
        Device.service().update("com.apps.updater", "1.0.3", 1);
        Device.settle();
        assertEquals(1, Device.downloadsRequested());

        Device.finishDownloads();
        Device.runUntil(() -> Device.committedSessions() == 1);
        Device.finishInstalls(true);
        // A second download appears only after the first install succeeds; it is the deferred
        // update of com.apps.updater.
        Device.runUntil(() -> Device.downloadsRequested() == 2);
    }

    @Test
    public void aFinishedSessionThatIsNotOursChangesNothing() throws Exception {
        AtomicInteger installResults = new AtomicInteger();
        // Counts every local "afterInstallReciver" broadcast, which the test expects only for
        // sessions the service itself committed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                installResults.incrementAndGet();
            }
        }, new IntentFilter("afterInstallReciver"));
        requestAndDownload("com.tataelxsi.icx", false);
        Device.runUntil(() -> Device.committedSessions() == 1);

        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // A session created and committed here belongs to no update, so its success must send no
        // install result and leave the installed 5.0 unchanged.
        int otherSession = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        installer.openSession(otherSession).commit(PendingIntent.getBroadcast(app, 0, new Intent("other.app.INSTALLED"),
                PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        shadowOf(installer).setSessionSucceeds(otherSession);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, installResults.get());
        assertEquals("5.0", app.getPackageManager().getPackageInfo("com.tataelxsi.icx", 0).versionName);
    }
}
