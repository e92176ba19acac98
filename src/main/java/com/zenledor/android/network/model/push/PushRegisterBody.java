/*
 * Request body for push registration carrying a token, disabled category names and the app version
 * code.
 */
package com.zenledor.android.network.model.push;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class PushRegisterBody {
	@SerializedName("token")
	public final String token;
	
	@SerializedName("disabled_categories")
	public final List<String> disabledCategories;
	
	@SerializedName("app_version_code")
	public final int appVersionCode;
	
	public PushRegisterBody(String token, List<String> disabledCategories, int appVersionCode) {
		// A null token is sent as an empty string, while a null category list stays null, which
		// Gson's default settings leave out of the JSON.
		this.token = token == null ? "" : token;
		this.disabledCategories = disabledCategories;
		this.appVersionCode = appVersionCode;
	}
}
