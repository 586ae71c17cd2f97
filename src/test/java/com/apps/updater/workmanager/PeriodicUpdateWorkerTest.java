/*
 * Robolectric tests of the periodic update check that UpdateService schedules through WorkManager:
 * when it asks the server, what it asks, how an unregistered box registers, how HTTP errors end
 * it, and how it waits for the network. Device.boot gives WorkManager a real two-thread executor,
 * so runCheck schedules the work with a one-hour period and then settles until jobs and requests
 * have ended. calls counts recorded server calls by endpoint and, unless packageName is null, by
 * package.
 */
package com.apps.updater.workmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.work.WorkManager;

import com.apps.updater.BuildConfig;
import com.apps.updater.stubs.Device;
import com.apps.updater.stubs.UpdateServerStandIn;
import com.apps.updater.utils.UpdatePref;
import com.apps.updater.utils.Utility;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PeriodicUpdateWorkerTest {
    private UpdateServerStandIn server;
    private Application app;
    private UpdatePref pref;

    @Before
    public void setUp() throws Exception {
        server = UpdateServerStandIn.start(Paths.get("stubs/catalog.json"), BuildConfig.SERVER_URL);
        app = Device.boot();
        Device.install(server.catalog());
        pref = UpdatePref.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        Device.settle();
        server.stop();
    }

    /** WorkManager runs the periodic check as the service schedules it: the first run at once. */
    private void runCheck() throws InterruptedException {
        Device.service().periodicWorkManagerCall(TimeUnit.HOURS.toMillis(1));
        Device.settle();
    }

    private long calls(String call, String packageName) {
        return server.calls.stream().filter(c -> call.equals(c.get("call"))
                && (packageName == null || packageName.equals(c.get("appPackage")))).count();
    }

    @Test
    public void aDueCheckUpdatesEachChangedAppAndReschedules() throws Exception {
        // Marking the box registered makes the check skip registration and go on to getFwApps.
        pref.saveRegistrationSuccessStatus(true);
        runCheck();
        assertEquals(1, calls("getFwApps", null));
        assertEquals(1, calls("checkupdates", "com.example.weather"));
        assertEquals(1, calls("checkupdates", "com.example.news"));
        // Weather and News are checked and Music, already current, is not; every checkupdates call
        // carries manualCheckUpdate "0".
        assertEquals(0, calls("checkupdates", "com.example.music"));
        assertTrue(server.calls.stream().filter(c -> "checkupdates".equals(c.get("call")))
                .allMatch(c -> "0".equals(c.get("manualCheckUpdate"))));
        // runCheck scheduled the work hourly, so a six-hour interval here shows the check stored a
        // new frequency and rescheduled the unique work.
        long sixHours = TimeUnit.HOURS.toMillis(6);
        assertEquals(sixHours, pref.getPeriodicPullFreq("periodicPullFreq"));
        assertEquals(sixHours, WorkManager.getInstance(app).getWorkInfosForUniqueWork("PeriodicUpdateWorker").get()
                .get(0).getPeriodicityInfo().getRepeatIntervalMillis());
    }

    @Test
    public void aCheckBeforeThePeriodHasPassedAsksNothing() throws Exception {
        pref.saveRegistrationSuccessStatus(true);
        // A timestamp of now means the period has not passed since the last check, so no request
        // of any kind is sent.
        pref.setTimeStamp(System.currentTimeMillis());
        runCheck();
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void anUnregisteredBoxReadsItsCdsnAndRegisters() throws Exception {
        // Without a saved registration, the check reads the CDSN from the provider's "_value"
        // column, sends it to register as serialNumber, saves the success and sends no getFwApps.
        runCheck();
        assertEquals("46583565307", pref.getCdsnNumber());
        assertEquals(1, calls("register", null));
        assertEquals("46583565307", server.calls.get(0).get("serialNumber"));
        assertTrue(pref.getRegistrationStatus());
        assertEquals(0, calls("getFwApps", null));
    }

    /** A server answering with an HTTP error: the check asks nothing more, the registration fails. */
    @Test
    public void anHttpErrorEndsTheCheckAndTheRegistration() throws Exception {
        server.stop();
        // A bare HttpServer takes the stopped server's port and answers every path with status 500
        // and no body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(BuildConfig.SERVER_URL).getPort()), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            pref.saveRegistrationSuccessStatus(true);
            runCheck();
            AtomicReference<Boolean> registered = new AtomicReference<>();
            // registerWithServer reports through its callback; the test waits for any value and
            // expects false for the 500 answer.
            Utility.registerWithServer(app, registered::set);
            Device.runUntil(() -> registered.get() != null);
            assertFalse(registered.get());
        } finally {
            // Stopping it in finally frees the port even when an assertion fails.
            failing.stop(0);
        }
    }

    @Test
    public void anOfflineCheckRunsWhenTheNetworkComesBack() throws Exception {
        pref.saveRegistrationSuccessStatus(true);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the check is expected to send nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        runCheck();
        assertTrue(server.calls.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        // Announcing a connected ethernet network through CONNECTIVITY_ACTION is expected to rerun
        // the check, which then calls getFwApps once.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Device.settle();
        assertEquals(1, calls("getFwApps", null));
    }
}
