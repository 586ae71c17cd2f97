/*
 * Wraps three Retrofit requests, a general update check, an apps-update fetch and a per-app update
 * check, and exposes each result as LiveData. Each method builds the service from the shared
 * RetrofitClientInstance, enqueues the call and returns its field's MutableLiveData at once. The
 * value arrives later: the response body on a response, or null on failure. Each request type
 * reuses one LiveData field, so repeated calls overwrite one value and observers see only the
 * latest. setValue has to be called on the main thread, so these callbacks are expected to arrive
 * there.
 */
package com.apps.updater.update;

import androidx.lifecycle.MutableLiveData;

import com.apps.updater.logger.AppsUpdaterLog;
import com.apps.updater.server.model.CheckUpdateResponse;
import com.apps.updater.server.retrofit.RetrofitClientInstance;
import com.apps.updater.server.retrofit.RetrofitDataService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateAppsRepo {

    private static final String TAG = "UpdateAppsRepo";

    /**
     * One LiveData per request type, created once per repo and returned on every call of its
     * method.
     */
    private MutableLiveData<CheckUpdateResponse> mCheckUpdateMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<UpdateAppsPojo> mUpdateAppsPojoMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<CheckUpdatePojo> mCheckUpdatePojoMutableLiveData = new MutableLiveData<>();

    /**
     * Passes type straight to the service; CheckUpdateWorker uses 1 for the same request.
     */
    MutableLiveData<CheckUpdateResponse> checkUpdate(int type){
        RetrofitDataService data = RetrofitClientInstance.getInstance().getRetrofitServerInstance().create(RetrofitDataService.class);
        Call<CheckUpdateResponse> call = data.checkUpdate(type);
        call.enqueue(new Callback<CheckUpdateResponse>() {
            @Override
            public void onResponse(Call<CheckUpdateResponse> call, Response<CheckUpdateResponse> response) {
                // Retrofit's body() is null for an HTTP error status, so observers get null then
                // as well as on failure.
                if (response != null) {
                    AppsUpdaterLog.e(TAG, "CheckUpdate Response received -- " + response.toString());
                    mCheckUpdateMutableLiveData.setValue(response.body());
                }else {
                    AppsUpdaterLog.e(TAG, "CheckUpdate response null..");
                    mCheckUpdateMutableLiveData.setValue(null);
                }
            }

            @Override
            public void onFailure(Call<CheckUpdateResponse> call, Throwable t) {
                AppsUpdaterLog.e(TAG, "CheckUpdate failed..");
                mCheckUpdateMutableLiveData.setValue(null);
            }
        });
        return mCheckUpdateMutableLiveData;
    }

    /**
     * Fetches the apps-update list for the device described by make, model, serial number and
     * firmware version.
     */
    MutableLiveData<UpdateAppsPojo> getAppUpdate(String stbMake, String stbModel, String serialNumber, String frimwareVersion){
        RetrofitDataService data = RetrofitClientInstance.getInstance().getRetrofitServerInstance().create(RetrofitDataService.class);
        Call<UpdateAppsPojo> call = data.getAppsUpdate(stbMake,stbModel,serialNumber,frimwareVersion);
        call.enqueue(new Callback<UpdateAppsPojo>() {
            @Override
            public void onResponse(Call<UpdateAppsPojo> call, Response<UpdateAppsPojo> response) {
                if (response != null) {
                    AppsUpdaterLog.e(TAG, "GetAppUpdate Response received -- " + response.toString());
                    mUpdateAppsPojoMutableLiveData.setValue(response.body());
                }else {
                    AppsUpdaterLog.e(TAG, "GetAppUpdate response null..");
                    mUpdateAppsPojoMutableLiveData.setValue(null);
                }
            }

            @Override
            public void onFailure(Call<UpdateAppsPojo> call, Throwable t) {
                AppsUpdaterLog.e(TAG, "GetAppUpdate failed..");
                mUpdateAppsPojoMutableLiveData.setValue(null);
            }
        });
        return mUpdateAppsPojoMutableLiveData;
    }

    /**
     * Asks whether one app, identified by category, identifier and current version, has an update
     * for this device; manualCheck is passed through as text.
     */
    MutableLiveData<CheckUpdatePojo> checkAppUpdate(String stbMake, String stbModel, String serialNumber, String frimwareVersion ,String category, String appIdentifier, String currentVersion, String manualCheck){
        RetrofitDataService data = RetrofitClientInstance.getInstance().getRetrofitServerInstance().create(RetrofitDataService.class);
        // Arguments reach the service as category, currentVersion, appIdentifier, which is not the
        // order of this method's own parameters.
        Call<CheckUpdatePojo> call = data.checkAppsUpdate(stbMake,stbModel,serialNumber,frimwareVersion, category, currentVersion , appIdentifier, manualCheck);
        call.enqueue(new Callback<CheckUpdatePojo>() {
            @Override
            public void onResponse(Call<CheckUpdatePojo> call, Response<CheckUpdatePojo> response) {
                if (response != null) {
                    AppsUpdaterLog.e(TAG, "CheckAppUpdate Response received -- " + response.toString());
                    mCheckUpdatePojoMutableLiveData.setValue(response.body());
                }else {
                    AppsUpdaterLog.e(TAG, "CheckAppUpdate response null..");
                    mCheckUpdatePojoMutableLiveData.setValue(null);
                }
            }

            @Override
            public void onFailure(Call<CheckUpdatePojo> call, Throwable t) {
                AppsUpdaterLog.e(TAG, "CheckAppUpdate failed..");
                mCheckUpdatePojoMutableLiveData.setValue(null);
            }
        });
        return mCheckUpdatePojoMutableLiveData;
    }
}
