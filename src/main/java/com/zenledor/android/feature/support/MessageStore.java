/*
 * Holds one support conversation in memory and flattens it into display rows. It keeps server
 * messages sorted newest-first by id, plus local drafts that are sending or have failed. enqueue
 * creates a draft with a fresh local id; replacePending swaps it for the server copy and
 * markFailed flags it, and retryPending turns a failed draft back to sending. addItems merges a
 * page and decides whether the stored hasMore flag may change. buildRows puts drafts, newest
 * first, ahead of server messages and emits a date label after each day's run of rows.
 */
package com.zenledor.android.feature.support;

import app.util.PersianDate;

import com.zenledor.android.network.model.support.SupportItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

public final class MessageStore {

	/**
	 * Date labels are computed in this fixed zone, so day boundaries do not follow the device's
	 * zone.
	 */
	private static final TimeZone timeZone = TimeZone.getTimeZone("Asia/Tehran");

	public enum SendStatus {
		SENT, SENDING, FAILED
	}

	public static final class PendingMessage {
		public final long id;
		public final String text;
		public final String imageUrl;
		public final long createdAt;
		/**
		 * The only mutable field; it starts as SENDING and is changed by markFailed and
		 * retryPending.
		 */
		SendStatus status = SendStatus.SENDING;

		PendingMessage(long id, String text, String imageUrl, long createdAt) {
			this.id = id;
			this.text = text;
			this.imageUrl = imageUrl;
			this.createdAt = createdAt;
		}

		boolean matchesContent(String text, String imageUrl) {
			// Null-aware match, so an image-only draft (text null) matches another image-only
			// draft with the same URL.
			return equalsNullable(this.text, text) && equalsNullable(this.imageUrl, imageUrl);
		}
	}

	public static final class DisplayRow {
		public enum RowType { MESSAGE, DATE }

		public final RowType type;
		public final SupportItem item;
		public final PendingMessage pendingMessage;
		public final SendStatus status;
		public final String dateLabel;

		private DisplayRow(RowType type, SupportItem item, PendingMessage pendingMessage,
				SendStatus status, String dateLabel) {
			this.type = type;
			this.item = item;
			this.pendingMessage = pendingMessage;
			this.status = status;
			this.dateLabel = dateLabel;
		}

		public long getTimestamp() {
			// Seconds since the epoch, taken from the server item when there is one.
			return item != null ? item.createdAt : pendingMessage.createdAt;
		}

		public boolean isOutgoing() {
			// Drafts have no item and always count as outgoing.
			return item == null || !item.fromSupport();
		}

		public String getGroupKey() {
			if (type == RowType.DATE) {
				return "d:" + dateLabel;
			}
			// The prefixes keep a server id and a local id with the same number from colliding.
			return item != null ? "s:" + item.id : "p:" + pendingMessage.id;
		}
	}

	// Keyed by server id, highest (newest) first.
	private final TreeMap itemsById = new TreeMap<>(Collections.reverseOrder());
	/**
	 * Drafts in the order they were enqueued, oldest first.
	 */
	private final List pending = new ArrayList<>();
	private boolean hasMore;
	/**
	 * Starts at 1 and only increases, so local ids are never reused within one store.
	 */
	private long nextLocalId = 1;

	public void addItems(List list, boolean hasMore) {
		// Sampled before the merge so the check below can tell whether this page reached older
		// messages.
		long previousOldest = oldestId();
		for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
			SupportItem item = (SupportItem) iterator.next();
			// A duplicate id replaces the stored item, so re-fetched pages update in place.
			itemsById.put(item.id, item);
		}

		// hasMore changes only when the store was empty, the page reached older ids, or the page
		// was empty. With oldest id 50, a page of ids 60..55 leaves the flag as it was, while a
		// page of 49..40 updates it.
		if (previousOldest == 0 || oldestId() < previousOldest || list.isEmpty()) {
			this.hasMore = hasMore;
		}
	}

	public PendingMessage enqueue(String text, String imageUrl) {
		// Surrounding spaces are trimmed, and whitespace-only text becomes null.
		String normalizedText = text == null || text.trim().isEmpty() ? null : text.trim();
		if (normalizedText == null && imageUrl == null) {
			return null;
		}

		for (Iterator iterator = pending.iterator(); iterator.hasNext(); ) {
			PendingMessage m = (PendingMessage) iterator.next();
			// An identical draft that is still sending blocks a new one; failed drafts with the
			// same content do not.
			if (m.status == SendStatus.SENDING && m.matchesContent(normalizedText, imageUrl)) {
				return null;
			}
		}

		PendingMessage message = new PendingMessage(nextLocalId++, normalizedText, imageUrl,
				System.currentTimeMillis() / 1000);
		pending.add(message);
		return message;
	}

	public void replacePending(long localId, SupportItem serverItem) {
		PendingMessage draft = findPendingById(localId);
		if (draft != null) {
			pending.remove(draft);
		}

		// The server item is inserted even when no draft with that local id exists.
		itemsById.put(serverItem.id, serverItem);
	}

	public void markFailed(long localId) {
		PendingMessage draft = findPendingById(localId);
		if (draft != null) {
			// Unknown ids are ignored.
			draft.status = SendStatus.FAILED;
		}
	}

	public PendingMessage retryPending(long localId) {
		PendingMessage draft = findPendingById(localId);
		// Only FAILED drafts can be retried; the same draft object is returned so the caller
		// resends its content.
		if (draft == null || draft.status != SendStatus.FAILED) {
			return null;
		}

		draft.status = SendStatus.SENDING;
		return draft;
	}

	public long oldestId() {
		// With reverse ordering, lastKey is the smallest id, which is the oldest message; 0 means
		// the store is empty.
		return itemsById.isEmpty() ? 0 : (long) itemsById.lastKey();
	}

	public long lastSupportId() {
		// Values come newest first, so the first support-sent item is the highest-id reply.
		for (Iterator iterator = itemsById.values().iterator(); iterator.hasNext(); ) {
			SupportItem item = (SupportItem) iterator.next();
			if (item.fromSupport()) {
				return item.id;
			}
		}

		return 0;
	}

	public boolean hasMore() {
		return hasMore;
	}

	private PendingMessage findPendingById(long localId) {
		for (Iterator iterator = pending.iterator(); iterator.hasNext(); ) {
			PendingMessage m = (PendingMessage) iterator.next();
			if (m.id == localId) {
				return m;
			}
		}

		return null;
	}

	public List buildRows() {
		List source = new ArrayList<>();
		// Walks drafts backwards so the newest draft comes first.
		for (int i = pending.size() - 1; i >= 0; i--) {
			PendingMessage message = (PendingMessage) pending.get(i);
			source.add(new DisplayRow(DisplayRow.RowType.MESSAGE, null, message, message.status, null));
		}

		for (Iterator iterator = itemsById.values().iterator(); iterator.hasNext(); ) {
			SupportItem item = (SupportItem) iterator.next();
			source.add(new DisplayRow(DisplayRow.RowType.MESSAGE, item, null, SendStatus.SENT, null));
		}

		// Rows run newest first, so each day's label comes after that day's messages.
		List rows = new ArrayList<>();
		String previousDate = null;
		for (Iterator iterator = source.iterator(); iterator.hasNext(); ) {
			DisplayRow row = (DisplayRow) iterator.next();
			String date = formatDate(row.getTimestamp());
			// A date change emits the label of the day just finished. Days A, A, B give A, A,
			// label A, B, label B.
			if (previousDate != null && !previousDate.equals(date)) {
				rows.add(new DisplayRow(DisplayRow.RowType.DATE, null, null, SendStatus.SENT, previousDate));
			}

			rows.add(row);
			previousDate = date;
		}

		// Closes the last, oldest day; an empty store returns an empty list.
		if (previousDate != null) {
			rows.add(new DisplayRow(DisplayRow.RowType.DATE, null, null, SendStatus.SENT, previousDate));
		}

		return rows;
	}

	private static boolean equalsNullable(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	static String formatDate(long ts) {
		// Seconds are converted to milliseconds before the zone-aware date is built.
		return PersianDate.fromMillis(ts * 1000, timeZone).formatFull();
	}
}
