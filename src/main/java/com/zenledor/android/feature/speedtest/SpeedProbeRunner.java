package com.zenledor.android.feature.speedtest;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one probe download and feeds the body to a {@link SpeedProbe}. The call is cancelled as
 * soon as the probe has a result; a watchdog cancels it when the response does not arrive in
 * time, and each body read is bounded by the source timeout. A cancellation through the
 * {@link CancelToken} yields an aborted result.
 */
public final class SpeedProbeRunner {

  private final OkHttpClient client;
  /**
   * A daemon thread, so the watchdog never keeps the process alive on its own; one thread serves
   * every probe.
   */
  private final ScheduledExecutorService watchdog =
      Executors.newSingleThreadScheduledExecutor(SpeedProbeRunner::daemonThread);

  public SpeedProbeRunner(OkHttpClient client) {
    this.client = client;
  }

  private static Thread daemonThread(Runnable r) {
    Thread t = new Thread(r, "speed-probe-watchdog");
    t.setDaemon(true);
    return t;
  }

  public SpeedTestResult runProbe(
      String embedUrl, SpeedTestConfig config, CancelToken cancelToken) {
    // A token already cancelled skips building the client and request.
    if (cancelToken.isCancelled()) {
      return SpeedTestResult.aborted();
    }
    var probeClient =
        client
            .newBuilder()
            .connectTimeout(config.headerTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(config.headerTimeoutMs, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(false)
            .cache(null)
            .build();

    Request request;
    try {
      // Identity encoding is requested so the bytes counted are the body bytes as sent.
      request =
          new Request.Builder()
              .url(embedUrl)
              .header("Accept-Encoding", "identity")
              .header("User-Agent", "exoplayer")
              .header("Cache-Control", "no-cache")
              .build();
    } catch (IllegalArgumentException bad) {
      // Invalid URL: no probe possible.
      return SpeedTestResult.down();
    }
    Call call = probeClient.newCall(request);
    // Attaching the call lets the token cancel it while it is in flight.
    cancelToken.attachCall(call);
    var timedOut = new AtomicBoolean();
    var watchdogFuture =
        watchdog.schedule(
            () -> {
              // Set before cancelling so the failure path can tell a watchdog cancel from a token
              // cancel.
              timedOut.set(true);
              call.cancel();
            },
            config.headerTimeoutMs,
            TimeUnit.MILLISECONDS);

    Response response;
    try {
      response = FirebasePerfOkHttpClient.execute(call);
    } catch (IOException e) {
      watchdogFuture.cancel(false);
      // No response: aborted when cancelled through the token (not the watchdog), else down.
      return cancelToken.isCancelled() && !timedOut.get()
          ? SpeedTestResult.aborted()
          : SpeedTestResult.down();
    }
    // The watchdog may still have fired just before this cancel, hence the timedOut check below.
    watchdogFuture.cancel(false);
    // try-with-resources closes the response on every return path.
    try (response) {
      // The watchdog fired: treat as down.
      if (timedOut.get()) {
        return SpeedTestResult.down();
      }
      var classification =
          ServerResponseClassifier.classify(
              response.code(), response.header("Content-Type"));
      // Only a kind not listed here goes on to measurement.
      switch (classification.responseClass) {
        case BROKEN_LINK:
          return SpeedTestResult.brokenLink(classification.detail);
        case BROKEN_SERVER:
          return SpeedTestResult.brokenServer(classification.detail);
        case DOWN:
          return SpeedTestResult.down();
        default:
          break;
      }
      var body = response.body();
      if (body == null) {
        return SpeedTestResult.down();
      }
      var sample = readWithProbe(body, config, cancelToken);
      // Stops the remaining download once the probe has its sample, which may come before the body
      // ends.
      call.cancel();
      // A null sample comes only from a failed read while the token was cancelled.
      if (sample == null) {
        return SpeedTestResult.aborted();
      }
      long realSize =
          ServerResponseClassifier.parseTotal(
              response.code(),
              response.header("Content-Range"),
              body.contentLength());
      return SpeedTestResult.measured(sample.bytesPerSecond, sample.totalBytes, realSize);
    }
  }

  private static SpeedProbe.ProbeSample readWithProbe(
      ResponseBody body, SpeedTestConfig config, CancelToken token) {
    var source = body.source();
    source.timeout().timeout(config.stallMs, TimeUnit.MILLISECONDS);
    var probe = new SpeedProbe(config, nowMs());
    // Each read hands the probe at most 64 KiB.
    byte[] buffer = new byte[64 * 1024];
    while (true) {
      // InterruptedIOException must be caught before IOException, its superclass, or the second
      // catch would not compile.
      try {
        var read = source.read(buffer);
        var now = nowMs();
        if (read == -1) {
          return probe.finish(now, SpeedProbe.StopReason.END);
        }
        var sample = probe.recordRead(now, read);
        if (sample != null) {
          return sample;
        }
      } catch (InterruptedIOException e) {
        // Read timed out: a stall, unless the probe was cancelled.
        return token.isCancelled() ? null : probe.finish(nowMs(), SpeedProbe.StopReason.STALL);
      } catch (IOException e) {
        // Read failed: an error, unless the probe was cancelled.
        return token.isCancelled() ? null : probe.finish(nowMs(), SpeedProbe.StopReason.ERROR);
      }
    }
  }

  private static long nowMs() {
    // nanoTime is monotonic, so wall-clock changes cannot skew the probe's elapsed times.
    return System.nanoTime() / 1_000_000L;
  }
}
