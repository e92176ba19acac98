package com.zenledor.android.network.model.push;

import java.util.List;

import r6.c_2;

public class PushEventsBody {
	@c_2("shown")
	public final List<Long> shown;
	
	@c_2("opened")
	public final List<Long> opened;
	
	/**
	 * Both lists are stored as passed, without a copy, and null stays null.
	 */
	public PushEventsBody(List<Long> shown, List<Long> opened) {
		this.shown = shown;
		this.opened = opened;
	}
}
