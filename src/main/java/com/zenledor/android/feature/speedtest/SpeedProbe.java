package com.zenledor.android.feature.speedtest;

import java.util.Arrays;

/**
 * Adaptive sliding-window speed probe. After a warmup period the bytes read are recorded into
 * fixed-duration buckets, and every read is checked against the stop conditions.
 *
 * <p>The clock (nowMs) is an input: monotonic ms (System.nanoTime).
 *
 * <p>Stop = 1st of: BYTES (size cap) / TIME (deadline) / STALL / STABLE (steady speed). The
 * evaluator is a pure static method over a snapshot.
 */
public final class SpeedProbe {

  /** Why measurement terminated. */
  public enum StopReason {
    /** Size cap reached. */
    BYTES,
    /** Time limit reached. */
    TIME,
    /** Reads stalled. */
    STALL,
    /** Speed stable. */
    STABLE,
    /** Body ended. */
    END,
    /** Source read failed. */
    ERROR
  }

  /**
   * Measurement snapshot: elapsed time since warmup, cumulative bytes, time since the last read
   * and the recent windowed rates.
   */
  static final class ProbeInput {
    final long elapsedMs;
    final long bytes;
    final long sinceLastMs;
    final double[] recentRates;

    ProbeInput(long elapsedMs, long bytes, long sinceLastMs, double... recentRates) {
      this.elapsedMs = elapsedMs;
      this.bytes = bytes;
      this.sinceLastMs = sinceLastMs;
      this.recentRates = recentRates;
    }
  }

  /**
   * Measurement result: stop reason, speed in bytes/s and total bytes read.
   */
  public static final class ProbeSample {
    public final StopReason phase;
    public final long bytesPerSecond;
    public final long totalBytes;

    ProbeSample(StopReason phase, long bytesPerSecond, long totalBytes) {
      this.phase = phase;
      this.bytesPerSecond = bytesPerSecond;
      this.totalBytes = totalBytes;
    }
  }

  /**
   * True when the last stableBuckets rates have a positive mean and a coefficient of variation
   * no higher than stableRatio; false when there are fewer rates than that.
   */
  static boolean isStable(double[] bins, SpeedTestConfig config) {
    // Only the last stableBuckets rates are examined; earlier ones are ignored.
    int n = config.stableBuckets;
    if (bins.length < n) {
      return false;
    }
    double sum = 0;
    int from = bins.length - n;
    for (int i = from; i < bins.length; i++) {
      sum += bins[i];
    }
    double mean = sum / n;
    // Written as a negated comparison so a NaN mean is rejected too; a zero mean would make the
    // ratio divide by zero.
    if (!(mean > 0)) {
      return false;
    }
    double variance = 0;
    for (int i = bins.length - n; i < bins.length; i++) {
      variance += (bins[i] - mean) * (bins[i] - mean);
    }
    // Population deviation over n. Example: rates 90 and 110 give mean 100, deviation 10, ratio
    // 0.1.
    return Math.sqrt(variance / n) / mean <= config.stableRatio;
  }

  /**
   * Median of the first count values; 0 when count is 0.
   */
  static double median(double[] values, int count) {
    if (count == 0) {
      return 0;
    }
    // Copying keeps the caller's array in its original order and drops values past count.
    double[] sorted = Arrays.copyOf(values, count);
    Arrays.sort(sorted);
    int mid = count / 2;
    // An even count averages the two middle values, e.g. 1, 2, 3, 4 gives 2.5.
    return count % 2 == 1 ? sorted[mid] : (sorted[mid - 1] + sorted[mid]) / 2.0;
  }

  private final SpeedTestConfig config;
  private final int bucketCount;

  /**
   * -1 marks that no read has happened yet; warmupEnd uses -1 for warmup still running.
   */
  private long startMs = -1;
  private long warmupEnd = -1;
  private long[] buckets = new long[32];
  private long bytesTotal;
  private long bytesSinceWarmup;
  private long lastReadMs;
  private boolean finished;

  public SpeedProbe(SpeedTestConfig config, long nowMs) {
    this.config = config;
    // Rounded and clamped to at least 1. Example: windowMs 4,000,000 and bucketMs 1,000,000
    // give 4; a ratio of 0.4 would round to 0 and becomes 1.
    this.bucketCount = (int) Math.max(1, Math.round((double) config.windowMs / config.bucketMs));
    this.lastReadMs = nowMs;
  }

  /**
   * Records a read and returns the final sample once a stop condition is met; null otherwise
   * or once the probe has finished.
   */
  public ProbeSample recordRead(long now, int bytes) {
    if (finished) {
      return null;
    }
    bytesTotal += bytes;
    lastReadMs = now;
    // The first read only starts the clock; its bytes reach bytesTotal but no bucket.
    if (startMs < 0) {
      startMs = now;
    } else if (warmupEnd < 0) {
      // Warmup: bytes count toward the total but are not bucketed until it ends.
      if (now - startMs >= config.warmupMs) {
        // The read that ends warmup is not bucketed either; bucketing starts with the next read.
        warmupEnd = now;
      }
    } else {
      bytesSinceWarmup += bytes;
      // Index is elapsed time since warmupEnd divided by bucketMs, e.g. bucketMs 250 and 600
      // elapsed gives bucket 2.
      int bucket = (int) ((now - warmupEnd) / config.bucketMs);
      if (bucket >= buckets.length) {
        // Grows to at least bucket + 1, so a long gap between reads cannot index past the array.
        buckets = Arrays.copyOf(buckets, Math.max(bucket + 1, buckets.length * 2));
      }
      buckets[bucket] += bytes;
    }
    return evaluatePhase(now);
  }

  /** Windowed rates in bytes/sec; empty before warmupEnd. */
  private double[] binRates(long elapsedMs) {
    if (warmupEnd < 0) {
      return new double[0];
    }
    long chunk = config.bucketMs;
    // Example: bucketCount 4 and 6 filled buckets give 3 rates, over buckets 0-3, 1-4 and 2-5; the
    // bucket still filling is never included.
    int filled = (int) (elapsedMs / chunk);
    int count = filled - bucketCount + 1;
    if (count <= 0) {
      return new double[0];
    }
    // Each rate averages the bytes of bucketCount consecutive buckets.
    double windowSeconds = bucketCount * chunk / 1000.0;
    double[] rates = new double[count];
    for (int k = bucketCount; k <= filled; k++) {
      long bytes = 0;
      for (int i = k - bucketCount; i < k; i++) {
        // Buckets past the array end had no reads and count as 0.
        bytes += i < buckets.length ? buckets[i] : 0;
      }
      rates[k - bucketCount] = bytes / windowSeconds;
    }
    return rates;
  }

  /**
   * Speed in bytes/s: the median of the windowed rates, else the average since warmup, else (for
   * BYTES only) the average since the first read.
   */
  private ProbeSample buildSample(long now, StopReason phase) {
    // Before warmup ends the elapsed time is 0, so no windowed rates exist.
    long elapsedMs = warmupEnd < 0 ? 0 : now - warmupEnd;
    double[] rates = binRates(elapsedMs);
    double rate;
    // At least three windowed rates are needed for the median; fewer fall back to plain averages.
    if (rates.length >= 3) {
      rate = median(rates, rates.length);
    } else if (bytesSinceWarmup > 0 && elapsedMs > 0) {
      rate = bytesSinceWarmup / (elapsedMs / 1000.0);
    } else if (phase == StopReason.BYTES && startMs >= 0 && now > startMs) {
      rate = bytesTotal / ((now - startMs) / 1000.0);
    } else {
      rate = 0;
    }
    // totalBytes includes the warmup bytes even when the speed excludes them.
    return new ProbeSample(phase, Math.round(rate), bytesTotal);
  }

  /**
   * Ends the probe with the given reason (end of body, stall, error) and returns the sample.
   */
  public ProbeSample finish(long now, StopReason phase) {
    // Marking finished makes every later recordRead return null.
    finished = true;
    return buildSample(now, phase);
  }

  /** Checks the stop conditions at now; marks the probe finished when one applies. */
  private ProbeSample evaluatePhase(long now) {
    long elapsedMs = warmupEnd < 0 ? 0 : now - warmupEnd;
    ProbeInput in = new ProbeInput(elapsedMs, bytesTotal, now - lastReadMs, binRates(elapsedMs));
    StopReason phase = detectStopReason(in, config);
    if (phase == null) {
      return null;
    }
    finished = true;
    return buildSample(now, phase);
  }

  /**
   * Stop condition for a snapshot, checked in order BYTES, TIME, STALL, STABLE; null to go on.
   */
  static StopReason detectStopReason(ProbeInput in, SpeedTestConfig config) {
    // The first matching condition wins, so a size cap hit together with the deadline reports
    // BYTES.
    if (in.bytes >= config.maxBytes) {
      return StopReason.BYTES;
    }
    if (in.elapsedMs >= config.timeoutMs) {
      return StopReason.TIME;
    }
    if (in.sinceLastMs >= config.stallMs) {
      return StopReason.STALL;
    }
    // stableMinMs keeps a few early steady windows from ending the probe too soon.
    if (in.elapsedMs >= config.stableMinMs && isStable(in.recentRates, config)) {
      return StopReason.STABLE;
    }
    return null;
  }
}
