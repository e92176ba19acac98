package com.zenledor.android.network.model.support;

import com.google.gson.annotations.SerializedName;

/**
 * One message in the support conversation. {@code from} is either "user"
 * or "support".
 */
public class SupportItem {
	public static final String FROM_USER = "user";
	public static final String FROM_SUPPORT = "support";

	@SerializedName("id") public long id;
	/**
	 * Defaults to the user side, so an item with no sender makes fromSupport() return false.
	 */
	@SerializedName("from") public String from = FROM_USER;
	@SerializedName("text") public String text = "";
	@SerializedName("is_ai") public boolean isAi;
	@SerializedName("image_url") public String imageUrl;
	@SerializedName("created_at") public long createdAt;

	/**
	 * Case-sensitive. null or any value other than "support" returns false.
	 */
	public boolean fromSupport() { return FROM_SUPPORT.equals(from); }
}
