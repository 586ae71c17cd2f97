/*
 * Accepts upgrade requests sent by another app for a named package. A request is rejected when a
 * download for that package is already recorded. Otherwise the request's UUID and package name are
 * stored in preferences, and UpdateService is started in the foreground with an RMA_REQUEST core
 * type and the same package name and UUID.
 */
package com.apps.updater.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.apps.updater.logger.AppsUpdaterLog;
import com.apps.updater.update.UpdateService;
import com.apps.updater.utils.ProjectConstants;
import com.apps.updater.utils.UpdatePref;
import com.apps.updater.utils.Utility;

import java.util.concurrent.ConcurrentHashMap;

public class UpdateBroadcastReceiver extends BroadcastReceiver {
    private static String TAG = "UpdateBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        {
            AppsUpdaterLog.e(TAG, "Data Received for Application update from External App in BroadcastReceiver");

            final String action = intent.getAction();
            ConcurrentHashMap<String, Long> mDownloadIds = new ConcurrentHashMap<>();
            if (action.equals("com.tataelxsi.icx.upgradeApplication")) {
                AppsUpdaterLog.e(TAG, "upgrade application Received from External App in BroadcastReceiver");
                // The empty map made above is replaced by the download ids kept in preferences
                // under "downloadIds", keyed by package name; a key present here counts as a
                // download in progress.
                mDownloadIds = UpdatePref.getInstance(context).getDownloadIds("downloadIds");
                String packageName = intent.getStringExtra("PackageName");
                if (mDownloadIds.containsKey(packageName)) {
                    Utility.sendBroadcastReceived(context, "Rejected", "Download in progress", null, true,
                            intent.getStringExtra("UUID"), packageName);
                } else {
                    // The UUID and package name go into preferences before the service starts, so
                    // they outlive this broadcast.
                    UpdatePref.getInstance(context).saveUUID(intent.getStringExtra("UUID"));
                    UpdatePref.getInstance(context).saveName(intent.getStringExtra("PackageName"));
                    Intent toStartIntent = new Intent(context, UpdateService.class);
                    toStartIntent.putExtra("core_type", ProjectConstants.RMA_REQUEST);
                    toStartIntent.putExtra("PackageName", intent.getStringExtra("PackageName"));
                    toStartIntent.putExtra("UUID", intent.getStringExtra("UUID"));
                    context.startForegroundService(toStartIntent);
                }

            }
        }
    }
}
