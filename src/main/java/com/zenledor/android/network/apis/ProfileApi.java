/*
 * Retrofit interface that reads a profile summary and updates the profile through a multipart post
 * with text fields and an image.
 */
package com.zenledor.android.network.apis;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;

import com.zenledor.android.network.model.ResponseStatus;
import com.zenledor.android.network.model.profile.ProfileSummary;

import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ProfileApi {

    @GET("profile/summary")
    Call<ProfileSummary> summary();

    /**
     * Each text value is a RequestBody part named by its annotation, while the image is a
     * MultipartBody.Part that carries its own name, so its annotation has none.
     */
    @Multipart
    @POST("update_profile_application")
    Call<ResponseStatus> updateProfile(@Part("name") RequestBody name,
                                       @Part("email") RequestBody email,
                                       @Part("phone") RequestBody phone,
                                       @Part MultipartBody.Part image,
                                       @Part("gender") RequestBody gender);
}
