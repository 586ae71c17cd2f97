/*
 * Handles the same own-package-replaced broadcast with the same process scan. Its only recovery is
 * to relaunch this app's launcher activity in a cleared task when the process listing this package
 * is not in the foreground. It never starts UpdateService. Other actions, a foreground process or
 * no matching package lead only to logging, and exceptions are caught and printed.
 */
package com.apps.updater.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.apps.updater.logger.AppsUpdaterLog;

import java.util.List;

public class PackageReplacedReceiver extends BroadcastReceiver {
    private static final String TAG = "PackageReplacedReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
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
                            // Every package of every running process is checked, so the relaunch
                            // fires once for each matching process that is not foreground.
                            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningProcesses) {
                                String[] activeProcess = runningAppProcessInfo.pkgList;

                                for (String activeProcessNew : activeProcess) {
                                    Log.e("activepackage", "> " + activeProcessNew);
                                    if (context.getPackageName().equals(activeProcessNew)) {
                                        Log.e(TAG, "It is Apps Update application");

                                        if (runningAppProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                            Log.e(TAG, "Apps update is not in foreground, so relaunch");
                                            // The package manager builds this intent for the app's
                                            // own package, so it targets whichever activity the
                                            // app declares as its launcher entry.
                                            Intent intentLaunchApp = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                                            // NEW_TASK is needed because a receiver's context has
                                            // no activity task to start into, and CLEAR_TASK
                                            // finishes any activities already in that task so the
                                            // app starts fresh.
                                            intentLaunchApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            context.startActivity(intentLaunchApp);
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
