/*
 * On process start, stores the update server address and the build-configured default pull
 * frequency in UpdatePref, so other components can read them.
 */
package com.apps.updater.update;

import android.app.Application;

import com.apps.updater.BuildConfig;
import com.apps.updater.utils.UpdatePref;

public class AppsUpdaterApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        UpdatePref.getInstance(getApplicationContext()).saveServerIP("https://updates.example:8009");
        UpdatePref.getInstance(getApplicationContext()).setDefaultFirmwarePullFrequency(Long.parseLong(BuildConfig.APPSUPDATER_PULL_FREQUENCY));
    }
}
