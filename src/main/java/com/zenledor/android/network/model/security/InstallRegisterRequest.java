package com.zenledor.android.network.model.security;

import r6.c_2;

/**
 * Fields start unset and nothing here fills them. flags stays null until a Flags object is
 * assigned.
 */
public class InstallRegisterRequest {

	@c_2("client")
	public String client;

	@c_2("version_code")
	public int versionCode;

	@c_2("version_name")
	public String versionName;

	@c_2("sdk")
	public int sdk;

	@c_2("abi")
	public String abi;

	@c_2("manufacturer")
	public String manufacturer;

	@c_2("model")
	public String model;

	@c_2("cert_sha256")
	public String certSha256;

	@c_2("device_hint")
	public String deviceHint;

	// Nested under "flags" on the wire.
	@c_2("flags")
	public Flags flags;

	/**
	 * Each flag is false unless set.
	 */
	public static class Flags {
		@c_2("rooted") public boolean rooted;
		@c_2("hooked") public boolean hooked;
		@c_2("debuggable") public boolean debuggable;
		@c_2("emulator") public boolean emulator;
		@c_2("keystore_fallback") public boolean keystoreFallback;
		@c_2("probe_error") public boolean probeError;
	}
}
