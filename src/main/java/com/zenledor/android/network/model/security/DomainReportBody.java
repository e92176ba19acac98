/*
 * Request body gathering report items into a list that starts empty rather than null, so callers
 * can add without a null check.
 */
package com.zenledor.android.network.model.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.google.gson.annotations.SerializedName;

public class DomainReportBody {
	@SerializedName("reports")
	public List<Item> reports = new ArrayList<>();

	public static class Item {
		@SerializedName("host")
		public String host;

		@SerializedName("kind")
		public String kind;

		/**
		 * Boxed so a report without an HTTP code carries null rather than 0.
		 */
		@SerializedName("http_code")
		public Integer httpCode;

		@SerializedName("network")
		public String network;

		@SerializedName("occurred_at")
		public long occurredAt;

		/**
		 * Two items are equal when all five fields match, with null-safe checks on the object
		 * fields. A HashSet can then drop repeated reports of the same host, kind, code, network
		 * and time.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Item)) return false;
			Item other = (Item) o;
			return occurredAt == other.occurredAt
					&& Objects.equals(host, other.host)
					&& Objects.equals(kind, other.kind)
					&& Objects.equals(httpCode, other.httpCode)
					&& Objects.equals(network, other.network);
		}

		@Override
		public int hashCode() {
			// Hashes exactly the fields compared in equals, so equal items always share a hash.
			return Objects.hash(host, kind, httpCode, network, occurredAt);
		}
	}
}
