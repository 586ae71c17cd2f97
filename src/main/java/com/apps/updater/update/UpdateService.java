/*
 * A foreground service asks an update server about one package at a time, fetches the returned zip
 * through DownloadManager, unzips it and installs the apk inside through a PackageInstaller
 * session. update starts the chain, and its download records the job in several maps, in
 * preferences and in the database. The download-complete receiver hands finished ids to a
 * one-thread executor for onDownloadFinished, which unzips and calls install. sessionCallback then
 * reports each result as a local broadcast to the screen and, for packages the launcher asked
 * about by UUID, as a broadcast back to the launcher. This app's own update waits in
 * downloadAppList until the other downloads are done.
 */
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
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.apps.updater.R;
import com.apps.updater.logger.AppsUpdaterLog;
import com.apps.updater.server.model.BaseResponse;
import com.apps.updater.server.retrofit.RetrofitClientInstance;
import com.apps.updater.server.retrofit.RetrofitDataService;
import com.apps.updater.utils.BackGroundTaskPerformer;
import com.apps.updater.utils.ProjectConstants;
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

    /**
     * Channel of the low-importance notification that keeps the service in the foreground.
     */
    private static final String NOTIFICATION_CHANNEL_ID ="launcherUpdateServiceChannelId";
    /**
     * Id passed to startForeground; the same id always refers to the one service notification.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Chunk size for copying the apk into the install session: a 5 MB apk goes through in 5120
     * reads and writes.
     */
    private static final int BUFFER_SIZE = 1024;
    private AppsUpdateDbHelper dbHelper;
    private String newUpdateVersionString;
    /**
     * Download id to version, filled by download; the download receiver handles only ids found
     * here. Entries leave only through removeDownload, after a failed download or unzip.
     */
    private ConcurrentHashMap<Long,String> downloadIdVsVersion = new ConcurrentHashMap<>();
    /**
     * The poller running for each download; a ProgressUpdater removes its own entry once its
     * download has ended.
     */
    private ConcurrentHashMap<Long,ProgressUpdater> downloadIdVsProgressUpdater = new ConcurrentHashMap<>();
    /**
     * Keyed by version alone, so a second download with the same version string replaces the first
     * entry.
     */
    private ConcurrentHashMap<String,UpdatePojo> updateMap = new ConcurrentHashMap<>();
    /**
     * Install session id mapped to package name, taken out in onFinished to find which package a
     * finished session belongs to.
     */
    private ConcurrentHashMap<Integer, String> packageNameMap = new ConcurrentHashMap<>();
    private String registrationFailedStr;
    private String noInternetStr;
    /**
     * Guards against registering the connectivity receiver twice or unregistering it when it is
     * not registered; unregisterReceiver throws in that case.
     */
    private boolean netWorkConnectivityChangeReceiverRegistered;
    /**
     * Stays null when getPackageManager returns null in onCreate.
     */
    private PackageInstaller packageInstaller;
    private static final int KEY_DEFAULT_SESSION_ID = -1;
    /**
     * Preference key under which install writes the id of the last session it created.
     */
    private static final String KEY_PACKAGE_INSTALLER_SESSION_ID = "session_id";
    /**
     * Name of the single entry that install writes into each session.
     */
    private static final String SESSION_APK_NAME = "session_apk_name";

    /**
     * Filled in onCreate and sent with every server call, so calls made before onCreate would
     * carry the empty string.
     */
    String serialNumber = "";
    /**
     * Packages downloaded or waiting to be downloaded; the session callback takes each one out
     * when its install finishes and holds this app's own pending update until it is the only entry
     * left.
     */
    ArrayList<CheckUpdatePojo.Application> downloadAppList = new ArrayList<>();
    /**
     * Callback which will receive session's events
     */
    private PackageInstaller.SessionCallback sessionCallback = new PackageInstaller.SessionCallback() {
        // The first four callbacks only log; nothing in the service depends on them.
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
            AppsUpdaterLog.e(TAG, "SessionCallback : onFinished : sessionId : " + sessionId + ", installStatus : " + installStatus);
            // Only the sessions this service created are handled, whatever the order they finish
            // in; callbacks for any other install session on the device fall through without
            // sending broadcasts. The callback stays registered until the service is destroyed.
            String packName = packageNameMap.remove(sessionId);
            if (packName != null) {
                // A failure is handled on serviceExecutor because it reads preferences before
                // broadcasting.
                if (!installStatus) {
                    serviceExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            AppsUpdaterLog.e(TAG,"Installation failed !!!!!!!!!!!!!!");
                            // The saved package-to-UUID map is reloaded here; only a package that
                            // has a UUID in it, meaning the launcher asked for it, gets a failure
                            // broadcast.
                            mPackageNameUUIDMap = UpdatePref.getInstance(getApplicationContext()).getPackageNameUUIDMap("ifu_list");
                            if (mPackageNameUUIDMap.containsKey(packName)) {
                                Utility.sendBroadcastReceived(getApplicationContext(), "Failed", "Installation failed", null, false, mPackageNameUUIDMap.get(packName), packName);
                            }
                        }
                    });
                } else {
                    // Success status for the launcher package is broadcast after a delay
                    if (packName.equals("com.tataelxsi.icx")){
                        // Delays run on the main looper. Timeline: at 3 s the install status goes
                        // out, and at 6 s the upgrade status with the UUID follows if the package
                        // still has one.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppsUpdaterLog.e(TAG,"Install success......App will relaunch automatically");
                                Utility.sendBroadcastReceivedInstallStatus(getApplicationContext(), "Success", Utility.getApplicationVersion(getApplicationContext(), packName), false, packName);

                                // This reads mPackageNameUUIDMap as it was last loaded; it is not
                                // reloaded from preferences here.
                                if (mPackageNameUUIDMap.containsKey(packName)) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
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

                // The screen gets this for each finished session of this service, successful or
                // not; Version is added only when the package is found in downloadAppList.
                Intent intent = new Intent("afterInstallReciver");
                intent.putExtra("packageName", packName);
                intent.putExtra("Status", installStatus);
                intent.putExtra("mAction", "0");
                // Example: list [A, com.apps.updater] and A finishes. At i=0, A matches and is
                // removed, and i resets to -1, so the scan starts again at 0. The one entry left
                // is the updater, so it is downloaded and the list is cleared, which ends the
                // loop.
                for (int i = 0; i < downloadAppList.size(); i++) {
                    if (packName.equals(downloadAppList.get(i).getPack())) {
                        intent.putExtra("Version", downloadAppList.get(i).getVersion());
                        // The installed package leaves the list; the loop looks at the rest again
                        downloadAppList.remove(i);
                        i = -1;
                        continue;
                    }
                    //Return check update Callback with next package to be downloaded :
                    if (downloadAppList.size() == 1 && downloadAppList.get(i).getPack().equals("com.apps.updater")) {
                        download(downloadAppList.get(i).getLocation(),downloadAppList.get(i).getPack(),downloadAppList.get(i).getVersion());
                        downloadAppList.clear();
                    }
                }
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            }
        }


    };

    /**
     * Package to download id for downloads in progress, saved to preferences on each change. A
     * non-empty map makes this app's own update wait in update.
     */
    private ConcurrentHashMap<String, Long> mDownloadIds = new ConcurrentHashMap<>();
    /**
     * Package to version for the same downloads, saved alongside mDownloadIds.
     */
    private ConcurrentHashMap<String, String> mDownloadVersion = new ConcurrentHashMap<String, String>();
    /**
     * Package to the UUID the launcher sent with its request. Several paths replace this field
     * with a fresh copy loaded from preferences.
     */
    private ConcurrentHashMap<String, String> mPackageNameUUIDMap = new ConcurrentHashMap<>();

    public UpdateService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppsUpdaterLog.e(TAG, "onCreate called for InAppUpdateService");
        startServiceInForeground();
        readValues();

        PackageManager packageManager = getPackageManager();
        if (packageManager != null) {
            packageInstaller = packageManager.getPackageInstaller();
        }
        GsonBuilder builder = new GsonBuilder();
        gsonObject = builder.create();
        AppsUpdaterLog.e(TAG, "onCreate : I have to schedule periodic check task here...");
        // A single thread runs database writes and finished-download handling in the order they
        // were submitted, so a download's insert always comes before its later updates.
        serviceExecutor = Executors.newFixedThreadPool(1);
        // Main-thread handler for progress polling, for the installer callbacks and for posting
        // changes to downloadAppList.
        handler = new Handler(Looper.getMainLooper());
        serialNumber = Utility.fetchCDSN(getApplicationContext());
        //create an instance of download manager to use for its services
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // ACTION_DOWNLOAD_COMPLETE arrives for every DownloadManager download on the device, not
        // only this service's; the receiver filters by id.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(receiver, filter);
        receiverRegistered = true;

        dbHelper = new AppsUpdateDbHelper(getApplicationContext());
    }

    private void readValues() {
        final Resources resource = null;
    }

    /**
     * Binder handed to the screen and the periodic worker, which run in this process.
     */
    public class MyBinder extends Binder {
        public UpdateService getService() {
            return UpdateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * ProgressUpdater checks listener for null before each call, so clearing it is enough to stop
     * progress callbacks.
     */
    public void removeListener() {
        listener = null;
    }

    private void startServiceInForeground() {
        // Creating a channel that already exists does not change it, so repeated onCreate calls
        // are harmless.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_notification_text))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * core_type 3: an upgrade request from the launcher for one package, answered under its UUID.
     * core_type 1 (after this app was replaced) needs nothing beyond onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Example: core_type RMA_REQUEST with a package and a UUID. The UUID is saved before
        // update runs so the failure and success paths can find it, and the check is sent as a
        // manual one. START_NOT_STICKY keeps the system from restarting the service with a null
        // intent after it is killed.
        if (intent != null && intent.getIntExtra(ProjectConstants.CORE_TYPE, -1) == ProjectConstants.RMA_REQUEST) {
            String packageName = intent.getStringExtra(ProjectConstants.PACKAGE_NAME);
            mPackageNameUUIDMap = UpdatePref.getInstance(getApplicationContext()).getPackageNameUUIDMap(ProjectConstants.IFU_LIST);
            mPackageNameUUIDMap.put(packageName, intent.getStringExtra(ProjectConstants.UUID));
            UpdatePref.getInstance(getApplicationContext()).savePackageNameUUIDMap(ProjectConstants.IFU_LIST, mPackageNameUUIDMap);
            update(packageName, Utility.getApplicationVersion(getApplicationContext(), packageName), 1);
        }
        return START_NOT_STICKY;
    }

    /**
     * Asks the server for an update of one package and downloads it. type is sent as
     * manualCheckUpdate: 1 when asked for, 0 from the periodic check.
     */
    public void update(String packageName, String currentVersion, int type) {
        // A new service proxy is made on each call; the result comes back asynchronously through
        // the callback.
        RetrofitDataService data = RetrofitClientInstance.getInstance().getRetrofitServerInstance().create(RetrofitDataService.class);
        Call<CheckUpdatePojo> call = data.checkAppsUpdate(Build.MANUFACTURER, Build.MODEL, serialNumber, Build.VERSION.INCREMENTAL,
                ProjectConstants.category, currentVersion, packageName, String.valueOf(type));
        call.enqueue(new Callback<CheckUpdatePojo>() {
            @Override
            public void onResponse(Call<CheckUpdatePojo> call, Response<CheckUpdatePojo> response) {
                CheckUpdatePojo checkUpdatePojo = response.body();
                AppsUpdaterLog.e(TAG, "CheckAppUpdate Response received -- " + checkUpdatePojo);
                // Example: a body with no application and the code NO_UPDATES_AVAILABLE leads to
                // FAILED_REASON_NO_UPDATE_AVAILABLE. A null body is reported as a null response.
                if (checkUpdatePojo == null || checkUpdatePojo.getApplication() == null) {
                    sendFailedStatus(packageName, failedReason(checkUpdatePojo));
                    return;
                }
                CheckUpdatePojo.Application application = checkUpdatePojo.getApplication();
                // This app's own update waits while other downloads are under way: installing it
                // replaces this process.
                boolean waits = ProjectConstants.APPUPDATE_PACKAGE.equals(application.getPack()) && !mDownloadIds.isEmpty();
                // Three cases: any other package is listed and downloaded, this app while
                // downloads are running is listed only, and this app with nothing running is
                // downloaded without being listed.
                if (waits || !ProjectConstants.APPUPDATE_PACKAGE.equals(application.getPack())) {
                    downloadAppList.add(application);
                }
                if (!waits) {
                    download(application.getLocation(), application.getPack(), application.getVersion());
                }
            }

            @Override
            public void onFailure(Call<CheckUpdatePojo> call, Throwable t) {
                // A transport failure is reported with the same reason as a null response.
                AppsUpdaterLog.e(TAG, "CheckAppUpdate failed.." + t.getMessage());
                sendFailedStatus(packageName, ProjectConstants.FAILED_REASON_RESPONSE_NULL);
            }
        });
    }

    private static String failedReason(CheckUpdatePojo checkUpdatePojo) {
        // Response codes not named below fall to the catch-all reason.
        if (checkUpdatePojo == null) {
            return ProjectConstants.FAILED_REASON_RESPONSE_NULL;
        }
        switch (checkUpdatePojo.getResponseCode()) {
            case ProjectConstants.NO_UPDATES_AVAILABLE:
                return ProjectConstants.FAILED_REASON_NO_UPDATE_AVAILABLE;
            case ProjectConstants.INTERNAL_SERVER_ERROR_CODE:
                return ProjectConstants.FAILED_REASON_INTERNAL_SERVER_ERROR;
            case ProjectConstants.METHOD_NOT_ALLOWED_ERROR_CODE:
                return ProjectConstants.FAILED_REASON_METHOD_NOT_ALLOWED;
            case ProjectConstants.DEVICE_NOT_SCHEDULED_ERROR_CODE:
                return ProjectConstants.FAILED_REASON_DEVICE_NOT_SCHEDULED;
            case ProjectConstants.DEVICE_BLACKLISTED_ERROR_CODE:
                return ProjectConstants.FAILED_REASON_DEVICE_BLACKLISTED;
            case ProjectConstants.PARAMETER_MISSING_ERROR_CODE:
                return ProjectConstants.FAILED_REASON_PARAMETER_MISSING;
            case ProjectConstants.INVALID_STB_OR_AUTHENTICATION_FAILED_CODE:
                return ProjectConstants.FAILED_REASON_INVALID_STB;
            case ProjectConstants.INVALID_DATA_SENT_CODE:
                return ProjectConstants.FAILED_REASON_INVALID_DATA;
            default:
                return ProjectConstants.FAILED_REASON_SOME_OTHER_REASON;
        }
    }

    /**
     * Tells the launcher that its upgrade request for this package failed, when it asked for one,
     * and the screen, which puts the package's card back as after a refused install.
     */
    private void sendFailedStatus(String packageName, String reason) {
        // The screen is always told; the launcher is told only when the package has a saved UUID.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("afterInstallReciver")
                .putExtra("packageName", packageName).putExtra("Status", false));
        mPackageNameUUIDMap = UpdatePref.getInstance(getApplicationContext()).getPackageNameUUIDMap(ProjectConstants.IFU_LIST);
        if (mPackageNameUUIDMap.containsKey(packageName)) {
            Utility.sendBroadcastReceived(getApplicationContext(), ProjectConstants.FAILED, reason, null, false,
                    mPackageNameUUIDMap.get(packageName), packageName);
        }
    }

    private void download(String location, String packageName, String version) {
        // The file lands under the app's external Downloads directory as version/package.zip, for
        // example 2.1/a.b.zip for version 2.1 of package a.b.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(location))
                .setTitle(packageName)
                .setDestinationInExternalFilesDir(getApplicationContext(), Environment.DIRECTORY_DOWNLOADS,
                        version + "/" + packageName + ".zip");
        long downloadId = downloadManager.enqueue(request);
        AppsUpdaterLog.e(TAG, "Downloading " + packageName + " " + version + ", download id " + downloadId);
        // The id and version are saved to preferences straight after enqueueing, so the record of
        // the download outlives the process.
        mDownloadIds.put(packageName, downloadId);
        UpdatePref.getInstance(getApplicationContext()).saveDownloadIds(ProjectConstants.DOWNLOAD_IDS, mDownloadIds);
        mDownloadVersion.put(packageName, version);
        UpdatePref.getInstance(getApplicationContext()).saveDownloadVersion(ProjectConstants.DOWNLOAD_VERSION, mDownloadVersion);
        downloadIdVsVersion.put(downloadId, version);
        UpdatePojo updatePojo = new UpdatePojo(version, packageName, UpdatePojo.OPTIONAL, null, downloadId, location,
                null, DownloadManager.STATUS_PENDING, UpdatePojo.INVALID);
        updateMap.put(version, updatePojo);
        // Queued on the single executor, this insert runs before onDownloadFinished updates the
        // same row, because that is submitted later on the same thread.
        serviceExecutor.execute(() -> dbHelper.addVersionDetailsToDB(updatePojo));
        ProgressUpdater progressUpdater = new ProgressUpdater(downloadId);
        downloadIdVsProgressUpdater.put(downloadId, progressUpdater);
        // Polling starts right away on the main thread and then repeats on its own.
        handler.post(progressUpdater);
    }

    /**
     * Follows one download: hands its bytes to the listener every DOWNLOAD_PROGRESS_INTERVAL
     * until the download ends.
     */
    private class ProgressUpdater implements Runnable {
        private final long downloadId;

        ProgressUpdater(long downloadId) {
            this.downloadId = downloadId;
        }

        @Override
        public void run() {
            boolean running = false;
            try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    running = status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED;
                    if (listener != null) {
                        listener.progressUpdate(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                                cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
                    }
                }
            }
            if (running) {
                handler.postDelayed(this, ProjectConstants.DOWNLOAD_PROGRESS_INTERVAL);
            } else {
                downloadIdVsProgressUpdater.remove(downloadId);
            }
        }
    }

    private boolean receiverRegistered;
    /**
     * Takes every finished DownloadManager download; only the ids of this service's downloads are
     * handled, on serviceExecutor.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default of -1 never matches an id in the map, so broadcasts without an id are
            // ignored.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadIdVsVersion.containsKey(downloadId)) {
                serviceExecutor.execute(() -> onDownloadFinished(downloadId));
            }
        }
    };

    private void onDownloadFinished(long downloadId) {
        // Runs on serviceExecutor; it reads the row again because the broadcast carries only the
        // id.
        try (Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (c == null || !c.moveToFirst()) {
                return;
            }
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
            String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadedPath = localUri != null ? localUri.replace("file://", "") : null;
            String version = downloadIdVsVersion.get(downloadId);
            // The package is found by looking up which entry of mDownloadIds holds this id.
            String packageName = Utility.getKeysByValue(mDownloadIds, downloadId);
            // A state that is not final leaves every map untouched so a later broadcast can finish
            // the job.
            if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) {
                return;
            }
            // The download is over: the package is no longer downloading
            mDownloadIds.remove(packageName);
            UpdatePref.getInstance(getApplicationContext()).saveDownloadIds(ProjectConstants.DOWNLOAD_IDS, mDownloadIds);
            mDownloadVersion.remove(packageName);
            UpdatePref.getInstance(getApplicationContext()).saveDownloadVersion(ProjectConstants.DOWNLOAD_VERSION, mDownloadVersion);
            // A failed download also deletes its DownloadManager entry and database row before the
            // failure is reported.
            if (status == DownloadManager.STATUS_FAILED) {
                AppsUpdaterLog.e(TAG, "Download failed for " + packageName + ", reason " + reason);
                removeDownload(downloadId, version, packageName);
                sendFailedStatus(packageName, ProjectConstants.FAILED_REASON_DOWNLOAD_FAILED);
                return;
            }
            UpdatePojo temp = updateMap.get(version);
            temp.setReason(reason);
            temp.setStatus(status);
            temp.setFileDownLoadedPath(downloadedPath);
            dbHelper.updateBasedOnDownloadId(downloadId, status, reason, downloadedPath);
            // Unzips into version/unzipped next to the zip, for example Download/2.1/unzipped.
            String newPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                    + "/" + version + "/" + "unzipped";
            Utility.createDirectoryIfNot(newPath);
            // Both a failed extraction and an archive with no apk give null and take the
            // unzip-failure path.
            String apkFile = Utility.extractContents(downloadedPath, newPath) ? Utility.getApkFilePath(new File(newPath)) : null;
            if (apkFile == null) {
                AppsUpdaterLog.e(TAG, "Download was successful but Unzipping Failed");
                removeDownload(downloadId, version, packageName);
                sendFailedStatus(packageName, ProjectConstants.FAILED_REASON_UNZIPPING_FAILED);
                return;
            }
            temp.setUnZippedPath(apkFile);
            dbHelper.updateUnZippedPathBasedOnDownloadId(downloadId, apkFile);
            // The installing state is recorded in memory and in the database before the session
            // starts.
            temp.setStatus(ProjectConstants.INSTALLING_STATE);
            dbHelper.update(version, ProjectConstants.INSTALLING_STATE, reason, downloadId);
            install(packageName, apkFile);
        } catch (Exception e) {
            AppsUpdaterLog.e(TAG, "Exception in receiver" + e);
        }
    }

    /**
     * The list edit is posted to the main thread, while the rest runs on the caller's thread.
     * DownloadManager.remove also deletes the downloaded file.
     */
    private void removeDownload(long downloadId, String version, String packageName) {
        // downloadAppList is only touched on the main thread
        handler.post(() -> downloadAppList.removeIf(application -> application.getPack().equals(packageName)));
        downloadManager.remove(downloadId);
        downloadIdVsVersion.remove(downloadId);
        updateMap.remove(version);
        dbHelper.deleteBasedOnVersion(version);
    }

    /**
     * Installs the apk in a PackageInstaller session; sessionCallback hears the result.
     */
    private void install(String packageName, String apkFile) {
        // Runs on serviceExecutor, called from onDownloadFinished.
        try {
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(packageName);
            int sessionId = packageInstaller.createSession(params);
            // commit writes the session id synchronously, so the preference holds it before the
            // session is written.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putInt(KEY_PACKAGE_INSTALLER_SESSION_ID, sessionId).commit();
            // The session is mapped to its package before commit so that onFinished can look it
            // up.
            packageNameMap.put(sessionId, packageName);
            // Registered once, however many sessions are under way
            packageInstaller.unregisterSessionCallback(sessionCallback);
            // Passing handler delivers every session callback on the main thread, where
            // downloadAppList is changed.
            packageInstaller.registerSessionCallback(sessionCallback, handler);
            try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(apkFile);
                     OutputStream out = session.openWrite(SESSION_APK_NAME, 0, new File(apkFile).length())) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    // fsync makes sure the written bytes are persisted before the session is
                    // committed.
                    session.fsync(out);
                }
                // Using sessionId as the request code gives each session its own PendingIntent
                // instead of reusing an earlier one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), sessionId,
                        new Intent(ProjectConstants.ACTION_APP_INSTALLED), PendingIntent.FLAG_IMMUTABLE);
                session.commit(pendingIntent.getIntentSender());
            }
        } catch (IOException e) {
            AppsUpdaterLog.e(TAG, "Install of " + packageName + " failed: " + e.getMessage());
            sendFailedStatus(packageName, ProjectConstants.FAILED_REASON_INSTALLATION_FAILED);
        }
    }

    /**
     * Reports an install result (state) of a package to the server.
     */
    public void updateToServer(String packageName, String version, String state) {
        // The outcome is only logged; neither success nor failure changes any state.
        RetrofitDataService data = RetrofitClientInstance.getInstance().getRetrofitServerInstance().create(RetrofitDataService.class);
        data.updateStatusToServer(Build.MANUFACTURER, Build.MODEL, serialNumber, ProjectConstants.category, packageName, version, state)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        AppsUpdaterLog.e(TAG, "fwupdateconfirmation response -- " + response.body());
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        AppsUpdaterLog.e(TAG, "fwupdateconfirmation failed.." + t.getMessage());
                    }
                });
    }

    /**
     * Schedules the periodic check every repeatInterval ms; a new interval replaces the old one.
     */
    public void periodicWorkManagerCall(long repeatInterval) {
        // A repeated call keeps the same unique work name and, with UPDATE, changes the existing
        // schedule instead of adding a second one. WorkManager raises intervals below 15 minutes
        // to 15 minutes, so 60000 ms runs every 15 minutes.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(PeriodicUpdateWorker.class, repeatInterval, TimeUnit.MILLISECONDS).build();
        WorkManager.getInstance(getApplicationContext())
                .enqueueUniquePeriodicWork(PeriodicUpdateWorker.class.getSimpleName(), ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    /**
     * Registers the box with the server and stores the outcome. The arguments are not used.
     */
    public void doRegistration(String first, String second, int type) {
        // Only the success flag passed to the callback is kept, in preferences.
        Utility.registerWithServer(getApplicationContext(),
                flag -> UpdatePref.getInstance(getApplicationContext()).saveRegistrationSuccessStatus(flag));
    }

    /**
     * When the network comes back, the periodic check runs once.
     */
    private final BroadcastReceiver netWorkConnectivityChangeReceiver = new BroadcastReceiver() {
        // The receiver unregisters itself on the first connected state and queues one check, so a
        // later outage needs another register call.
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                registerOrUnregisterNetworkConnectivityChangeReceiver(false);
                WorkManager.getInstance(getApplicationContext()).enqueue(OneTimeWorkRequest.from(PeriodicUpdateWorker.class));
            }
        }
    };

    public void registerOrUnregisterNetworkConnectivityChangeReceiver(boolean register) {
        // Both branches check the flag, so repeated register or unregister calls do nothing.
        if (register && !netWorkConnectivityChangeReceiverRegistered) {
            registerReceiver(netWorkConnectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            netWorkConnectivityChangeReceiverRegistered = true;
        } else if (!register && netWorkConnectivityChangeReceiverRegistered) {
            unregisterReceiver(netWorkConnectivityChangeReceiver);
            netWorkConnectivityChangeReceiverRegistered = false;
        }
    }

    @Override
    public void onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(receiver);
            receiverRegistered = false;
        }
        registerOrUnregisterNetworkConnectivityChangeReceiver(false);
        packageInstaller.unregisterSessionCallback(sessionCallback);
        super.onDestroy();
    }
}
