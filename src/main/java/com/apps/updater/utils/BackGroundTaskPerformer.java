/*
 * Runs posted Runnables one at a time, in posting order, on a single background thread owned by a
 * lazily created shared instance. The thread starts in the constructor, and stopTaskHandling ends
 * it after already-due tasks finish.
 */
package com.apps.updater.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public class BackGroundTaskPerformer {

    private static BackGroundTaskPerformer obj;
    private final Handler handler;
    private final HandlerThread handlerthread;
    private static final String TAG = "BackGroundTaskPerformer";
    private BackGroundTaskPerformer() {
        Log.e(TAG, "BackGroundTaskPerformer constructor ");
        handlerthread = new HandlerThread(TAG);
        handlerthread.start();
        handler = new Handler(handlerthread.getLooper());

    }

    public static BackGroundTaskPerformer getInstance() {
        if (obj == null) {
            obj = new BackGroundTaskPerformer();
        }
        return obj;
    }

    public void stopTaskHandling() {
        handlerthread.quitSafely();
    }

    /**
     * Returns false for a null runnable or when the Handler rejects it, for example after
     * stopTaskHandling has let the looper quit.
     */
    public boolean post(Runnable runnable) {
        boolean result = false;
        if (runnable != null) {
            Log.e(TAG, "Posting");
            result = handler.post(runnable);
        }
        return result;
    }

    public boolean postDelayed(Runnable runnable, long delay){
        return handler.postDelayed(runnable, delay);

    }

    public void remove(Runnable runnable) {
        Log.e(TAG, "Removing");
        handler.removeCallbacks(runnable);
    }

}
