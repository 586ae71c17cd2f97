package com.apps.updater.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.apps.updater.server.retrofit.RetrofitClientInstance;
import com.apps.updater.update.UpdateService;
import com.apps.updater.utils.UpdatePref;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the box's part, which Robolectric (the host here) does not play: a new process,
 * installed apps, WorkManager started, the CDSN provider, UpdateService bound and started as the
 * system would, DownloadManager downloads fetched and finished, and installer sessions reported.
 * It holds no app logic.
 */
public final class Device {
    private static ServiceController<UpdateService> service;
    private static long nextDownloadId;
    private static ThreadPoolExecutor workExecutor;

    private Device() {
    }

    /** A new app process on the box: call before the app is used. */
    public static Application boot() {
        // On a device Retrofit sees Dalvik and calls back on the main thread
        System.setProperty("java.vm.name", "Dalvik");
        // A new process starts with no app state
        ReflectionHelpers.setStaticField(UpdatePref.class, "obj", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowDownloadManager.reset();
        ShadowDeviceSession.committed.clear();
        nextDownloadId = 0;
        Application app = RuntimeEnvironment.getApplication();
        workExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(workExecutor).setTaskExecutor(workExecutor).build());
        Robolectric.setupContentProvider(CdsnProvider.class, CdsnProvider.AUTHORITY);
        service = Robolectric.buildService(UpdateService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class),
                service.get().onBind(null));
        return app;
    }

    /**
     * Runs the main looper until no work and no request is under way, so that what the app started
     * has ended (and nothing of it reaches the next test's process).
     */
    public static void settle() throws InterruptedException {
        Dispatcher requests = ((OkHttpClient) RetrofitClientInstance.getInstance().getRetrofitServerInstance().callFactory()).dispatcher();
        for (int quiet = 0; quiet < 30; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            boolean busy = requests.runningCallsCount() > 0 || workExecutor.getActiveCount() > 0 || !workExecutor.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    public static UpdateService service() {
        return service.get();
    }

    /** Installs the catalog's apps at the versions the box has (none where "installed" is absent). */
    public static void install(UpdateServerStandIn.Catalog catalog) {
        for (UpdateServerStandIn.CatalogApp app : catalog.apps) {
            if (app.installed != null) {
                install(app.packageName, app.installed);
            }
        }
    }

    /** Installs a package at a version. */
    public static void install(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Hands each service start the app asked for to the running UpdateService; returns how many. */
    public static int deliverServiceStarts() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, ++count);
        }
        return count;
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the device waited 20 s in vain");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Fetches every download asked for since the last call into its destination, sets its status
     * and sizes, and announces it with ACTION_DOWNLOAD_COMPLETE. Returns how many.
     */
    public static int finishDownloads() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        int count = 0;
        DownloadManager.Request request;
        // Unlike Android's DownloadManager, which fetches and announces downloads by itself,
        // nothing downloads here until this is called.
        while ((request = downloads.getRequest(nextDownloadId)) != null) {
            ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
            File destination = new File(shadowRequest.getDestination().getPath());
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(shadowRequest.getUri().toString()).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    destination.getParentFile().mkdirs();
                    Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                shadowRequest.setTotalSize(destination.length());
                shadowRequest.setBytesSoFar(destination.length());
                shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                shadowRequest.setStatus(DownloadManager.STATUS_FAILED);
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, nextDownloadId));
            nextDownloadId++;
            count++;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return count;
    }

    /**
     * Reports every committed installer session: installed (the apk's package at its version) or
     * refused. Returns how many.
     */
    public static int finishInstalls(boolean succeed) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        int count = 0;
        // Unlike a device, where PackageInstaller reports a committed session by itself, results
        // here come only from finishInstalls.
        for (Map.Entry<Integer, byte[]> session : ShadowDeviceSession.committed.entrySet()) {
            ShadowDeviceSession.committed.remove(session.getKey());
            if (succeed) {
                Properties apk = readApk(session.getValue());
                install(apk.getProperty("package"), apk.getProperty("versionName"));
                shadowOf(installer).setSessionSucceeds(session.getKey());
            } else {
                shadowOf(installer).setSessionFails(session.getKey());
            }
            count++;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return count;
    }

    /** How many downloads the app has asked for and not removed. */
    public static int downloadsRequested() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE))
                .getRequestCount();
    }

    public static int committedSessions() {
        return ShadowDeviceSession.committed.size();
    }

    /** The apk that the stand-in server ships: the package and version it installs. */
    static byte[] apk(String packageName, String versionName) {
        return ("package=" + packageName + "\nversionName=" + versionName + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private static Properties readApk(byte[] apk) {
        Properties properties = new Properties();
        try {
            properties.load(new java.io.ByteArrayInputStream(apk));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }
}
