package com.zenledor.android.network.model.support;

import r6.c_2;

/**
 * One message in the support conversation. {@code from} is either "user"
 * or "support".
 */
public class SupportItem {
	public static final String FROM_USER = "user";
	public static final String FROM_SUPPORT = "support";

	@c_2("id") public long id;
	/**
	 * Defaults to the user side, so an item with no sender makes fromSupport() return false.
	 */
	@c_2("from") public String from = FROM_USER;
	@c_2("text") public String text = "";
	@c_2("is_ai") public boolean isAi;
	@c_2("image_url") public String imageUrl;
	@c_2("created_at") public long createdAt;

	/**
	 * Case-sensitive. null or any value other than "support" returns false.
	 */
	public boolean fromSupport() { return FROM_SUPPORT.equals(from); }
}
