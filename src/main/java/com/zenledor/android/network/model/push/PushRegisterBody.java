package com.zenledor.android.network.model.push;

import java.util.List;

import r6.c_2;

public class PushRegisterBody {
	@c_2("token")
	public final String token;
	
	@c_2("disabled_categories")
	public final List<String> disabledCategories;
	
	@c_2("app_version_code")
	public final int appVersionCode;
	
	public PushRegisterBody(String token, List<String> disabledCategories, int appVersionCode) {
		// A null token becomes "", so token is never null. disabledCategories gets no such
		// default.
		this.token = token == null ? "" : token;
		this.disabledCategories = disabledCategories;
		this.appVersionCode = appVersionCode;
	}
}
