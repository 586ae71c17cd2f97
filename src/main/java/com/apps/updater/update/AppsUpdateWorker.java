/*
 * Tracks DownloadManager downloads of update packages and carries each one through status
 * bookkeeping, unzipping and a move to the installing state. A download id maps to a version
 * string in downloadIdVsVersion, and that version maps to an UpdatePojo in updateMap; both maps
 * and the rows kept through AppsUpdateDbHelper are changed together, and a failed download or
 * failed unzip clears all three plus the DownloadManager entry. update queries one id on
 * serviceExecutor and acts on its status, relying on init having set downloadManager and dbHelper.
 * A PackageInstaller session callback checks a finished session against the id saved in default
 * shared preferences and logs the install result.
 */
package com.apps.updater.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.apps.updater.logger.AppsUpdaterLog;
import com.apps.updater.utils.ProjectConstants;
import com.apps.updater.utils.Utility;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class AppsUpdateWorker extends Worker {

    /**
     * Set in init; used to query a download by id and to remove it when the download or its unzip
     * fails.
     */
    private DownloadManager downloadManager;

    /**
     * Handler bound to the main looper, created in init.
     */
    private Handler handler;

    /**
     * Created in init; holds the persisted rows that mirror updateMap, addressed by version or by
     * download id.
     */
    private AppsUpdateDbHelper dbHelper;

    /**
     * DownloadManager id to version string; update ignores any id with no entry here. Concurrent
     * because update reads and removes entries from the executor thread.
     */
    private ConcurrentHashMap<Long, String> downloadIdVsVersion = new ConcurrentHashMap<>();

    /**
     * Version string to the in-memory update record; entries are changed and removed together with
     * the matching database rows.
     */
    private ConcurrentHashMap<String, UpdatePojo> updateMap = new ConcurrentHashMap<>();

    private static String TAG = "AppsUpdateWorker";

    /**
     * Context from the constructor; used for the DownloadManager lookup and the app's external
     * downloads directory.
     */
    private Context mContext;

    public AppsUpdateWorker(Context ApplicationContext, WorkerParameters workerParams) {
        super(ApplicationContext, workerParams);
        mContext = ApplicationContext;
    }

    /**
     * Runs the download query in update and the failure log in the session callback.
     */
    private ExecutorService serviceExecutor;

    /**
     * Static, so one installer reference is shared by all instances; onFinished unregisters the
     * callback only when it is set.
     */
    private static PackageInstaller packageInstaller;

    /**
     * Looks up the DownloadManager system service and creates the handler and the db helper;
     * update needs downloadManager and dbHelper from here before it runs.
     */
    private void init() {
        downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        handler = new Handler(Looper.getMainLooper());
        dbHelper = new AppsUpdateDbHelper(getApplicationContext());
    }

    /**
     * Queues a status check of one download and applies the result to the maps and the database.
     * Ids that fail the guard only produce a log line.
     */
    private void update(long downloadId) {
        // Folds 0 into -1 so one comparison rejects both; for example 0 becomes -1 and goes to the
        // invalid branch, and -1 stays -1 and is rejected the same way.
        long tempDownloadId = (downloadId != 0) ? downloadId : -1;
        if ((tempDownloadId != -1) && (downloadIdVsVersion.get(downloadId) != null)) {
            serviceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Declared outside the try so the finally block can close it on every path,
                    // including exceptions.
                    Cursor c = null;
                    AppsUpdaterLog.e(TAG, "try catch added");
                    try {
                        AppsUpdaterLog.e(TAG, "Download ID  is " + tempDownloadId);
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(tempDownloadId);
                        // The filter yields at most the one row for this id; a null or empty
                        // cursor leaves everything unchanged.
                        c = downloadManager.query(query);
                        if (c != null) {
                            if (c.getCount() > 0) {
                                if (c.moveToFirst()) {
                                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                    int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                                    int columnLocalURI = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                                    int tempStatus = c.getInt(columnIndex);
                                    int tempReason = c.getInt(columnReason);
                                    String downloadedPath = null;
                                    if (c.getString(columnLocalURI) != null) {
                                        downloadedPath = c.getString(columnLocalURI).replace("file://", "");
                                    }
                                    // Read before any removal so the failure branches can still
                                    // clear updateMap and the database by version.
                                    String tempVersion = downloadIdVsVersion.get(tempDownloadId);

                                    // A failed download is removed from DownloadManager, both maps
                                    // and the database.
                                    if (tempStatus == DownloadManager.STATUS_FAILED) {
                                        downloadManager.remove(tempDownloadId);
                                        downloadIdVsVersion.remove(tempDownloadId);
                                        updateMap.remove(tempVersion);
                                        dbHelper.deleteBasedOnVersion(tempVersion);
                                    } else {
                                        AppsUpdaterLog.e(TAG, "Updating status in ram and database");
                                        // Any other status is copied into the record and into the
                                        // row matched by download id; when the version has no
                                        // record in updateMap, nothing is stored.
                                        UpdatePojo temp = updateMap.get(tempVersion);
                                        if (temp != null) {
                                            temp.setReason(tempReason);
                                            temp.setStatus(tempStatus);
                                            temp.setFileDownLoadedPath(downloadedPath);
                                            dbHelper.updateBasedOnDownloadId(tempDownloadId, tempStatus, tempReason, downloadedPath);

                                            // Only a finished download goes on to unzip and
                                            // install preparation.
                                            if (tempStatus == DownloadManager.STATUS_SUCCESSFUL) {

                                                AppsUpdaterLog.e(TAG, "DownLoaded path : " + downloadedPath);

                                                AppsUpdaterLog.e(TAG, "Download Was successful, so i should UNZIP it ");
                                                // Creating unzip directory
                                                String newPath = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                                                        + "/" + temp.getVersion()
                                                        + "/" + "unzipped";
                                                // The target is the external downloads directory
                                                // plus "/<version>/unzipped", e.g. version "2.1"
                                                // gives ".../2.1/unzipped".
                                                Utility.createDirectoryIfNot(newPath);
                                                AppsUpdaterLog.e(TAG, "UNZIP directory Path : " + newPath);
                                                final File newDirectory = new File(newPath);

                                                AppsUpdaterLog.e(TAG, "EXIST : " + newDirectory.exists());

                                                // Unzipping the downloaded file.
                                                boolean result = Utility.extractContents(downloadedPath, newPath);

                                                // On success, the APK path found under the unzip
                                                // directory is saved in the record and in its row.
                                                if (result) {
                                                    AppsUpdaterLog.e(TAG, "UNZIPPING Complete...");
                                                    // Getting the apk path which is unzipped
                                                    String apkFile = Utility.getApkFilePath(new File(newPath));
                                                    AppsUpdaterLog.e(TAG, "Unzipped APK Path : " + apkFile);

                                                    AppsUpdaterLog.e(TAG, "Updating Ram and Database with new UNzipped APK path");
                                                    temp.setUnZippedPath(apkFile);
                                                    dbHelper.updateUnZippedPathBasedOnDownloadId(tempDownloadId, apkFile);

                                                    AppsUpdaterLog.e(TAG, "Starting silent installation regardless of the update type");
                                                    AppsUpdaterLog.e(TAG, "tempVersion : " + tempVersion);
                                                    // The record is looked up again, and skipped if it
                                                    // is no longer in the map; the database row is still
                                                    // set to INSTALLING_STATE by version.
                                                    temp = updateMap.get(tempVersion);
                                                    if (temp != null) {
                                                        temp.setStatus(ProjectConstants.INSTALLING_STATE);
                                                    }
                                                    // Updating the DB with version and the installing state
                                                    dbHelper.update(tempVersion, ProjectConstants.INSTALLING_STATE, tempReason, tempDownloadId);
                                                    AppsUpdaterLog.e(TAG, "Setting state as INSTALLING_STATE");
                                                } else {
                                                    AppsUpdaterLog.e(TAG, "Download was successful but Unzipping Failed");
                                                    AppsUpdaterLog.e(TAG, "i will send notification and Broadcast");
                                                    AppsUpdaterLog.e(TAG, "Removing entry from DOWNLOAD MANGER DATABASE");
                                                    AppsUpdaterLog.e(TAG, "Data reset in RAM and DATABASE");
                                                    // Unzip failure clears the same four places as a
                                                    // failed download; downloadId equals tempDownloadId
                                                    // here because the guard excluded 0.
                                                    downloadManager.remove(downloadId);
                                                    downloadIdVsVersion.remove(downloadId);
                                                    updateMap.remove(tempVersion);
                                                    dbHelper.deleteBasedOnVersion(tempVersion);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception is only logged, so maps and rows keep whatever was written
                        // before it.
                        AppsUpdaterLog.e(TAG, "Exception in receiver" + e);
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            });
        } else {
            AppsUpdaterLog.e(TAG, "Download ID  is invalid");
        }
    }

    /**
     * Only onFinished acts; the other callbacks just log. It unregisters this callback, then
     * compares the finished session with "session_id" from default shared preferences, defaulting
     * to KEY_DEFAULT_SESSION_ID.
     */
    private PackageInstaller.SessionCallback sessionCallback = new PackageInstaller.SessionCallback() {
        @Override
        public void onCreated(int sessionID) {
            Log.e(TAG, "SessionCallback : onCreated called");
        }

        @Override
        public void onBadgingChanged(int sessionID) {
            Log.e(TAG, "SessionCallback : onBadgingChanged called");
        }

        @Override
        public void onActiveChanged(int sessionID, boolean active) {
            Log.e(TAG, "SessionCallback : onActiveChanged called");
        }

        @Override
        public void onProgressChanged(int sessionID, float progress) {
            Log.e(TAG, "SessionCallback : onProgressChanged called");
        }

        @Override
        public void onFinished(int sessionID, boolean success) {
            Log.e(TAG, "Sessioncallback : onFinished : sessionId : " + sessionID + ", installStatus : " + success);
            if ((packageInstaller != null) && (sessionCallback != null)) {
                Log.e(TAG, "Unregistering PackageInstaller session callback...");
                packageInstaller.unregisterSessionCallback(sessionCallback);
            }
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int commitSessionId = sharedPref.getInt("session_id", ProjectConstants.KEY_DEFAULT_SESSION_ID);
            // Sessions other than the saved one are ignored; for the saved one, a failure is
            // logged on serviceExecutor and a success is logged directly.
            if (commitSessionId == sessionID) {
                if (!success) {
                    serviceExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "Installation failed !!!!!!!!!!!!!!");
                        }
                    });
                } else {
                    Log.e(TAG, "Install success......ALl will relaunch automatically");
                }
            }
        }
    };

    @NonNull
    @Override
    public Result doWork() {
        return null;
    }
}
