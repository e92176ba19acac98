/*
 * Retrofit interface that fetches all packages from the all_package endpoint.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.network.model.AllPackage;

import retrofit2.http.GET;

public interface PackageApi {
    @GET("all_package")
    Call<AllPackage> getAllPackage();
}
