/*
 * Declares the server calls as Retrofit form-encoded POSTs, each resolved against the shared
 * client's base URL. They cover update checks for one app or several, fetching the firmware app
 * list, confirming an update state, registering the device and sending its FCM token. Five of the
 * six calls send the box's make, model and serial number. Each returns a Call that the caller must
 * execute or enqueue.
 */
package com.apps.updater.server.retrofit;

import com.apps.updater.server.model.BaseResponse;
import com.apps.updater.server.model.CheckUpdateResponse;
import com.apps.updater.update.CheckUpdatePojo;
import com.apps.updater.update.RegistrationResponse;
import com.apps.updater.update.UpdateAppsPojo;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RetrofitDataService {

    /**
     * Each parameter becomes a form field under its annotated name, so iccid and packageName are
     * sent as serialNumber and appPackage; manualCheckUpdate travels as a string.
     */
    @FormUrlEncoded
    @POST("checkupdates")
    Call<CheckUpdatePojo> checkAppsUpdate(@Field("stbMake") String stbMake,
                                          @Field("stbModel") String stbModel,
                                          @Field("serialNumber") String iccid,
                                          @Field("firmwareVersion") String firmwareVersion,
                                          @Field("category") String category,
                                          @Field("currentVersion") String currentVersion,
                                          @Field("appPackage") String packageName,
                                          @Field("manualCheckUpdate") String manualCheckUpdate);

    /**
     * Sends only an integer type field and is the one call whose reply is parsed into
     * CheckUpdateResponse.
     */
    @FormUrlEncoded
    @POST("checkmultipleapps")
    Call<CheckUpdateResponse> checkUpdate(@Field("type") int type);

    @FormUrlEncoded
    @POST("getFwApps")
    Call<UpdateAppsPojo> getAppsUpdate(@Field("stbMake") String stbMake,
                                       @Field("stbModel") String stbModel,
                                       @Field("serialNumber") String iccid,
                                       @Field("firmwareVersion") String currentVersion);

    /**
     * Reports a state string for the given category, package and version; the reply is parsed only
     * as the common BaseResponse.
     */
    @FormUrlEncoded
    @POST("fwupdateconfirmation")
    Call<BaseResponse> updateStatusToServer(@Field("stbMake") String stbMake,
                                       @Field("stbModel") String stbModel,
                                       @Field("serialNumber") String iccid,
                                       @Field("category") String category,
                                       @Field("appPackage") String packageName,
                                       @Field("version") String version,
                                       @Field("state") String state);

    @FormUrlEncoded
    @POST("register")
    Call<RegistrationResponse> registerDevice(@Field("stbMake") String stbMake,
                                              @Field("stbModel") String stbModel,
                                              @Field("serialNumber") String iccid,
                                              @Field("firmwareVersion") String currentVersion);
    @FormUrlEncoded
    @POST("updatefcmtoken")
    Call<BaseResponse> updateFCMTokenToServer(@Field("stbMake") String stbMake,
                                              @Field("stbModel") String stbModel,
                                              @Field("serialNumber") String iccid,
                                              @Field("fcmToken") String fcmToken);



}
