/*
 * Robolectric tests of the broadcasts through which a launcher asks for an app upgrade and hears
 * the outcome, and of the restart after this app's own package is replaced. Each test starts the
 * test server, boots a fresh device state and installs the catalog's apps. Requests go out as
 * "com.tataelxsi.icx.upgradeApplication" broadcasts, and answers are read back from the
 * "upgradeStatus" broadcasts the app sent.
 */
package com.apps.updater.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.apps.updater.BuildConfig;
import com.apps.updater.stubs.Device;
import com.apps.updater.stubs.UpdateServerStandIn;
import com.apps.updater.update.AppsUpdateActivity;
import com.apps.updater.update.UpdateService;
import com.apps.updater.utils.UpdatePref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class UpgradeRequestReceiversTest {
    private UpdateServerStandIn server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = UpdateServerStandIn.start(Paths.get("src/test/resources/test-catalog.json"), BuildConfig.SERVER_URL);
        app = Device.boot();
        // Device.install copies each catalog app's "installed" version into the package manager,
        // so every test starts with the same apps.
        Device.install(server.catalog());
    }

    @After
    public void tearDown() throws Exception {
        // Settling before the server stops lets requests and WorkManager jobs still running end,
        // so none of them reach the next test.
        Device.settle();
        server.stop();
    }

    private void request(String packageName) {
        app.sendBroadcast(new Intent("com.tataelxsi.icx.upgradeApplication")
                .putExtra("PackageName", packageName).putExtra("UUID", "uuid-1"));
        // Idling the main looper delivers the broadcast to its receivers before the test looks at
        // the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher's answer with that status, or null. */
    private Intent answer(String status) {
        // getBroadcastIntents lists every broadcast the app sent, so findFirst gives the earliest
        // answer with that status.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.tataelxsi.icx.upgradeStatus".equals(intent.getAction())
                        && status.equals(intent.getStringExtra("Status")))
                .findFirst().orElse(null);
    }

    @Test
    public void aRequestWhileThePackageDownloadsIsRejected() {
        // The test expects a stored download id for the package to count as a download in
        // progress: the request is refused with that reason and no service start is delivered.
        UpdatePref.getInstance(app).saveDownloadIds("downloadIds", new ConcurrentHashMap<>(Collections.singletonMap("com.tataelxsi.icx", 4L)));
        request("com.tataelxsi.icx");
        assertEquals("Download in progress", answer("Rejected").getStringExtra("Reason"));
        assertEquals("uuid-1", answer("Rejected").getStringExtra("UUID"));
        assertEquals(0, Device.deliverServiceStarts());
    }

    @Test
    public void aRequestWithNoUpdateFails() {
        request("com.example.music");
        // One UpdateService start is expected here; runUntil then polls, because the Failed answer
        // arrives only after the service has worked.
        assertEquals(1, Device.deliverServiceStarts());
        Device.runUntil(() -> answer("Failed") != null);
        assertEquals("NO update available", answer("Failed").getStringExtra("Reason"));
        assertEquals("uuid-1", answer("Failed").getStringExtra("UUID"));
    }

    @Test
    public void aLauncherRequestEndsInSuccess() throws Exception {
        request("com.tataelxsi.icx");
        assertEquals(1, Device.deliverServiceStarts());
        // Each stage is driven by hand: the device fetches the requested download, then reports
        // the committed installer session as succeeded.
        Device.runUntil(() -> Device.downloadsRequested() == 1);
        Device.finishDownloads();
        Device.runUntil(() -> Device.committedSessions() == 1);
        Device.finishInstalls(true);
        // The Success answer is read only after seven seconds of main-looper time, so anything
        // posted with a delay in that window has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

        Intent success = answer("Success");
        assertEquals("Install Success", success.getStringExtra("Reason"));
        assertEquals("5.1", success.getStringExtra("Version"));
        assertEquals("uuid-1", success.getStringExtra("UUID"));
        // The package manager reports 5.1 because finishInstalls installs the package and version
        // read from the downloaded apk.
        assertEquals("5.1", app.getPackageManager().getPackageInfo("com.tataelxsi.icx", 0).versionName);
    }

    @Test
    public void theReplacedAppRestartsItsServiceOnlyInTheBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                "com.apps.updater", 1, new String[]{"com.apps.updater"});
        // While the process is in the foreground, the package-replaced broadcast must start no
        // service.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // At service importance, the same broadcast is expected to start UpdateService with
        // core_type 1.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        assertEquals(1, start.getIntExtra("core_type", 0));

        // the older receiver opens the app's own launcher activity
        new PackageReplacedReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(AppsUpdateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
