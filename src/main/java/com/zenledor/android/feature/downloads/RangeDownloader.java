/*
 * Downloads a URL into a caller-supplied sink through OkHttp, resuming from the sink's current
 * size with a Range header. download checks the response code and hands the body of a usable 200
 * or 206 to copyStream. copyStream writes the body in 64 KiB chunks, polling the listener for a
 * stop request and reporting progress. If the server ignores Range, reports a different start, or
 * answers 416 without matching the stored size, the sink is reset and the file restarts from zero,
 * with at most two requests per call. Every outcome comes back as a DownloadResult instead of an
 * exception.
 */
package com.zenledor.android.feature.downloads;

import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.Call;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Resumes a partial file with an HTTP Range request; resets if the host ignores Range. */
public final class RangeDownloader {
    private static final Pattern totalLengthPattern = Pattern.compile("/(\\d+)\\s*$");
    /**
     * Captures the start offset of a Content-Range value, such as 1000 in 'bytes 1000-1499/1500'.
     */
    private static final Pattern rangeStartPattern = Pattern.compile("bytes\\s+(\\d+)-");

    private final Call.Factory callFactory;

    public RangeDownloader(Call.Factory callFactory) {
        this.callFactory = callFactory;
    }

    /**
     * download reads size() as the resume offset and expects reset() to bring it back to zero;
     * write receives the following bytes in order.
     */
    public interface DownloadSink {
        long size() throws IOException;

        void write(byte[] buffer, int length) throws IOException;

        void reset();
    }

    /**
     * isStopped is polled before every read; onProgress gets the running byte count and a total
     * that may be -1 when unknown.
     */
    public interface DownloadListener {
        boolean isStopped();

        void onProgress(long downloaded, long total);
    }

    public enum DownloadStatus {
        DONE,
        EXPIRED,
        FAILED,
        INTERRUPTED,
        STOPPED
    }

    /**
     * Returns at once with STOPPED, with FAILED on a sink write error, or with INTERRUPTED on a
     * read error or null body; httpCode is 0 in every result built here.
     */
    private static DownloadResult copyStream(
            ResponseBody body,
            DownloadSink sink,
            DownloadListener listener,
            long downloaded,
            long parsedTotal) {
        if (body == null) {
            return new DownloadResult(DownloadStatus.INTERRUPTED, 0, downloaded, parsedTotal);
        }
        byte[] buffer = new byte[64 * 1024];
        var total = parsedTotal;
        try (var input = body.byteStream()) {
            while (true) {
                if (listener.isStopped()) {
                    return new DownloadResult(DownloadStatus.STOPPED, 0, downloaded, total);
                }
                var read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                try {
                    sink.write(buffer, read);
                } catch (IOException ioe) {
                    return new DownloadResult(DownloadStatus.FAILED, 0, downloaded, total);
                }
                downloaded += read;
                listener.onProgress(downloaded, total);
            }
        } catch (IOException ioe) {
            return new DownloadResult(DownloadStatus.INTERRUPTED, 0, downloaded, total);
        }
        // A known total that was not reached means the stream ended early: offset 1000, total 1500
        // and 300 bytes read leave 1300 and INTERRUPTED.
        if (total > 0 && downloaded < total) {
            return new DownloadResult(DownloadStatus.INTERRUPTED, 0, downloaded, total);
        }
        // With no known total, the bytes written are reported as the total.
        return new DownloadResult(DownloadStatus.DONE, 0, downloaded, total > 0 ? total : downloaded);
    }

    /**
     * After a network failure this reports how much actually reached the sink, falling back to the
     * size known before the request.
     */
    private static long sizeOrFallback(DownloadSink sink, long fallback) {
        try {
            return sink.size();
        } catch (IOException ignored) {
            return fallback;
        }
    }

    static long parseRangeStart(String contentRange) {
        if (contentRange == null) {
            return -1;
        }
        Matcher m = rangeStartPattern.matcher(contentRange);
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    static long parseTotalLength(String contentRange) {
        if (contentRange == null) {
            return -1;
        }
        Matcher m = totalLengthPattern.matcher(contentRange);
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    /**
     * A Content-Range total wins; otherwise the offset plus the body length is used, e.g. 1000 +
     * 500 = 1500; an unknown length gives -1.
     */
    private static long resolveTotal(long parsedTotal, long fromOffset, long contentLength) {
        if (parsedTotal > 0) return parsedTotal;
        if (contentLength < 0) return -1;
        return fromOffset + contentLength;
    }

    public DownloadResult download(String url, DownloadSink sink, DownloadListener listener,
            long expectedTotal) {
        long currentSize;
        try {
            currentSize = sink.size();
        } catch (IOException ioException) {
            return new DownloadResult(DownloadStatus.FAILED, 0, 0, -1);
        }
        // Each reset uses up one pass, so two passes without a returned result end in FAILED with
        // code 416.
        for (int resetCount = 0; resetCount < 2; resetCount++) {
            var builder = new Request.Builder().url(url);
            // An empty sink sends no Range header, so a fresh download asks for the whole file.
            if (currentSize > 0) {
                builder.header("Range", "bytes=" + currentSize + "-");
            }
            var request = builder.build();
            try (var response = FirebasePerfOkHttpClient.execute(callFactory.newCall(request))) {
                int responseCode = response.code();
                // A 416 means the offset is at or past the end. If the total from Content-Range,
                // or else expectedTotal, equals the stored size, the file is complete; otherwise
                // the partial data is discarded and the next pass starts over.
                if (responseCode == 416) {
                    long total = parseTotalLength(response.header("Content-Range"));
                    if (total < 0) {
                        total = expectedTotal;
                    }
                    if (total == currentSize && currentSize > 0) {
                        return new DownloadResult(DownloadStatus.DONE, responseCode, currentSize, total);
                    }
                    sink.reset();
                    currentSize = 0;
                    continue;
                }
                // Reported as EXPIRED with no reset, so offset still gives the stored size.
                if (responseCode == 403
                        || responseCode == 410) {
                    return new DownloadResult(DownloadStatus.EXPIRED,
                            responseCode,
                            currentSize,
                            -1);
                }
                // Server errors, 408 and 429 are reported as INTERRUPTED, keeping the partial
                // data.
                if (responseCode >= 500
                        || responseCode == 408
                        || responseCode == 429) {
                    return new DownloadResult(DownloadStatus.INTERRUPTED,
                            responseCode,
                            currentSize,
                            -1);
                }
                if (responseCode != 200 && responseCode != 206) {
                    return new DownloadResult(DownloadStatus.FAILED,
                            responseCode,
                            currentSize,
                            -1);
                }
                if (responseCode == 206) {
                    long rangeStart = parseRangeStart(response.header("Content-Range"));
                    // Appending a range that starts anywhere but the stored size would misplace
                    // the bytes, so the sink is reset and the next pass asks from zero.
                    if (rangeStart != currentSize) {
                        sink.reset();
                        currentSize = 0;
                        continue;
                    }
                }
                // A 200 to a ranged request carries the whole file, so the partial data is dropped
                // and writing starts at zero.
                if (responseCode == 200
                        && currentSize > 0) {
                    sink.reset();
                    currentSize = 0;
                }
                var body = response.body();
                long contentLength = body == null ? -1 : body.contentLength();
                long parsedTotal;
                // A Range from 1000 with Content-Range 'bytes 1000-1499/1500' gives 1500; without
                // a total, a Content-Length of 500 gives 1000 + 500.
                if (responseCode == 206) {
                    parsedTotal = resolveTotal(parseTotalLength(response.header("Content-Range")), currentSize,
                            contentLength);
                } else {
                    parsedTotal = contentLength;
                }
                return copyStream(body, sink, listener, currentSize, parsedTotal);
            } catch (IOException ioException) {
                // On a request or network failure the sink is measured again, so bytes written
                // before the error are counted in offset.
                return new DownloadResult(DownloadStatus.INTERRUPTED, 0,
                        sizeOrFallback(sink, currentSize), -1);
            }
        }
        return new DownloadResult(DownloadStatus.FAILED, 416, currentSize, -1);
    }

    /**
     * offset is the byte count on the sink when the call ended, total is -1 when unknown, and
     * httpCode is 0 when no response code applies.
     */
    public static final class DownloadResult {
        public final DownloadStatus status;
        public final int httpCode;
        public final long offset;
        public final long total;

        DownloadResult(DownloadStatus status, int httpCode, long offset, long total) {
            this.status = status;
            this.httpCode = httpCode;
            this.offset = offset;
            this.total = total;
        }
    }
}
