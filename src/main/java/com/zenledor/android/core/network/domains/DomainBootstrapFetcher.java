package com.zenledor.android.core.network.domains;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Fetches the bootstrap document from every mirror in parallel and returns the one with the highest issuedAt. */
public class DomainBootstrapFetcher {

    private final OkHttpClient client;
    private final List<String> urls;
    private final BootstrapSource bootstrapSource;

    public DomainBootstrapFetcher(
        OkHttpClient client,
        List<String> urls,
        BootstrapSource bootstrapSource
    ) {
        this.client = client.newBuilder().callTimeout(10, TimeUnit.SECONDS).build();
        // Copied, so later changes to the caller's list don't affect fetching.
        this.urls = new ArrayList<>(urls);
        this.bootstrapSource = bootstrapSource;
    }

    /** Reads the body, giving up once more than 64 KB has been read. */
    static String readBody(ResponseBody body) throws IOException {
        BufferedSource source = body.source(); // streams; won't slurp it all
        Buffer buf = new Buffer();
        // Reads in 8192-byte chunks and checks the limit after each read. A body of exactly 65,536
        // bytes is accepted; anything larger returns null.
        while (source.read(buf, 8192) != -1) {
            if (buf.size() > 64 * 1024) {
                return null; // too large -> reject
            }
        }
        return buf.readUtf8();
    }

    /**
     * Fetches the document from every configured source in parallel and returns the one with
     * the highest issuedAt that {@code decoder} accepts, or null if none did. Waits at most
     * 11 seconds.
     */
    public String fetchBest(SignedEnvelopeDecoder decoder) {
        // With nothing to fetch, returns at once instead of waiting on the latch.
        if (urls.isEmpty() && bootstrapSource == null) return null;
        // +1 for the bootstrap source (see below).
        final CountDownLatch latch = new CountDownLatch(urls.size() + (bootstrapSource == null ? 0 : 1));
        final List<Call> calls = new ArrayList<>();
        final ResultHolder results = new ResultHolder(decoder);

        // Feed the bootstrap source into the same highest-issuedAt selection as the mirrors,
        // on a daemon thread. The latch is counted down in a finally so a thread that throws
        // can't stall the caller for the full timeout.
        if (bootstrapSource != null) {
            Thread bootstrap = new Thread(() -> {
                try {
                    results.offer(bootstrapSource.getText());
                } catch (Exception ignored) {
                } finally {
                    latch.countDown();
                }
            }, "bootstrap-txt");
            bootstrap.setDaemon(true);
            bootstrap.start();
        }

        for (final String url : urls) {
            final Request request;
            try {
                request = new Request.Builder()
                    .url(url)
                    .header("Cache-Control", "no-cache")
                    .get()
                    .build();
            } catch (IllegalArgumentException e) {
                // A URL the builder rejects still counts down; otherwise the caller would wait the
                // full 11 seconds.
                latch.countDown();
                continue;
            }
            final Call call = client.newCall(request);
            calls.add(call);
            FirebasePerfOkHttpClient.enqueue(call, new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    latch.countDown();
                }
                @Override public void onResponse(Call call, Response response) {
                    try (ResponseBody body = response.body()) {
                        // Non-2xx or oversized responses are passed as null.
                        String text = (response.isSuccessful()
                            && body != null && body.contentLength() <= 64 * 1024)
                            ? readBody(body) : null;
                        // A null text is ignored by offer.
                        results.offer(text);
                    } catch (Exception ignored) {
                        // treat as absent
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }

        try {
            // The await result is not checked. After 11 seconds, whatever has been offered so far
            // is returned, and late callbacks can still offer after get.
            latch.await(11, TimeUnit.SECONDS); // slightly > client timeout
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Call call : calls) {
            call.cancel(); // stop however many were still in flight
        }
        return results.get();
    }

    /**
     * Thread-safe holder of the winning document: among documents that {@link SignedEnvelopeDecoder}
     * accepts, the one with the highest issuedAt wins.
     */
    private static final class ResultHolder {
        private final SignedEnvelopeDecoder validator;
        private String text;
        /**
         * Starts at Long.MIN_VALUE so any accepted document wins the first comparison.
         */
        private long timestamp = Long.MIN_VALUE;

        ResultHolder(SignedEnvelopeDecoder validator) {
            this.validator = validator;
        }

        void offer(String candidate) {
            // Decoding runs outside the lock, so one slow validation doesn't hold up other offers.
            DomainEnvelope envelope = candidate == null ? null : validator.decode(candidate);
            if (envelope == null) return;
            synchronized (this) {
                // Strict comparison: on equal issuedAt, the document offered first is kept.
                if (envelope.issuedAt > timestamp) {
                    timestamp = envelope.issuedAt;
                    text = candidate;
                }
            }
        }

        synchronized String get() {
            return text;
        }
    }

    public interface BootstrapSource {
        String getText();
    }
}
