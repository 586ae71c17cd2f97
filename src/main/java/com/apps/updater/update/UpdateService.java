package com.apps.updater.update;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.apps.updater.R;
import com.apps.updater.logger.AppsUpdaterLog;
import com.apps.updater.server.model.BaseResponse;
import com.apps.updater.server.retrofit.RetrofitClientInstance;
import com.apps.updater.server.retrofit.RetrofitDataService;
import com.apps.updater.utils.BackGroundTaskPerformer;
import com.apps.updater.utils.UpdatePref;
import com.apps.updater.utils.Utility;
import com.apps.updater.workmanager.PeriodicUpdateWorker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Service that checks the update server for app updates, downloads them and installs them silently
 */
public class UpdateService extends Service {
    private static final String TAG = "UpdateService";
    private static final String EMPTY = null;
    /**
     * Binder returned to clients that bind to this service
     */
    private IBinder binder = new MyBinder();

    // serviceExecutor is used to perform tasks that are to be carried out in the background
    private ExecutorService serviceExecutor;
    // handler is used to post any results back to the main thread
    private Handler handler;

    private Gson gsonObject;
    // listener is used to notify listeners abt the status of the service during its execution
    private UpdateNotificationListener listener;
    // DownloadManager will be used to schedule & carry out download operations especially for large files
    private DownloadManager downloadManager;

    private boolean isThisServiceRunning;

    private static final String NOTIFICATION_CHANNEL_ID ="launcherUpdateServiceChannelId";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Copy buffer size in bytes for stream-to-file transfers.
     */
    private static final int BUFFER_SIZE = 1024;
    private AppsUpdateDbHelper dbHelper;
    private String newUpdateVersionString;
    /**
     * These maps are keyed by DownloadManager download id and read from the completion receiver.
     * Concurrent maps are used because main-thread callbacks and the executor thread touch them.
     */
    private ConcurrentHashMap<Long,String> downloadIdVsVersion = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Long,ProgressUpdater> downloadIdVsProgressUpdater = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String,UpdatePojo> updateMap = new ConcurrentHashMap<>();
    /**
     * Install session id mapped to package name, read in onFinished to find which package a
     * finished session belongs to.
     */
    private ConcurrentHashMap<Integer, String> packageNameMap = new ConcurrentHashMap<>();
    private String registrationFailedStr;
    private String noInternetStr;
    private boolean netWorkConnectivityChangeReceiverRegistered;
    private PackageInstaller packageInstaller;
    private static final int KEY_DEFAULT_SESSION_ID = -1;
    /**
     * Preference key for the id of the most recent install session. It defaults to
     * KEY_DEFAULT_SESSION_ID (-1), which matches no real session id.
     */
    private static final String KEY_PACKAGE_INSTALLER_SESSION_ID = "session_id";
    private static final String SESSION_APK_NAME = "session_apk_name";

    String serialNumber = "";
    /**
     * Apps still queued for download from the last update check. It is a plain ArrayList, so it
     * must only be touched from one thread at a time.
     */
    ArrayList<CheckUpdatePojo.Application> downloadAppList = new ArrayList<>();
    /**
     * Callback which will receive session's events
     */
    private PackageInstaller.SessionCallback sessionCallback = new PackageInstaller.SessionCallback() {
        @Override
        public void onCreated(int sessionId) {
            AppsUpdaterLog.e(TAG,"SessionCallback : onCreated called");
        }

        @Override
        public void onBadgingChanged(int sessionId) {
            AppsUpdaterLog.e(TAG,"SessionCallback : onBadgingChanged called");
        }

        @Override
        public void onActiveChanged(int sessionId, boolean b) {
            AppsUpdaterLog.e(TAG,"SessionCallback : onActiveChanged called");
        }

        @Override
        public void onProgressChanged(int sessionId, float v) {
            AppsUpdaterLog.e(TAG,"SessionCallback : onProgressChanged called");
        }

        @Override
        public void onFinished(int sessionId, boolean installStatus) {
            PackageManager packageManager = getPackageManager();
            if (packageManager != null) {
                // The installer is fetched again here instead of relying on onCreate, so the
                // unregister below still has an instance if this callback fires first.
                packageInstaller = packageManager.getPackageInstaller();
            }
            AppsUpdaterLog.e(TAG, "SessionCallback : onFinished : sessionId : " + sessionId + ", installStatus : " + installStatus);
            if (packageInstaller != null && sessionCallback != null) {
                AppsUpdaterLog.e(TAG, "Unregistering PackageInstaller session callback...");
                // The callback is unregistered on the first finished session that reaches it, so
                // any further session events for this service stop arriving until it is registered
                // again.
                packageInstaller.unregisterSessionCallback(sessionCallback);
            }
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int packageInstallerSessionId;
            packageInstallerSessionId = preferences.getInt(KEY_PACKAGE_INSTALLER_SESSION_ID, KEY_DEFAULT_SESSION_ID);

            // Only the session whose id was saved under the session-id preference is handled;
            // callbacks for any other install session on the device fall through without touching
            // packageNameMap or sending broadcasts.
            if (packageInstallerSessionId == sessionId) {
                String packName = packageNameMap.get(sessionId);
                if (!installStatus) {
                    // The failure report reads the package-to-UUID map from preferences, which is
                    // disk work, so it runs on the single-thread executor instead of the binder
                    // thread that delivers this callback.
                    serviceExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            AppsUpdaterLog.e(TAG,"Installation failed !!!!!!!!!!!!!!");
                            // The map is reloaded and assigned to the field, so the delayed
                            // success runnables below see whatever this load left in place when
                            // they run.
                            mPackageNameUUIDMap = UpdatePref.getInstance(getApplicationContext()).getPackageNameUUIDMap("ifu_list");
                            if (mPackageNameUUIDMap.containsKey(packName)) {
                                Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "Installation failed", null, false, mPackageNameUUIDMap.get(packName), packName);
                            }
                        }
                    });
                } else {
                    // Success status for the launcher package is broadcast after a delay
                    if (packName!=null && packName.equals("com.tataelxsi.icx")){
                        // A main-looper handler is made locally because this callback is not
                        // guaranteed to run on the main thread; it is separate from the field of
                        // the same name.
                        Handler handler = new Handler(Looper.getMainLooper());
                        // Two chained 3000 ms delays: the plain install status goes out about 3 s
                        // after finish and the UUID-tagged success about 6 s after, and the second
                        // one is only sent if the package still has a UUID entry at that time.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppsUpdaterLog.e(TAG,"Install success......App will relaunch automatically");
                                Utility.sendBroadcastReceivedInstallStatus(getApplicationContext(), "Success", Utility.getApplicationVersion(getApplicationContext(), packName), false, packName);

                                if (mPackageNameUUIDMap.containsKey(packName)) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The UUID check is repeated because the map may have
                                            // been reloaded or changed during the delay.
                                            if (mPackageNameUUIDMap.containsKey(packName)) {
                                                Utility.sendBroadcastReceived(getApplicationContext(), "Success",
                                                        "Install Success", Utility.getApplicationVersion(getApplicationContext(), packName), false,
                                                        mPackageNameUUIDMap.get(packName), packName);
                                                AppsUpdaterLog.e(TAG, "iCX upgradeStatus sent");
                                            }
                                        }
                                    }, 3000);
                                }
                            }
                        }, 3000);
                    }
                }

                Intent intent = new Intent("afterInstallReciver");
                intent.putExtra("packageName", packName);
                intent.putExtra("Status", installStatus);
                intent.putExtra("mAction", "0");
                // This loop dereferences packName, so a matching session whose id has no entry in
                // packageNameMap throws here.
                for (int i = 0; i < downloadAppList.size(); i++) {
                    if (packName.equals(downloadAppList.get(i).getPack())) {
                        intent.putExtra("Version", downloadAppList.get(i).getVersion());
                    }
                    //Return check update Callback with next package to be downloaded :
                    if (downloadAppList.size() == 1 && downloadAppList.get(i).getPack().equals("com.apps.updater")) {
                        download(downloadAppList.get(i).getLocation(),downloadAppList.get(i).getPack(),downloadAppList.get(i).getVersion());
                        downloadAppList.clear();
                    }
                }
                // The local broadcast goes out for every matching session, success or failure. It
                // carries "Version" only if the package appears in downloadAppList.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            }
        }


    };

    private ConcurrentHashMap<String, Long> mDownloadIds = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, String> mDownloadVersion = new ConcurrentHashMap<String, String>();
    private ConcurrentHashMap<String, String> mPackageNameUUIDMap = new ConcurrentHashMap<>();

    public UpdateService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppsUpdaterLog.e(TAG, "onCreate called for InAppUpdateService");
        // Foreground start comes first in onCreate so the service is promoted before any slower
        // setup work runs.
        startServiceInForeground();
        readValues();

        PackageManager packageManager = getPackageManager();
        if (packageManager != null) {
            packageInstaller = packageManager.getPackageInstaller();
        }
        GsonBuilder builder = new GsonBuilder();
        gsonObject = builder.create();
        AppsUpdaterLog.e(TAG, "onCreate : I have to schedule periodic check task here...");
        // A pool of one thread means background tasks run one at a time, in the order they are
        // submitted.
        serviceExecutor = Executors.newFixedThreadPool(1);
        handler = new Handler(Looper.getMainLooper());
        serialNumber = Utility.fetchCDSN(getApplicationContext());
        //create an instance of download manager to use for its services
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // This receiver gets completion events for every DownloadManager download. The ids it
        // cares about are kept in downloadIdVsVersion and mDownloadIds.
        registerReceiver(receiver, filter);
        // The flag records that the receiver was registered, so it is unregistered only when this
        // is set.
        receiverRegistered = true;

        dbHelper = new AppsUpdateDbHelper(getApplicationContext());
    }

    private void readValues() {
        final Resource resource = null;
    }
}
