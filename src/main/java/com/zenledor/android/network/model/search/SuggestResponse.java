/*
 * Gson model for a suggestion result holding a total count, titles as Video items and people as
 * Person entries. Both list accessors return an immutable empty list when the key is absent.
 */
package com.zenledor.android.network.model.search;

import com.zenledor.android.models.home_content.Video;

import java.util.Collections;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class SuggestResponse {
	@SerializedName("total")
	private int total;

	@SerializedName("titles")
	private List<Video> titles;

	@SerializedName("people")
	private List<Person> people;

	public int total() { return total; }
	public List<Video> titles() {
		return titles == null ? Collections.emptyList() : titles;
	}
	public List<Person> people() {
		return people == null ? Collections.emptyList() : people;
	}

	public static class Person {
		@SerializedName("id")
		public long id;

		@SerializedName("name")
		public String name;

		/** Anything other than "director" counts as an actor. */
		@SerializedName("role")
		public String role;

		/**
		 * Case-sensitive: "Director" or a null role also returns true.
		 */
		public boolean isActor() {
			return !"director".equals(role);
		}
	}
}
