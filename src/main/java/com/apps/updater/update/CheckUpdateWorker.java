/*
 * Runs one update check against the server as a WorkManager job, turning Retrofit's asynchronous
 * call into the worker's synchronous result. doWork enqueues checkUpdate(1), waits on a latch
 * until onResponse or onFailure counts it down, and returns the Result that the callback stored.
 * Success carries the server's msg and applicationPullFrequency as output Data. Any other outcome
 * is failure, and an interrupted wait gives retry.
 */
package com.apps.updater.update;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.apps.updater.logger.AppsUpdaterLog;
import com.apps.updater.server.model.CheckUpdateResponse;
import com.apps.updater.server.retrofit.RetrofitClientInstance;
import com.apps.updater.server.retrofit.RetrofitDataService;
import com.apps.updater.utils.ProjectConstants;

import java.util.concurrent.CountDownLatch;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckUpdateWorker extends Worker {

    private static final String TAG = "CheckUpdateWorker";

    public CheckUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        RetrofitDataService retrofitDataService = RetrofitClientInstance.getInstance().getRetrofitServerInstance().create(RetrofitDataService.class);
        Call<CheckUpdateResponse> call = retrofitDataService.checkUpdate(1);
        // The answer comes on another thread; doWork waits for it and returns what it gave
        CountDownLatch answered = new CountDownLatch(1);
        // A one-element array lets the anonymous callback write the result; it starts as failure,
        // which is what doWork returns after a null response.
        Result[] result = {Result.failure()};
        call.enqueue(new Callback<CheckUpdateResponse>() {
            CheckUpdateResponse checkUpdateResponse;

            @Override
            public void onResponse(Call<CheckUpdateResponse> call, Response<CheckUpdateResponse> response) {
                if (response != null) {
                    AppsUpdaterLog.e(TAG, "CheckUpdate Response received -- " + response.toString());
                    checkUpdateResponse = response.body();
                    Data data = null;
                    // Only a body whose response code equals SUCCESS_RESPONSE_CODE yields output;
                    // a missing body or any other code leaves data null and so gives failure.
                    if (checkUpdateResponse != null && checkUpdateResponse.getResponseCode() == ProjectConstants.SUCCESS_RESPONSE_CODE) {
                        data = new Data.Builder().putString("msg", checkUpdateResponse.getMsg()).putInt("applicationPullFrequency", checkUpdateResponse.getApplicationPullFrequency()).build();
                    }
                    result[0] = data != null ? Result.success(data) : Result.failure();
                } else {
                    AppsUpdaterLog.e(TAG, "CheckUpdate response null..");
                    checkUpdateResponse = null;
                }
                // Counted down on both branches, so the wait ends once any response arrives.
                answered.countDown();
            }

            @Override
            public void onFailure(Call<CheckUpdateResponse> call, Throwable t) {
                AppsUpdaterLog.e(TAG, "CheckUpdate failed..");
                checkUpdateResponse = null;
                result[0] = Result.failure();
                answered.countDown();
            }
        });
        try {
            // The wait has no timeout, so doWork returns only after one of the callbacks runs or
            // the thread is interrupted.
            answered.await();
        } catch (InterruptedException e) {
            return Result.retry();
        }
        return result[0];
    }
}
