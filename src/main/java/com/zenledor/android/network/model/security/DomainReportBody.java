package com.zenledor.android.network.model.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import r6.c_2;

public class DomainReportBody {
	@c_2("reports")
	public List<Item> reports = new ArrayList<>();

	public static class Item {
		@c_2("host")
		public String host;

		@c_2("kind")
		public String kind;

		@c_2("http_code")
		public Integer httpCode;

		@c_2("network")
		public String network;

		@c_2("occurred_at")
		public long occurredAt;

		/**
		 * Value equality over all five fields, so two reports with the same values count as one in
		 * a HashSet.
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
			// Must hash the same fields as equals to stay consistent with it. occurredAt is boxed
			// here.
			return Objects.hash(host, kind, httpCode, network, occurredAt);
		}
	}
}
