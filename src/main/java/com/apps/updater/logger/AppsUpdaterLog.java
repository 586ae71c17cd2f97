package com.apps.updater.logger;

import android.util.Log;

/**
 * The app's logger: writes to android.util.Log.
 */
public class AppsUpdaterLog {

    /**
     * Passes straight to android.util.Log; nothing here checks BuildConfig.DEBUG.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
