/*
 * Holds static helpers for an app updater. The file helpers prepare or empty a working directory,
 * unzip an archive into it, find an .apk inside the result and delete a file by path. Other
 * helpers read the device CDSN from a content provider and look up installed package versions.
 * Status is reported by two broadcasts, one of which also updates a stored package-to-UUID map,
 * and two Retrofit calls run asynchronously. Each helper takes its inputs as arguments, and no
 * helper calls another except extractContents and the directory helpers.
 */
package com.apps.updater.utils;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.apps.updater.logger.AppsUpdaterLog;
import com.apps.updater.server.model.BaseResponse;
import com.apps.updater.server.retrofit.RetrofitClientInstance;
import com.apps.updater.server.retrofit.RetrofitDataService;
import com.apps.updater.update.RegistrationResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Has no instance state: every member is static, and the only mutable fields are TAG and
 * regSuccess.
 */
public class Utility {
    private static final int BACKUP_JOB_ID = 1002;
    /**
     * Size of the chunk copied per read while inflating each zip entry; a fresh buffer of this
     * size is made for every file entry.
     */
    private static final int BUFFER_SIZE = 1024;
    /**
     * Name of the column that fetchCDSN reads from the first row returned by URI_CDSN.
     */
    private static final String COLUMN_TYPE_VALUE = "_value";
    private static String TAG = "Utility";
    /**
     * Content provider URI queried by fetchCDSN; public, so other code can reach the same URI.
     */
    public static final Uri URI_CDSN = Uri.parse("content://com.dt.tv.provider/customer/cdsn");
    static boolean regSuccess = false;

    /**
     * Callback for registerWithServer, given true only when the server body carries the success
     * response code and false on every other outcome.
     */
    public interface RegisterStatus {
        void onResponse(boolean flag);
    }

    /**
     * The result covers two cases: a missing directory is made with mkdir, which creates one level
     * and returns false if the parent is absent; an existing path is emptied by deleteDirectory
     * and true is returned, so the directory itself is kept.
     */
    public static boolean createDirectoryIfNot(String internalDirectoryPath) {
        File destinationDirectory = new File(internalDirectoryPath);
        AppsUpdaterLog.e(TAG, "Dir Exists : " + destinationDirectory.exists());
        if (!destinationDirectory.exists()) {
            return destinationDirectory.mkdir();
        }
        // Existing contents are removed rather than reused, so each call leaves an empty directory
        // for the next extraction.
        deleteDirectory(destinationDirectory);
        return true;
    }

    /**
     * Recursively deletes everything under dirPath but leaves dirPath itself in place.
     */
    public static void deleteDirectory(File dirPath) {
        // Children are recursed into before being deleted, because File.delete on a directory only
        // succeeds once it is empty; the delete results are not checked.
        for (File child : dirPath.listFiles()) {
            if (child.isDirectory()) {
                deleteDirectory(child);
            }
            child.delete();
        }
    }

    /**
     * Unzips the archive at zipPath into internalFilesDir. It returns true only when every entry
     * was read without an exception. Entries whose resolved path falls outside the destination are
     * skipped silently.
     */
    public static boolean extractContents(String zipPath, String internalFilesDir) {
        FileInputStream fin = null;
        ZipInputStream zin = null;
        FileOutputStream fout = null;
        BufferedOutputStream bufout = null;
        ZipEntry ze = null;
        try {
            fin = new FileInputStream(zipPath);
            zin = new ZipInputStream(fin);
            // The destination is resolved once to its canonical form, so each entry's resolved
            // path is compared against a path free of "..", "." and symbolic links.
            String destinationCanonicalPath = new File(internalFilesDir).getCanonicalPath();
            while (true) {
                ze = zin.getNextEntry();
                if (ze != null) {
                    // Example of the check below with destination /data/x: entry "a/b.txt"
                    // resolves to /data/x/a/b.txt and passes; "../evil.txt" resolves to
                    // /data/evil.txt and is skipped; the appended separator also stops a sibling
                    // such as /data/xy/f from matching.
                    AppsUpdaterLog.e(TAG, "extractContents :  name - " + ze.getName());
                    // Entries whose names resolve outside the destination directory are skipped
                    if (!new File(internalFilesDir, ze.getName()).getCanonicalPath()
                            .startsWith(destinationCanonicalPath + File.separator)) {
                        AppsUpdaterLog.e(TAG, "extractContents : skipping entry outside destination - " + ze.getName());
                        continue;
                    }
                    // If a file entry arrives before its parent directory, opening its
                    // FileOutputStream throws, the catch below runs and the method returns false.
                    if (ze.isDirectory()) {
                        // Directories are made one level at a time, so this relies on the
                        // archive listing each directory before its contents.
                        createDirectoryIfNot(internalFilesDir + "/" + ze.getName());
                    } else {
                        // The entry name already carries its directory, so it is joined with the
                        // destination itself: the same path the canonical-path check above tested.
                        fout = new FileOutputStream(internalFilesDir + "/" + ze.getName());
                        bufout = new BufferedOutputStream(fout);
                        byte[] buffer = new byte[BUFFER_SIZE];
                        // Copies until read returns -1, which ZipInputStream reports at the end of
                        // the current entry, not the end of the archive.
                        while (true) {
                            int byte_read = zin.read(buffer);
                            if (byte_read == -1) {
                                break;
                            }
                            bufout.write(buffer, 0, byte_read);
                        }
                        // The buffered stream is flushed before closeEntry and the closes, so
                        // every byte read for this entry reaches the file before the next entry
                        // starts.
                        bufout.flush();
                        zin.closeEntry();
                        bufout.close();
                        fout.close();
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception aborts the whole extraction, leaving files already written in place,
            // and closes the streams before returning false.
            AppsUpdaterLog.e(TAG, "Exception in decompression : " + e.getMessage());
            if (bufout != null) {
                try {
                    bufout.close();
                } catch (Exception closeException) {
                    AppsUpdaterLog.e(TAG, "Exception in closing bufout stream");
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException closeException) {
                    AppsUpdaterLog.e(TAG, "Exception in closing fout stream");
                }
            }
            if (zin != null) {
                try {
                    zin.close();
                } catch (Exception closeException) {
                    AppsUpdaterLog.e(TAG, "Exception in closing zin stream");
                }
            }
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception closeException) {
                    AppsUpdaterLog.e(TAG, "Exception in closing fin stream");
                }
            }
            return false;
        } catch (Throwable th) {
            // Non-Exception throwables take this path: the same streams are closed, then the
            // throwable is rethrown.
            if (bufout != null) {
                try {
                    bufout.close();
                } catch (Exception closeException) {
                    AppsUpdaterLog.e(TAG, "Exception in closing bufout stream");
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException closeException) {
                    AppsUpdaterLog.e(TAG, "Exception in closing fout stream");
                }
            }
            if (zin != null) {
                try {
                    zin.close();
                } catch (Exception closeException) {
                    AppsUpdaterLog.e(TAG, "Exception in closing zin stream");
                }
            }
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception closeException) {
                    AppsUpdaterLog.e(TAG, "Exception in closing fin stream");
                }
            }
            throw th;
        }
        // On normal completion bufout and fout refer to the last file entry, which is already
        // closed, so these closes only repeat that; they stay null when no file entry was written.
        if (bufout != null) {
            try {
                bufout.close();
            } catch (Exception closeException) {
                AppsUpdaterLog.e(TAG, "Exception in closing bufout stream");
            }
        }
        if (fout != null) {
            try {
                fout.close();
            } catch (IOException closeException) {
                AppsUpdaterLog.e(TAG, "Exception in closing fout stream");
            }
        }
        // zin and fin are not null-checked because reaching this point means both constructors
        // succeeded.
        try {
            zin.close();
        } catch (Exception closeException) {
            AppsUpdaterLog.e(TAG, "Exception in closing zin stream");
        }
        try {
            fin.close();
        } catch (Exception closeException) {
            AppsUpdaterLog.e(TAG, "Exception in closing fin stream");
        }
        return true;
    }

    /**
     * Returns the absolute path of the first file ending in ".apk", searching subdirectories
     * recursively, or null when srcDirectory is null, cannot be listed or holds no match.
     */
    public static String getApkFilePath(File srcDirectory) {
        if (srcDirectory == null) {
            return null;
        }
        File[] main = srcDirectory.listFiles();
        if (main == null) {
            return null;
        }
        // This is depth-first: a subdirectory without an apk is passed over for the entries after
        // it. Which apk is found when there are several depends on the order listFiles returns
        // entries, which is unspecified.
        for (File tempFile : main) {
            if (tempFile.isDirectory()) {
                String apkFile = getApkFilePath(tempFile);
                if (apkFile != null) {
                    return apkFile;
                }
                continue;
            }
            AppsUpdaterLog.e(TAG, "File : " + tempFile.getName() + " is not a directory");
            // The suffix match is case-sensitive, so "app.apk" is found but "APP.APK" is not.
            if (tempFile.getName().endsWith(".apk")) {
                AppsUpdaterLog.e(TAG, "Yahoooo.... i got apk ");
                return tempFile.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Deletes the single file at the given path, not every .apk under it; a non-empty directory
     * path makes File.delete fail, and the log shows false.
     */
    public static void deleteAPKFiles(String srcDirectory) {
        AppsUpdaterLog.e(TAG, "APk file present in  : " + srcDirectory + " will be deleted.");
        if (srcDirectory == null) {
            AppsUpdaterLog.e(TAG, " deleteAPKFiles function : path  is  null ");
            return;
        }
        File file = new File(srcDirectory);
        if (file.exists()) {
            AppsUpdaterLog.e(TAG, "File deleted : " + file.delete());
        }
    }

    /**
     * Reverse lookup by linear scan: returns the key of the first entry, in the map's iteration
     * order, whose value equals value; Objects.equals lets a null value match a null entry, and
     * null is returned when nothing matches.
     */
    public static String getKeysByValue(Map<String, Long> map, Long value) {
        for (Map.Entry<String, Long> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Same reverse lookup as getKeysByValue, for String values.
     */
    public static String getKeysByVersion(Map<String, String> map, String value) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Returns the value from the provider's first row, or null when the resolver or cursor is null
     * or reading fails.
     */
    public static String fetchCDSN(Context context) {
        String cdsn = null;
        Log.e(TAG, "fetching CDSN...");
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver != null) {
                cursor = contentResolver.query(URI_CDSN, null, null, null, null);
                if (cursor != null) {
                    // The result of moveToFirst is not checked; if the row or the column is
                    // missing, the read below throws and the catch returns cdsn, still null.
                    cursor.moveToFirst();
                    cdsn = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE_VALUE));
                    Log.e(TAG, "cdsn from cursor : " + cdsn);
                } else {
                    Log.e(TAG, "fetchCDSN: cursor is null");
                }
            } else {
                Log.e(TAG, "Content resolver is null");
            }
            // The cursor is closed on every exit path, this one, the Exception catch and the
            // Throwable catch, before the value is returned or the throwable rethrown.
            if (cursor == null) {
                return cdsn;
            }
            cursor.close();
            return cdsn;
        } catch (Exception exc) {
            Log.e(TAG, "Exception while fetching CDSN !!!");
            if (cursor != null) {
                cursor.close();
            }
            return cdsn;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    /**
     * Returns the versionName of an installed package, or null when the package is not found;
     * versionName may itself be null.
     */
    public static String getApplicationVersion(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        String version = null;
        try {
            version = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Only whether the lookup throws NameNotFoundException decides the result.
     */
    public static boolean appInstalledOrNot(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Sends the upgrade-status broadcast, and for a terminal status also drops packgeName from the
     * stored UUID map.
     */
    public static void sendBroadcastReceived(Context context, String status, String reason, String appVersion, boolean isCalledbyReceiver, String sourceId, String packgeName) {
        Intent intent = new Intent("push_notification_local_action");
        // setAction replaces the action given to the constructor, so the intent goes out with this
        // action only.
        intent.setAction("com.tataelxsi.icx.upgradeStatus");
        intent.putExtra("Status", status);
        intent.putExtra("Reason", reason);
        intent.putExtra("Type", "Application");
        intent.putExtra("Version", appVersion);
        intent.putExtra("PackageName", packgeName);
        intent.putExtra("is_called_by_notification", isCalledbyReceiver);
        intent.putExtra("UUID", sourceId);
        // Only the exact, case-sensitive strings "Failed" and "Success" count as terminal; a null
        // status throws here before anything is sent.
        if (status.equals("Failed") || status.equals("Success")) {
            // Read-modify-write: the map is loaded, the entry removed, then saved back under the
            // same key; removing a package that is absent leaves the map unchanged.
            ConcurrentHashMap<String, String> packageNameUUIDMap = UpdatePref.getInstance(context).getPackageNameUUIDMap("ifu_list");
            packageNameUUIDMap.remove(packgeName);
            UpdatePref.getInstance(context).savePackageNameUUIDMap("ifu_list", packageNameUUIDMap);
        }
        // The map is updated before the broadcast goes out, so a receiver reacting to it sees the
        // entry already removed.
        context.sendBroadcast(intent);
        Log.e(TAG, status + " broadcast was sent from UpdateService, Reason: " + reason);
    }

    /**
     * Sends the install status to one receiver class inside the package that the status describes.
     */
    public static void sendBroadcastReceivedInstallStatus(Context context, String status, String appVersion, boolean isCalledBy, String packageName) {
        Intent intent = new Intent();
        intent.setAction("com.apps.updater.appUpdateStatus");
        intent.putExtra("Status", status);
        intent.putExtra("Version", appVersion);
        intent.putExtra("PackageName", packageName);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the explicit receiver be reached even if the target
        // app has never been launched.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // The explicit component means only this receiver class in packageName can receive the
        // intent; if that package lacks the class, nobody receives it.
        intent.setComponent(new ComponentName(packageName, "com.tataelxsi.icx.receiver.ICXInstalledReceiver"));
        intent.putExtra("is_called_by_notification", isCalledBy);
        context.sendBroadcast(intent);
        Log.e(TAG, status + " Install status broadcast was sent from UpdateService");
    }

    /**
     * The result is delivered asynchronously through registerStatus, and the return value is
     * always false. Any answer but a body with responseCode 200, a non-2xx HTTP reply included,
     * and a request that could not be made report false. regSuccess is reset here but is never
     * set to true in this class.
     */
    public static boolean registerWithServer(final Context context, final RegisterStatus registerStatus) {
        try {
            AppsUpdaterLog.e(TAG, "registerWithServer called");
            // A new service proxy is created on each call from the shared Retrofit instance.
            RetrofitDataService dataService = RetrofitClientInstance.getInstance().getRetrofitServerInstance().create(RetrofitDataService.class);
            regSuccess = false;
            // The CDSN sent is the one stored in UpdatePref, not a fresh fetchCDSN query.
            String reference = UpdatePref.getInstance(context).getCdsnNumber();
            Call<RegistrationResponse> response = dataService.registerDevice(Build.MANUFACTURER, Build.MODEL, reference, Build.VERSION.INCREMENTAL);
            AppsUpdaterLog.e(TAG, "Register Request sent -- " + response.request().body());
            // enqueue returns at once; the callback fires later on Retrofit's callback thread,
            // after this method has already returned false.
            response.enqueue(new Callback<RegistrationResponse>() {

                @Override
                public void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> response) {
                    // Retrofit gives a null body for non-2xx replies, so those fall through to the
                    // false callback below.
                    RegistrationResponse registrationResponse = response.body();
                    if (registrationResponse != null) {
                        AppsUpdaterLog.e(Utility.TAG, registrationResponse.toString());
                        if (registrationResponse.getResponseCode() == ProjectConstants.SUCCESS_RESPONSE_CODE) {
                            AppsUpdaterLog.e(Utility.TAG, "STB registration success...");
                            registerStatus.onResponse(true);
                            return;
                        }
                        AppsUpdaterLog.e(Utility.TAG, "STB registration failed : " + registrationResponse.getMsg());
                    }
                    registerStatus.onResponse(false);
                }

                @Override
                public void onFailure(Call<RegistrationResponse> call, Throwable t) {
                    AppsUpdaterLog.e(Utility.TAG, "STB registration failed.." + t.getMessage());
                    registerStatus.onResponse(false);
                }
            });
        } catch (Exception exc) {
            // Exceptions raised while building or enqueuing the call land here, and the callback
            // fires synchronously, before this method returns.
            exc.printStackTrace();
            AppsUpdaterLog.e(TAG, "Exception , reason : " + exc.getMessage());
            registerStatus.onResponse(false);
        }
        return false;
    }

    /**
     * Sends a token update and only logs the outcome; nothing is returned to the caller or passed
     * back.
     */
    public static void updateFCMTokenToServer(Context applicationContext, String token, String context) {
        try {
            AppsUpdaterLog.e(TAG, "registerWithServer called");
            RetrofitDataService dataService = RetrofitClientInstance.getInstance().getRetrofitServerInstance().create(RetrofitDataService.class);
            String serialNumber = "12345678900";
            Call<BaseResponse> response = dataService.updateFCMTokenToServer("TE_Test", "TE_Test", serialNumber, "4768");
            // As with registration, enqueue is asynchronous, so the try block catches only errors
            // raised while setting up the call, not failures of the request.
            response.enqueue(new Callback<BaseResponse>() {

                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    BaseResponse baseResponse = response.body();
                    // A null body, which includes any non-2xx reply, is not logged, so such a
                    // failure leaves no trace here.
                    if (baseResponse != null) {
                        AppsUpdaterLog.e(Utility.TAG, baseResponse.toString());
                        if (baseResponse.getResponseCode() == ProjectConstants.SUCCESS_RESPONSE_CODE) {
                            AppsUpdaterLog.e(Utility.TAG, "FCM Token update to server success...");
                        } else {
                            AppsUpdaterLog.e(Utility.TAG, "FCM Token update to server failed : " + baseResponse.getMsg());
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    AppsUpdaterLog.e(Utility.TAG, "FCM Token update to server failed.." + t.getMessage());
                }
            });
        } catch (Exception exc) {
            exc.printStackTrace();
            AppsUpdaterLog.e(TAG, "FCM Exception , reason : " + exc.getMessage());
        }
    }
}
