/*
 * Retrofit interface that fetches the app configuration and, separately, a response from the test
 * endpoint.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.network.model.config.Configuration;
import com.zenledor.android.network.model.test;

import retrofit2.http.GET;

public interface ConfigurationApi {

    @GET("config")
    Call<Configuration> getConfigurationData();


    @GET("test")
    Call<test> gettesturl();

}
