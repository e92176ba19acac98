/*
 * Reply to install registration giving an install id and secret as strings; serverTime is a
 * primitive, so it reads 0 when absent.
 */
package com.zenledor.android.network.model.security;

import com.zenledor.android.models.ReasonedResponse;

import com.google.gson.annotations.SerializedName;

public class InstallRegisterResponse extends ReasonedResponse {

	@SerializedName("install_id")
	public String installId;

	@SerializedName("install_secret")
	public String installSecret;

	@SerializedName("server_time")
	public long serverTime;
}
