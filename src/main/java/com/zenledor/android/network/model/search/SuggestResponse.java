package com.zenledor.android.network.model.search;

import com.zenledor.android.models.home_content.Video;

import java.util.Collections;
import java.util.List;

import r6.c_2;

public class SuggestResponse {
	@c_2("total")
	private int total;

	@c_2("titles")
	private List<Video> titles;

	@c_2("people")
	private List<Person> people;

	/**
	 * total is not derived from the sizes of titles and people.
	 */
	public int total() { return total; }
	public List<Video> titles() {
		return titles == null ? Collections.emptyList() : titles;
	}
	public List<Person> people() {
		return people == null ? Collections.emptyList() : people;
	}

	public static class Person {
		@c_2("id")
		public long id;

		@c_2("name")
		public String name;

		/** Anything other than "director" counts as an actor. */
		@c_2("role")
		public String role;

		/**
		 * Case-sensitive check. A null role, "Director" or any other value returns true.
		 */
		public boolean isActor() {
			return !"director".equals(role);
		}
	}
}
