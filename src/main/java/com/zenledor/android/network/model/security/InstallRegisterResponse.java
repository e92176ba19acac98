package com.zenledor.android.network.model.security;

import com.zenledor.android.models.ReasonedResponse;

import r6.c_2;

public class InstallRegisterResponse extends ReasonedResponse {

	@c_2("install_id")
	public String installId;

	@c_2("install_secret")
	public String installSecret;

	/**
	 * Primitive long, so it stays 0 when never assigned; there is no null to mark absence.
	 */
	@c_2("server_time")
	public long serverTime;
}
