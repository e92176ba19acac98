/*
 * Request body describing an install. It carries the client name, version code and name, SDK
 * level, ABI, manufacturer, model, a certificate SHA-256 string and a device hint, plus a nested
 * Flags object.
 */
package com.zenledor.android.network.model.security;

import com.google.gson.annotations.SerializedName;

public class InstallRegisterRequest {

	@SerializedName("client")
	public String client;

	@SerializedName("version_code")
	public int versionCode;

	@SerializedName("version_name")
	public String versionName;

	@SerializedName("sdk")
	public int sdk;

	@SerializedName("abi")
	public String abi;

	@SerializedName("manufacturer")
	public String manufacturer;

	@SerializedName("model")
	public String model;

	@SerializedName("cert_sha256")
	public String certSha256;

	@SerializedName("device_hint")
	public String deviceHint;

	// Nested under "flags" on the wire.
	@SerializedName("flags")
	public Flags flags;

	/**
	 * Each flag is a primitive, false unless set. If flags itself is null, Gson's default settings
	 * leave the whole object out.
	 */
	public static class Flags {
		@SerializedName("rooted") public boolean rooted;
		@SerializedName("hooked") public boolean hooked;
		@SerializedName("debuggable") public boolean debuggable;
		@SerializedName("emulator") public boolean emulator;
		@SerializedName("keystore_fallback") public boolean keystoreFallback;
		@SerializedName("probe_error") public boolean probeError;
	}
}
