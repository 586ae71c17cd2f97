/*
 * Lazily builds one shared Retrofit instance whose base URL is the build's SERVER_URL plus
 * "/application/", with a Gson converter that also writes null fields. Callers reach it through
 * getInstance and then getRetrofitServerInstance.
 */
package com.apps.updater.server.retrofit;

import com.apps.updater.BuildConfig;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClientInstance {
    private static final String TAG = RetrofitClientInstance.class.getSimpleName();
    private static RetrofitClientInstance retroFitClient;
    private Retrofit retrofitServer;

    private RetrofitClientInstance() {
        // Retrofit rejects a base URL that does not end in a slash, and the appended path supplies
        // it.
        retrofitServer = new Retrofit.Builder()
                .baseUrl(BuildConfig.SERVER_URL + "/application/")
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().serializeNulls().create()))
                .build();
    }


    public static RetrofitClientInstance getInstance() {
        if (retroFitClient == null) {
            retroFitClient = new RetrofitClientInstance();
        }
        return retroFitClient;
    }

    public Retrofit getRetrofitServerInstance() {
        return retrofitServer;
    }

}
