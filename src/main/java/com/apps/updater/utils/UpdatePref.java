/*
 * Persists updater settings in one SharedPreferences file through a lazily created shared
 * instance. Scalars go straight into preferences; maps are turned into JSON strings with Gson on
 * save and parsed back on read, and the map getters return an empty map when the key is absent.
 * Each method that writes a preference goes through one shared Editor and then calls apply, which
 * writes in the background, or commit, which writes before returning.
 */
package com.apps.updater.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

public class UpdatePref {

    private static final String FILE_NAME = "UpdatePref";
    public static final String INVALID_VALUE = "null";
    public static final int INVALID_NUMBER = -1;
    private static UpdatePref obj;
    private static final String TAG = "UpdatePref";
    private Context appContext;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    /**
     * Static default of 60*60*1000 = 3,600,000 (one hour if read as milliseconds), returned by
     * getPeriodicPullFreq, getAccessToken and getTokenExpiry when their key is missing. Being
     * static, a change through setDefaultFirmwarePullFrequency affects all three getters.
     */
    public static long defaultPromoPullFrequency = 60 * 60 * 1000;

    private UpdatePref(Context context) {
        appContext = context;
        // Opened with MODE_MULTI_PROCESS so the file can be reloaded when another process has
        // changed it.
        sharedPref =
                appContext.getSharedPreferences(FILE_NAME,
                        Context.MODE_MULTI_PROCESS);
        // One Editor is kept and reused by every save; each save puts its value and then applies
        // or commits, so edits are not batched across calls.
        editor = sharedPref.edit();
    }

    /**
     * Synchronized so concurrent first calls create one instance; the context given on the first
     * call is kept and later contexts are ignored.
     */
    public synchronized static UpdatePref getInstance(Context context) {
        if (obj == null) {
            obj = new UpdatePref(context);

        }

        return obj;

    }

    /**
     * Serializes the whole map and overwrites whatever was stored under the key, so callers must
     * pass the full map, not just the changed entries.
     */
    public void saveDownloadVersion(String key, ConcurrentHashMap<String, String> currentUpdate) {
        Gson gson = new Gson();
        Type type = new TypeToken<ConcurrentHashMap<String, String>>() {
        }.getType();
        String json = gson.toJson(currentUpdate, type);
        editor.putString(key, json);
        editor.apply();
    }

    /**
     * A missing key yields "", which Gson parses to null, so the method returns a new empty map
     * rather than null. Malformed JSON makes Gson throw instead, and a non-string value stored
     * under the key makes getString throw ClassCastException. getDownloadIds and
     * getPackageNameUUIDMap follow the same steps.
     */
    public ConcurrentHashMap<String, String> getDownloadVersion(String key) {
        Gson gson = new Gson();
        String json = sharedPref.getString(key, "");
        Type type = new TypeToken<ConcurrentHashMap<String, String>>() {
        }.getType();
        ConcurrentHashMap<String, String> currentUpdate = gson.fromJson(json, type);
        if (currentUpdate == null) {
            return new ConcurrentHashMap<String, String>();
        } else {
            return currentUpdate;
        }
    }

    public void saveDownloadIds(String key, ConcurrentHashMap<String, Long> DownloadIds) {
        Gson gson = new Gson();
        Type type = new TypeToken<ConcurrentHashMap<String, Long>>() {
        }.getType();
        String json = gson.toJson(DownloadIds, type);
        editor.putString(key, json);
        editor.apply();
    }

    public ConcurrentHashMap<String, Long> getDownloadIds(String key) {
        Gson gson = new Gson();
        String json = sharedPref.getString(key, "");
        Type type = new TypeToken<ConcurrentHashMap<String, Long>>() {
        }.getType();
        ConcurrentHashMap<String, Long> DownloadIds = gson.fromJson(json, type);
        if (DownloadIds == null) {
            return new ConcurrentHashMap<String, Long>();
        } else {
            return DownloadIds;
        }
    }

    public void saveProgress(String key, ConcurrentHashMap<String, ProgressBar> progressArray) {
        Gson gson = new Gson();
        Type type = new TypeToken<ConcurrentHashMap<String, ProgressBar>>() {
        }.getType();
        String json = gson.toJson(progressArray, type);
        editor.putString(key, json);
        editor.apply();
    }

    public ConcurrentHashMap<String, ProgressBar> getProgress(String key) {
        Gson gson = new Gson();
        String json = sharedPref.getString(key, "");
        Type type = new TypeToken<ConcurrentHashMap<String, ProgressBar>>() {
        }.getType();
        ConcurrentHashMap<String, ProgressBar> progressArray = gson.fromJson(json, type);
        if (progressArray == null) {
            return new ConcurrentHashMap<String, ProgressBar>();
        } else {
            return progressArray;
        }
    }

    public void saveUUID(String UUID) {
        editor.putString(ProjectConstants.UUID, UUID);
        editor.apply();
    }

    /**
     * Returns null when no UUID was saved, while getCdsnNumber returns the string "null"
     * (INVALID_VALUE) when its key is missing; test each accordingly.
     */
    public String getUUID() {
        return sharedPref.getString(ProjectConstants.UUID, null);
    }

    public void saveName(String PackageName) {
        editor.putString(ProjectConstants.PACKAGE_NAME, PackageName);
        editor.apply();
    }

    public String getName() {
        return sharedPref.getString(ProjectConstants.PACKAGE_NAME, null);
    }

    public void saveCalledByNotification(boolean bool) {
        editor.putBoolean(ProjectConstants.CALLED_BY_NOTIFICATION, bool);
        editor.apply();
    }

    public boolean isCalledByNotification() {
        return sharedPref.getBoolean(ProjectConstants.CALLED_BY_NOTIFICATION, false);
    }


    public void saveServerIP(String serverIP) {


        // A null IP is refused with IllegalArgumentException before anything is written.
        if (serverIP == null) {

            throw new IllegalArgumentException("parameter is null ");

        }

        editor.putString(ProjectConstants.SERVER_IP_KEY, serverIP);

        // commit writes before returning, unlike the apply calls used by most other saves.
        editor.commit();

    }


    public void setPeriodicPullFreq(String key, long time) {
        editor.putLong(key, time);
        editor.apply();
    }

    public long getPeriodicPullFreq(String key) {
        long time = sharedPref.getLong(key, defaultPromoPullFrequency);
        return time;
    }
    /**
     * Assigns the static default through an instance; stored frequencies are untouched, and only
     * the fallback used for missing keys changes.
     */
    public void setDefaultFirmwarePullFrequency(long defaultfirmwarePullFrequency) {
        this.defaultPromoPullFrequency = defaultfirmwarePullFrequency;
    }

    public void saveRegistrationSuccessStatus(boolean success) {
        editor.putBoolean(ProjectConstants.REGISTRATION_SUCCESS_STATUS, success);
        editor.commit();
    }

    public boolean getRegistrationStatus() {
        return sharedPref.getBoolean(ProjectConstants.REGISTRATION_SUCCESS_STATUS, false);
    }

    public String getCdsnNumber() {
        return sharedPref.getString(ProjectConstants.CDSN_NUMBER, INVALID_VALUE);
    }

    public void saveCDSNNumber(String cdsnNumber) {
        editor.putString(ProjectConstants.CDSN_NUMBER, cdsnNumber);
        editor.commit();
    }

    public long getTimeStamp() {
        // Returns INVALID_NUMBER (-1) when no time stamp has been saved.
        return sharedPref.getLong(ProjectConstants.TIME_STAMP_KEY, INVALID_NUMBER);
    }

    public void setTimeStamp(long timeStamp) {
        editor.putLong(ProjectConstants.TIME_STAMP_KEY, timeStamp);
        editor.commit();
    }

    public void savePackageNameUUIDMap(String key, ConcurrentHashMap<String, String> packageNameUUIDHashMap) {
        Gson gson = new Gson();
        Type type = new TypeToken<ConcurrentHashMap<String, String>>() {
        }.getType();
        String json = gson.toJson(packageNameUUIDHashMap, type);
        editor.putString(key, json);
        editor.apply();
    }

    public ConcurrentHashMap<String, String> getPackageNameUUIDMap(String key) {
        Gson gson = new Gson();
        String json = sharedPref.getString(key, "");
        Type type = new TypeToken<ConcurrentHashMap<String, String>>() {
        }.getType();
        ConcurrentHashMap<String, String> packageNameUUIDHashMap = gson.fromJson(json, type);
        if (packageNameUUIDHashMap == null) {
            return new ConcurrentHashMap<String, String>();
        } else {
            return packageNameUUIDHashMap;
        }
    }

    public void saveAccessToken(String key, long time) {
        editor.putLong(key, time);
        editor.apply();
    }

    /**
     * Reads a long under the given key; when it is absent, the fallback is
     * defaultPromoPullFrequency, 3,600,000 unless changed, not INVALID_NUMBER.
     */
    public long getAccessToken(String key) {
        long time = sharedPref.getLong(key, defaultPromoPullFrequency);
        return time;
    }

    public void saveTokenExpiry(String key, long time) {
        editor.putLong(key, time);
        editor.apply();
    }

    /**
     * Same fallback as getAccessToken: a missing expiry reads as defaultPromoPullFrequency.
     */
    public long getTokenExpiry(String key) {
        long time = sharedPref.getLong(key, defaultPromoPullFrequency);
        return time;
    }
}
