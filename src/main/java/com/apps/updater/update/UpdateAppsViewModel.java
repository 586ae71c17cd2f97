/*
 * Thin ViewModel over a single UpdateAppsRepo created in the constructor; each method forwards its
 * arguments, keeps the returned LiveData in a field and hands it back. Because the repo reuses one
 * LiveData per request type, repeated calls return the same instance.
 */
package com.apps.updater.update;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.apps.updater.server.model.CheckUpdateResponse;

public class UpdateAppsViewModel extends ViewModel {

    private static final String TAG = "UpdateAppsViewModel";

    private MutableLiveData<CheckUpdateResponse> mAppPackageInfoMutableLiveData;
    private MutableLiveData<CheckUpdatePojo> mCheckUpdatePojoMutableLiveData;
    private final UpdateAppsRepo mUpdateAppsRepo;
    private MutableLiveData<UpdateAppsPojo> mUpdateAppInfoMutableLiveData;

    public UpdateAppsViewModel() {
        mUpdateAppsRepo = new UpdateAppsRepo();
    }

    public MutableLiveData<CheckUpdateResponse> checkUpdate(int type) {
        mAppPackageInfoMutableLiveData = mUpdateAppsRepo.checkUpdate(type);
        return mAppPackageInfoMutableLiveData;
    }

    public MutableLiveData<UpdateAppsPojo> getAppUpdate(String stbMake, String stbModel, String serialNumber, String frimwareversion) {
        mUpdateAppInfoMutableLiveData = mUpdateAppsRepo.getAppUpdate(stbMake, stbModel, serialNumber, frimwareversion);
        return mUpdateAppInfoMutableLiveData;
    }

    /**
     * currentVersion and appId land in the repo's appIdentifier and currentVersion positions
     * respectively, because the repo lists appIdentifier before currentVersion.
     */
    public MutableLiveData<CheckUpdatePojo> checkAppUpdate(String stbMake, String stbModel, String serialNumber, String frimwareversion, String category, String currentVersion, String appId, String manulaCheck) {
        mCheckUpdatePojoMutableLiveData = mUpdateAppsRepo.checkAppUpdate(stbMake, stbModel, serialNumber, frimwareversion, category, currentVersion, appId, manulaCheck);
        return mCheckUpdatePojoMutableLiveData;
    }
}
