package com.apps.updater.workmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.apps.updater.logger.AppsUpdaterLog;
import com.apps.updater.server.retrofit.RetrofitClientInstance;
import com.apps.updater.server.retrofit.RetrofitDataService;
import com.apps.updater.update.UpdateAppsPojo;
import com.apps.updater.update.UpdateService;
import com.apps.updater.utils.ProjectConstants;
import com.apps.updater.utils.UpdatePref;
import com.apps.updater.utils.Utility;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A WorkManager worker that binds to UpdateService while it is constructed, then in doWork uses
 * saved preferences to decide whether enough time has passed since the last check. If it has, the
 * worker either queries the update server, hands registration to the service, or asks the service
 * to watch for connectivity.
 */
public class PeriodicUpdateWorker extends Worker {
    private static final String TAG = "PeriodicUpdateWorker";

    /**
     * Kept for the binding and for getData; the service field is filled only by
     * onServiceConnected.
     */
    Context context;
    UpdateService service;
    /**
     * Set true on connect and false on disconnect; none of the code here reads it.
     */
    private boolean serviceBounded = false;
    /**
     * Count of one, released by onServiceConnected; doWork blocks on it so that its later calls on
     * service find the bound instance.
     */
    private final CountDownLatch serviceConnected = new CountDownLatch(1);
    public PeriodicUpdateWorker( Context context,
                                @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        if(context!=null) {
            Intent customIntent = new Intent(context, UpdateService.class);
            // Binding is asynchronous: "service" stays null until onServiceConnected runs on the
            // main thread, so doWork waits for serviceConnected before it uses the service.
            context.bindService(customIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

    }



    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            /*
                    This method is called when the connected service crashes or is killed.
                   */
            AppsUpdaterLog.e("Worker", "onServiceDisconnected >>>.");
            serviceBounded = false;
            // The field still points at the last bound instance here, so its listener is detached
            // through that reference.
            service.removeListener();


        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppsUpdaterLog.e("Worker", "onServiceConnected >>>>. ");
            //since service and worker in same process
            // we can typecast it directly
            // in another process we have to use messenger and handler to get MyService instance
            UpdateService.MyBinder myBinder = (UpdateService.MyBinder) service;
            // Qualified with the outer class because the parameter named service hides the field.
            PeriodicUpdateWorker.this.service = myBinder.getService();
            serviceBounded = true;
            // Released only after the field is written, so doWork, waiting in await, sees the
            // bound instance once it resumes.
            serviceConnected.countDown();
        }
    };

    @NonNull
    @Override
    public Result doWork() {
        try {
            // Blocks the worker thread with no timeout until the binding completes.
            serviceConnected.await();
        } catch (InterruptedException e) {
            // Interrupted while waiting: WorkManager is asked to run the work again later instead
            // of going on without a bound service.
            return Worker.Result.retry();
        }

        // Taken after the wait, so the elapsed-time check measures from when the work actually
        // proceeds.
        long doWorkCalledTimeStamp = System.currentTimeMillis();

        // INVALID_NUMBER means no check has been recorded yet, and the else branch then checks at
        // once.
        if(UpdatePref.getInstance(getApplicationContext()).getTimeStamp() != UpdatePref.INVALID_NUMBER)
        {
            //check if u have recently checked, then you wont check again
            long diff = doWorkCalledTimeStamp - UpdatePref.getInstance(getApplicationContext()).getTimeStamp();


            // Frequency in milliseconds, stored by getData from the server's hour count. Example:
            // last check 1,000,000, frequency 3,600,000, now 4,700,000 gives diff 3,700,000, which
            // is at least the frequency, so the check runs.
            long applicationPullFrequency =  UpdatePref.getInstance(getApplicationContext()).getPeriodicPullFreq("periodicPullFreq");
            if(diff >= applicationPullFrequency)
            {

                Log.e(TAG, "getFWApps Update will start" );
                if(isNetworkAvailable())
                {
                    checkRegister();

                }else{
                    // Offline: the service registers its connectivity receiver instead; this run
                    // still ends with success.
                    service.registerOrUnregisterNetworkConnectivityChangeReceiver(true);
                }
            }
            else
            {
                Log.e(TAG, "U have recently checked [within "+ UpdatePref.getInstance(getApplicationContext())
                        .getPeriodicPullFreq("periodicPullFreq")+" hrs], so i won't check" );

                // Time left before the next check is allowed, only logged. Example: saved
                // 1,000,000 plus 3,600,000 minus now 2,000,000 leaves 2,600,000 ms.
                long remainingSheduleTime =( UpdatePref.getInstance(getApplicationContext()).getTimeStamp()  + UpdatePref.getInstance(getApplicationContext()).getPeriodicPullFreq("periodicPullFreq")  ) - System.currentTimeMillis();
                Log.e("remainingSheduleTime" , "> "+remainingSheduleTime );

            }

        }
        else
        {

            Log.e(TAG, "Old Time stamp is null so getFWApps Update will start" );
            if(isNetworkAvailable())
            {
                checkRegister();

            }else{
                service.registerOrUnregisterNetworkConnectivityChangeReceiver(true);
            }
        }
        // Success is returned on every path after the wait, including the skipped and offline
        // ones, so the periodic work stays scheduled.
        return Worker.Result.success(); // act as periodic Job scheduler
    }

    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectionManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network; a network that exists but is not yet connected
        // also counts as unavailable.
        NetworkInfo activeNetwork = connectionManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    private void checkRegister()
    {
        // A registered device goes straight to the update query; otherwise registration goes
        // through the service and first needs a CDSN.
        boolean isRegistrationSuccess = UpdatePref.getInstance(getApplicationContext()).getRegistrationStatus();
        Log.e(TAG, "Check Register STB on Periodic");
        if(isRegistrationSuccess)
        {
            Log.e(TAG, "Register STB on Periodic Success");
            getData(context);

        }
        else
        {

            String cdsnNumber = UpdatePref.getInstance(getApplicationContext()).getCdsnNumber();
            // Absence of a stored CDSN is detected by comparing with the text "null", ignoring
            // case.
            if(!"null".equalsIgnoreCase(cdsnNumber)) {
                Log.e(TAG, "CDSN number is available : "+cdsnNumber
                        + ", So perform registration");
                // Registration is delegated with two empty strings and 3; no update query is sent
                // in this run.
                service.doRegistration("","",3);
            }
            else
            {
                Log.e(TAG, "CDSN number is null, so I need to fetch CDSN...");
                // Read from the device when none is stored; it is saved only if it is neither null
                // nor the text "null".
                String cdsn = Utility.fetchCDSN(getApplicationContext());
                if(cdsn != null && !"null".equalsIgnoreCase(cdsn)) {
                    Log.e(TAG, "CDSN number is not null, cdsn : " + cdsn
                            + ", Saving CDSN");
                    UpdatePref.getInstance(getApplicationContext()).saveCDSNNumber(cdsn);
                    service.doRegistration("","",3);

                }
                else
                {
                    // Nothing else happens in this run, and because only getData writes the
                    // timestamp, the next run tries again.
                    Log.e(TAG, "failed to fetch CDSN !!!");

                }
            }

        }
    }

    public void getData(Context context){
        // Saved before the request is sent, so a failed or empty response still counts as a check
        // and holds off the next one until the frequency elapses.
        UpdatePref.getInstance(getApplicationContext()).setTimeStamp(System.currentTimeMillis());
         AppsUpdaterLog.e(TAG,"Periodic");
        try{
            RetrofitDataService data= RetrofitClientInstance.getInstance().getRetrofitServerInstance().create(RetrofitDataService.class);
            String serialNumber =  Utility.fetchCDSN(getApplicationContext());
            // The device is identified by manufacturer, model, CDSN and incremental build.
            Call<UpdateAppsPojo> call = data.getAppsUpdate(Build.MANUFACTURER,Build.MODEL,serialNumber,Build.VERSION.INCREMENTAL);
            // enqueue returns at once, and the callbacks run later, possibly after doWork has
            // already returned success, still calling the bound service.
            call.enqueue(new Callback<UpdateAppsPojo>() {
                @Override
                public void onResponse(Call<UpdateAppsPojo> call, Response<UpdateAppsPojo> response) {
                    // An HTTP error has no body: it is handled as no response.
                    if(response != null && response.body() != null) {
                        AppsUpdaterLog.e(TAG, "getFWApps Response received -- "+response.toString());

                        UpdateAppsPojo updateAppsPojo = response.body();

                        // Only the success code processes the list; NO_UPDATES_AVAILABLE is just
                        // logged, and any other code does nothing.
                        if (updateAppsPojo.getResponseCode() == ProjectConstants.SUCCESS_RESPONSE_CODE) {
                            AppsUpdaterLog.e(TAG, "success>" + updateAppsPojo.getApplicationSupport().size());
                            for (int i = 0; i < updateAppsPojo.getApplicationSupport().size(); i++) {
                                String packageName = updateAppsPojo.getApplicationSupport().get(i).getPackageName();
                                // An update is requested only for listed packages installed here,
                                // with a readable installed version and non-null server version
                                // and mandatory flag.
                                if (Utility.appInstalledOrNot(context, packageName)) {

                                    if (Utility.getApplicationVersion( Objects.requireNonNull(context),packageName) != null) {
                                        String appVersion = updateAppsPojo.getApplicationSupport().get(i).getVersionDetails().getVersion();
                                        String currentVersion =  Utility.getApplicationVersion(Objects.requireNonNull(context),packageName);
                                        if(updateAppsPojo.getApplicationSupport().get(i).getVersionDetails().getVersion()!=null &&
                                                updateAppsPojo.getApplicationSupport().get(i).getVersionDetails().getIsMandatory() != null) {

                                            // Exact string comparison, so any difference triggers
                                            // an update, including a lower server version or "1.2"
                                            // against "1.2.0".
                                            if (!appVersion.equals(currentVersion)) {
                                                service.update(updateAppsPojo.getApplicationSupport().get(i).getPackageName(

                                                        ),
                                                        currentVersion,
                                                        0
                                                );

                                            }
                                        }
                                    }
                                }
                            }
                            //if the response has no pull frequency, don't schedule the workmanager again
                            String responsePullfreq = updateAppsPojo.getApplicationPullFrequency();
                            if( responsePullfreq==null || responsePullfreq.isEmpty()){
                                AppsUpdaterLog.e(TAG,"Pull frequency response is null, so not registering periodic check");
                            }else {
                                // The server gives hours: "6" becomes 21,600,000 ms, stored for
                                // doWork's comparison and passed to the service for rescheduling.
                                UpdatePref.getInstance(getApplicationContext()).setPeriodicPullFreq("periodicPullFreq", TimeUnit.HOURS.toMillis(Long.parseLong(updateAppsPojo.getApplicationPullFrequency())));
                                service.periodicWorkManagerCall(TimeUnit.HOURS.toMillis(Long.parseLong(responsePullfreq)));
                            }

                        } else if (updateAppsPojo.getResponseCode() == ProjectConstants.NO_UPDATES_AVAILABLE) {
                            AppsUpdaterLog.e(TAG, "No update available");

                        }
                    }else {
                        AppsUpdaterLog.e(TAG, "getFWApps response null..");

                    }
                }

                @Override
                public void onFailure(Call<UpdateAppsPojo> call, Throwable t) {
                    // Only logged; the timestamp is already saved, so no new check happens before
                    // the frequency elapses.
                    AppsUpdaterLog.e(TAG, "getFWApps failed..");

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }

}
