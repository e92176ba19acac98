/*
 * Request body pairing two lists of Long values, sent as shown and opened; the constructor stores
 * both as given, null included.
 */
package com.zenledor.android.network.model.push;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class PushEventsBody {
	@SerializedName("shown")
	public final List<Long> shown;
	
	@SerializedName("opened")
	public final List<Long> opened;
	
	public PushEventsBody(List<Long> shown, List<Long> opened) {
		this.shown = shown;
		this.opened = opened;
	}
}
