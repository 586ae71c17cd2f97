/*
 * Reacts to this app's own package being replaced. It scans the running processes for one that
 * lists this app's package and, if that process is not in the foreground, brings the app back.
 * When the package name is the one special-cased string it starts a main-action activity,
 * otherwise it starts UpdateService in the foreground with a START_REQUEST core type. A foreground
 * process, no matching package or another action leads only to logging.
 */
package com.apps.updater.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.apps.updater.logger.AppsUpdaterLog;
import com.apps.updater.update.UpdateService;
import com.apps.updater.utils.ProjectConstants;

import java.util.List;

public class MyPackageReplacedReceiver extends BroadcastReceiver {
    private static final String TAG = "MyPackageReplacedReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        // The whole handler sits in one try block, so a failure anywhere, such as in the service
        // lookup or an activity start, ends this broadcast after the stack trace is printed.
        try {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                    AppsUpdaterLog.d(TAG, "onReceive: Package Replaced");
                    //Creating an instance of ActivityManager to use the getRunningAppProcesses() method
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    if (activityManager != null) {
                        //getting a list of processes that are currently running
                        List<ActivityManager.RunningAppProcessInfo> runningProcesses =
                                activityManager.getRunningAppProcesses();
                        if (runningProcesses.isEmpty()) {
                            Log.e(TAG, "Running tasks list is empty");
                        } else {
                            // A process can host several packages, so each pkgList entry is
                            // compared in turn; every matching process that is not foreground
                            // triggers its own relaunch.
                            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningProcesses) {
                                String[] activeProcess = runningAppProcessInfo.pkgList;

                                for (String activeProcessNew : activeProcess) {
                                    AppsUpdaterLog.d("activepackage", "> " + activeProcessNew);
                                    if (context.getPackageName().equals(activeProcessNew)) {
                                        AppsUpdaterLog.e(TAG, "It is Apps Update application");

                                        if (runningAppProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                            // Here activeProcessNew already equals this app's own
                                            // package name, so the branch depends only on the
                                            // package the app runs as.
                                            if (activeProcessNew.equals("com.dt.tv")) {
                                                AppsUpdaterLog.e(TAG, "Apps update is not in foreground, so relaunch -  App");
                                                Intent intentLaunchApp = new Intent(Intent.ACTION_MAIN);
                                                intentLaunchApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                context.startActivity(intentLaunchApp);
                                            } else {
                                                AppsUpdaterLog.e(TAG, "Apps update is not in foreground, so relaunch");
                                                // The core_type extra tells UpdateService which
                                                // request to handle: START_REQUEST here, while the
                                                // external upgrade receiver sends RMA_REQUEST.
                                                Intent inAppUpdateIntent = new Intent(context, UpdateService.class);
                                                inAppUpdateIntent.putExtra("core_type", ProjectConstants.START_REQUEST);
                                                inAppUpdateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                context.startForegroundService(inAppUpdateIntent);
                                            }
                                        } else {
                                            Log.e(TAG, "Appps Update application is in foreground... Nothing to do...");
                                        }

                                    } else {
                                        Log.e(TAG, "Some other application");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
