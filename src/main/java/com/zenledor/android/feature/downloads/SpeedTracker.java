package com.zenledor.android.feature.downloads;

import java.util.ArrayDeque;
import java.util.Deque;

/** Sliding-window byte-rate estimator. */
public final class SpeedTracker {
	private static final long STALE_AFTER_MS = 5000L;

	/**
	 * Each entry is {timeMs, totalBytes}, oldest first.
	 */
	private final Deque<long[]> samples = new ArrayDeque<>();

	/** Record a byte-count sample and drop samples older than {@link #STALE_AFTER_MS}, keeping at least two. */
	public void addSample(long nowMs, long totalBytes) {
		long[] last = samples.peekLast();
		// A total that went backwards makes the earlier samples invalid.
		if (last != null && totalBytes < last[1]) {
			samples.clear();
		}
		samples.addLast(new long[]{nowMs, totalBytes});
		// Two samples always survive, so samples at 0 and 10000 ms still give a speed.
		while (samples.size() > 2 && nowMs - samples.peekFirst()[0] > STALE_AFTER_MS) {
			samples.removeFirst();
		}
	}

	/** Return the average byte rate per second across the current window, or 0 with <2 samples. */
	public long currentSpeed() {
		if (samples.size() < 2) return 0L;
		long[] first = samples.peekFirst(), last = samples.peekLast();
		long dtMs = last[0] - first[0];
		// Samples with the same timestamp would divide by zero.
		return dtMs > 0L ? (last[1] - first[1]) * 1000L / dtMs : 0L;
	}
}
