/*
 * Downloads one URL as a set of byte-range parts on several worker threads, writing every chunk
 * through a DataSink at its absolute offset. download blocks the caller inside a session whose
 * awaitResult loop spawns workers; each worker claims the lowest-index unfinished part, sends a
 * Range request from that part's current offset, streams the body, then claims another. Claimed
 * parts, in-flight calls, thread counts and the first terminal status are shared under one lock,
 * and recording a status cancels every in-flight call so all workers wind down. Throttling lowers
 * the thread cap, an expired URL is refreshed once through the controller, and the caller gets the
 * status, its HTTP code and the thread limit reached.
 */
package app.download.ranged;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PartDownloader {
    private final Call.Factory client;
    // Captures the start offset of a "Content-Range: bytes <start>-<end>/<total>" header
    private static final Pattern contentRangePattern = Pattern.compile("bytes\\s+(\\d+)-");

    /**
     * getThreadLimit is read again at every limit check, so a change takes effect mid-download;
     * isCancelled is polled before each read and on every 100 ms wake-up; onPartComplete and
     * onProgress run on worker threads; refreshUrl is called at most once per download.
     */
    public interface DownloadController {
        int getThreadLimit();

        boolean isCancelled();

        void onPartComplete(DownloadPart part);

        void onProgress(long downloadedBytes);

        StatusInfo refreshUrl();
    }

    /**
     * withUrl carries the replacement URL and no status, while the other factories carry no URL
     * and the status to end with; a null answer or blank URL ends the download as EXPIRED unless a
     * status is given.
     */
    public static final class StatusInfo {
        final DownloadStatus status;
        final String url;

        private StatusInfo(String url, DownloadStatus status) {
            this.url = url;
            this.status = status;
        }

        public static StatusInfo expired() {
            return new StatusInfo(null, DownloadStatus.EXPIRED);
        }

        public static StatusInfo withUrl(String url) {
            return new StatusInfo(url, null);
        }

        public static StatusInfo changed() {
            return new StatusInfo(null, DownloadStatus.CHANGED);
        }

        public static StatusInfo rangeless() {
            return new StatusInfo(null, DownloadStatus.RANGELESS);
        }

        public static StatusInfo interrupted() {
            return new StatusInfo(null, DownloadStatus.INTERRUPTED);
        }
    }

    public enum DownloadStatus {
        DONE,
        RANGELESS,
        EXPIRED,
        STOPPED,
        INTERRUPTED,
        FAILED,
        CHANGED
    }

    /**
     * statusCode is the HTTP code behind the status, or 0 when it did not come from a response;
     * threadLimit starts at the controller's limit and is only lowered by throttling.
     */
    public static final class DownloadResult {
        public final DownloadStatus status;
        public final int statusCode;
        public final int threadLimit;

        DownloadResult(DownloadStatus status, int statusCode, int threadLimit) {
            this.status = status;
            this.statusCode = statusCode;
            this.threadLimit = threadLimit;
        }
    }

    /**
     * NEXT claims another part, STOP ends the worker, and YIELD ends it while giving back the slot
     * reserved in tryYield.
     */
    private enum StepResult {
        NEXT,
        STOP,
        YIELD
    }

    public PartDownloader(Call.Factory client) {
        this.client = client;
    }

    /**
     * Returns only after every worker started for this call has ended, so the sink gets no writes
     * afterwards.
     */
    public DownloadResult download(String url, List<DownloadPart> parts, DataSink sink, DownloadController controller) {
        return new DownloadSession(url, parts, sink, controller).awaitResult();
    }

    private final class DownloadSession {
        private final DataSink sink;
        private final DownloadController controller;
        private final Object lock = new Object();

        /**
         * Indices of parts held by a worker; findNextPart skips them so no part is fetched twice
         * at once.
         */
        private final Set<Integer> activeParts = new HashSet();
        /**
         * Calls executing or streaming, kept so setFinalStatus can cancel them.
         */
        private final Set<Call> activeCalls = new HashSet();
        /**
         * Every worker ever started; it only grows, and joinThreads waits on all of them.
         */
        private final List<Thread> threads = new ArrayList();
        /**
         * Cap lowered by reduceConcurrency and combined with the controller's limit in
         * getThreadLimit.
         */
        private int maxThreads = Integer.MAX_VALUE;

        private volatile String url;
        /**
         * Incremented on each refresh so a worker can tell whether the URL changed after it built
         * its request.
         */
        private volatile int urlVersion;
        /**
         * Set before the controller is asked, which allows one refresh per download.
         */
        private boolean urlRefreshed;
        private final Object urlLock = new Object();

        /**
         * First terminal status, or null while running; only the first setFinalStatus call sets
         * it.
         */
        private volatile DownloadStatus finalStatus;

        private int statusCode;
        private int threadLimit;
        private final List<DownloadPart> parts;
        /**
         * Workers started and not yet finished, including those leaving after a yield.
         */
        private int activeThreads;
        /**
         * Workers tryYield has told to exit that have not yet decremented activeThreads;
         * activeThreads minus this is the number still working.
         */
        private int yieldCount;
        /**
         * Requests whose response is still being handled, including while the body streams;
         * reduceConcurrency reads it to see whether others are running.
         */
        private int activeRequests;

        DownloadSession(String url, List<DownloadPart> parts, DataSink sink, DownloadController controller) {
            this.url = url;
            this.parts = parts;
            this.sink = sink;
            this.controller = controller;
        }

        /**
         * The controller's current limit capped by maxThreads, never below 1, so a controller
         * returning 0 still gets one worker.
         */
        private int getThreadLimit() {
            return Math.max(1, Math.min(this.controller.getThreadLimit(), this.maxThreads));
        }

        // Lowers the thread cap while other requests are running; otherwise the download is interrupted
        private void reduceConcurrency(int code) {
            synchronized (this.lock) {
                if (this.finalStatus == null && this.activeRequests > 1) {
                    // E.g. a 429 with three requests running and a limit of 6 sets the cap to 5;
                    // the caller stops its worker and its part becomes free for another worker.
                    this.maxThreads = Math.max(1, getThreadLimit() - 1);
                    this.threadLimit = Math.min(this.threadLimit, this.maxThreads);
                    this.lock.notifyAll();
                    return;
                }
            }
            setFinalStatus(DownloadStatus.INTERRUPTED, code);
        }

        /**
         * Matches the index field, not list position; findNextPart only returns indices from this
         * list, so runWorker never reaches the exception.
         */
        private DownloadPart findPart(int index) {
            for (DownloadPart part : this.parts) {
                if (part.index == index) {
                    return part;
                }
            }
            throw new IllegalStateException("no part " + index);
        }

        /**
         * Streams one 206 body into the sink until the part is complete; a read error propagates
         * as IOException, which requestPart turns into INTERRUPTED.
         */
        private StepResult downloadPart(ResponseBody body, DownloadPart part) throws IOException {
            if (body == null) {
                setFinalStatus(DownloadStatus.INTERRUPTED, 0);
                return StepResult.STOP;
            }
            byte[] buffer = new byte[65536];
            try {
                InputStream stream = body.byteStream();
                long checked = 0;

                while (true) {
                    try {
                        // Completion is checked before the stop conditions, so a part whose last
                        // bytes arrived is reported complete even if another worker already
                        // recorded a status.
                        if (part.isComplete()) {
                            if (stream != null) {
                                stream.close();
                            }
                            this.controller.onPartComplete(part);
                            return StepResult.NEXT;
                        } else if (this.finalStatus != null) {
                            if (stream != null) {
                                stream.close();
                            }
                            return StepResult.STOP;
                        } else if (this.controller.isCancelled()) {
                            setFinalStatus(DownloadStatus.STOPPED, 0);
                            if (stream != null) {
                                stream.close();
                            }
                            return StepResult.STOP;
                        } else {
                            // After every 1 MiB, give up the thread if too many workers are running
                            if (checked >= 1048576) {
                                checked = 0;
                                if (tryYield()) {
                                    if (stream != null) {
                                        stream.close();
                                    }
                                    return StepResult.YIELD;
                                }
                            }
                            // Never asks for more than the part's remaining bytes, so a server
                            // sending extra cannot write past the end; with 10 bytes left only 10
                            // are read. remaining is positive here because completion was checked
                            // first.
                            int size = (int) Math.min(65536, part.remaining());
                            int read = stream.read(buffer, 0, size);
                            // End of stream before the part is complete means the connection was
                            // cut short.
                            if (read < 0) {
                                setFinalStatus(DownloadStatus.INTERRUPTED, 0);
                                if (stream != null) {
                                    stream.close();
                                }
                                return StepResult.STOP;
                            }
                            try {
                                // Written at currentOffset before downloaded is advanced, so each
                                // chunk lands right after the previous one; a sink failure ends
                                // the download as FAILED rather than INTERRUPTED.
                                this.sink.write(part.currentOffset(), buffer, 0, read);
                            } catch (IOException e) {
                                setFinalStatus(DownloadStatus.FAILED, 0);
                                if (stream != null) {
                                    stream.close();
                                }
                                return StepResult.STOP;
                            }
                            part.downloaded += (long) read;
                            checked += (long) read;
                            // Reports the total across all parts after every chunk.
                            this.controller.onProgress(PartUtils.countDownloadedBytes(this.parts));
                        }
                    } catch (Throwable th2) {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (Throwable th) {
                                th2.addSuppressed(th);
                            }
                        }
                        throw th2;
                    }
                }
            } catch (Throwable th3) {
                throw rethrow(th3);
            }
        }

        /**
         * Only the first status and code are kept, so later failures caused by the shutdown, such
         * as the IOException from a cancelled call, do not replace them. Every call still cancels
         * all in-flight calls and wakes threads waiting on lock.
         */
        private void setFinalStatus(DownloadStatus status, int code) {
            synchronized (this.lock) {
                if (this.finalStatus == null) {
                    this.statusCode = code;
                    this.finalStatus = status;
                }
                for (Call call : new ArrayList<>(this.activeCalls)) {
                    call.cancel();
                }
                this.lock.notifyAll();
            }
        }

        /**
         * Requests from the current offset to the inclusive end, so a partly fetched part resumes:
         * start 0, 4096 downloaded and end 8388607 send bytes=4096-8388607. The loop repeats only
         * after a URL refresh.
         */
        private StepResult requestPart(DownloadPart part) {
            while (true) {
                if (part.isComplete()) {
                    this.controller.onPartComplete(part);
                    return StepResult.NEXT;
                }
                // Read before the URL so refreshUrl can tell whether another worker already
                // replaced the URL used here.
                int currentVersion = this.urlVersion;
                Request request = new Request.Builder()
                        .url(this.url)
                        .header("Range", "bytes=" + part.currentOffset() + "-" + part.end)
                        .build();
                Call call = PartDownloader.getClient(PartDownloader.this).newCall(request);
                // Checking the status and registering under the same lock means either nothing is
                // sent, or setFinalStatus finds this call and cancels it.
                synchronized (this.lock) {
                    if (this.finalStatus != null) {
                        return StepResult.STOP;
                    }
                    this.activeCalls.add(call);
                    this.activeRequests++;
                }
                // The response closes when the try exits, including on continue, and downloadPart
                // runs inside it, so the request counts as active until its body is read.
                try (Response response = FirebasePerfOkHttpClient.execute(call)) {
                    int httpStatus = response.code();
                    if (httpStatus != 206) {
                        // 200 means the range was ignored and 416 that it was refused; either way
                        // ranged download cannot continue.
                        if (httpStatus == 200 || httpStatus == 416) {
                            setFinalStatus(DownloadStatus.RANGELESS, httpStatus);
                            return StepResult.STOP;
                        } else if (httpStatus == 403 || httpStatus == 410) {
                            // Treated as an expired URL: refresh, then retry the same part.
                            if (!refreshUrl(currentVersion)) {
                                return StepResult.STOP;
                            }
                            // Retry the part with the refreshed URL
                            continue;
                        } else if (httpStatus == 429 || httpStatus == 503) {
                            reduceConcurrency(httpStatus);
                            return StepResult.STOP;
                        } else {
                            // Other 5xx and 408 end as INTERRUPTED; any other code, such as 404,
                            // ends as FAILED.
                            setFinalStatus((httpStatus >= 500 || httpStatus == 408) ? DownloadStatus.INTERRUPTED : DownloadStatus.FAILED, httpStatus);
                            return StepResult.STOP;
                        }
                    }
                    long contentStart = PartDownloader.parseContentRangeLength(response.header("Content-Range"));
                    // A missing or unparseable Content-Range is accepted; one starting elsewhere,
                    // e.g. bytes 0- for a request from 4096, ends as RANGELESS, since writing it
                    // at currentOffset would misplace data.
                    if (contentStart < 0 || contentStart == part.currentOffset()) {
                        return downloadPart(response.body(), part);
                    }
                    setFinalStatus(DownloadStatus.RANGELESS, httpStatus);
                    return StepResult.STOP;
                } catch (ConnectException e) {
                    reduceConcurrency(0);
                    return StepResult.STOP;
                } catch (IOException e2) {
                    setFinalStatus(DownloadStatus.INTERRUPTED, 0);
                    return StepResult.STOP;
                } finally {
                    synchronized (this.lock) {
                        this.activeCalls.remove(call);
                        this.activeRequests--;
                    }
                }
            }
        }

        /**
         * threads is copied under lock but joined without holding it, because each worker must
         * take lock in its finally block before it can end.
         */
        private void joinThreads() {
            List<Thread> pending;
            synchronized (this.lock) {
                pending = new ArrayList<>(this.threads);
            }
            for (Thread thread : pending) {
                boolean interrupted = false;
                while (thread.isAlive()) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        interrupted = true;
                        // STOPPED cancels in-flight calls so workers finish; joining continues
                        // until the thread is dead, and the interrupt flag is restored afterwards.
                        setFinalStatus(DownloadStatus.STOPPED, 0);
                    }
                }

                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Asks the controller for a new URL once; other workers that saw an older version just retry
        private boolean refreshUrl(int version) {
            // A separate lock, so workers and awaitResult are not blocked on lock while the
            // controller call runs.
            synchronized (this.urlLock) {
                if (this.finalStatus != null) {
                    return false;
                } else if (this.urlVersion != version) {
                    return true;
                } else if (this.urlRefreshed) {
                    setFinalStatus(DownloadStatus.EXPIRED, 403);
                    return false;
                } else {
                    this.urlRefreshed = true;
                    StatusInfo info = this.controller.refreshUrl();
                    // Code 403 is recorded for any refresh failure, even when the response that
                    // triggered it was 410.
                    if (info == null || info.url == null || info.url.isEmpty()) {
                        setFinalStatus(info != null && info.status != null ? info.status : DownloadStatus.EXPIRED, 403);
                        return false;
                    }
                    this.url = info.url;
                    // Bumping the version lets workers holding the old one retry instead of
                    // refreshing again.
                    this.urlVersion++;
                    return true;
                }
            }
        }

        /**
         * Incrementing yieldCount reserves the exit, so with activeThreads 6 and a limit of 4 the
         * first two callers yield (6 then 5 exceed 4) and the third sees 4 and keeps reading.
         */
        private boolean tryYield() {
            synchronized (this.lock) {
                if (this.finalStatus != null) {
                    return false;
                }
                int currentRunning = this.activeThreads - this.yieldCount;
                int limit = getThreadLimit();
                if (currentRunning > limit) {
                    this.yieldCount++;
                    return true;
                }
                return false;
            }
        }

        /**
         * Spawns workers until activeLimit is reached or there is a worker for each free
         * unfinished part; called with lock held from awaitResult, the only place threads are
         * created.
         */
        private void startThreads(int activeLimit) {
            int hidden = 0;
            for (DownloadPart part : this.parts) {
                if (!part.isComplete() && !this.activeParts.contains(part.index)) {
                    hidden++;
                }
            }
            // Workers running without a part, about to claim one of the free parts.
            int showing = this.activeThreads - this.activeParts.size();
            // E.g. 5 free parts, 3 workers of which 2 hold parts, and a limit of 4: showing is 1,
            // one thread starts, and the loop stops at the limit.
            while (this.activeThreads < activeLimit && hidden > showing) {
                Thread thread = new Thread(() -> {
                    runWorker();
                }, "download-part-" + this.threads.size());
                this.threads.add(thread);
                this.activeThreads++;
                showing++;
                thread.start();
            }
        }

        /**
         * Claims the lowest-index free part under lock, fetches it without the lock, and repeats
         * while parts finish; the finally block always gives back the thread count.
         */
        private void runWorker() {
            boolean releaseSlot = false;
            try {
                StepResult stepResult;
                do {
                    DownloadPart part;
                    synchronized (this.lock) {
                        // Excess workers exit here before claiming, which is how a lowered limit
                        // takes effect between parts.
                        if (this.finalStatus != null || this.activeThreads - this.yieldCount > getThreadLimit()) {
                            return;
                        }

                        int index = PartUtils.findNextPart(this.parts, this.activeParts);
                        if (index < 0) {
                            return;
                        }
                        this.activeParts.add(index);
                        part = findPart(index);
                    }
                    try {
                        stepResult = requestPart(part);
                    } finally {
                        // The claim is released even if requestPart throws, and notifyAll wakes
                        // awaitResult to check for completion or start a replacement.
                        synchronized (this.lock) {
                            this.activeParts.remove(part.index);
                            this.lock.notifyAll();
                        }
                    }
                } while (stepResult == StepResult.NEXT);
                // Only a YIELD exit owns a yieldCount slot to give back.
                releaseSlot = stepResult == StepResult.YIELD;
            } catch (RuntimeException e) {
                setFinalStatus(DownloadStatus.FAILED, 0);
            } finally {
                synchronized (this.lock) {
                    this.activeThreads--;
                    if (releaseSlot) {
                        this.yieldCount--;
                    }
                    this.lock.notifyAll();
                }
            }
        }

        /**
         * Runs on the caller's thread; lock.wait releases the lock so workers can proceed, and its
         * 100 ms timeout lets cancellation be noticed without a notify.
         */
        DownloadResult awaitResult() {
            synchronized (this.lock) {
                this.threadLimit = Math.max(1, this.controller.getThreadLimit());
                while (true) {
                    try {
                        if (this.finalStatus == null && this.controller.isCancelled()) {
                            setFinalStatus(DownloadStatus.STOPPED, 0);
                        }
                        if (this.finalStatus == null) {
                            // With no worker running and no free part, every part is complete.
                            if (this.activeThreads == 0 && PartUtils.findNextPart(this.parts, this.activeParts) < 0) {
                                break;
                            }
                            startThreads(getThreadLimit());
                            this.lock.wait(100);
                        } else {
                            break;
                        }
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and stops; the loop then exits on the
                        // recorded status.
                        Thread.currentThread().interrupt();
                        setFinalStatus(DownloadStatus.STOPPED, 0);
                    }
                }
            }
            // Called after leaving the synchronized block, since workers need lock to finish.
            joinThreads();
            // No status after all workers ended means every part completed.
            DownloadStatus status = this.finalStatus != null ? this.finalStatus : DownloadStatus.DONE;
            int code;
            int limit;
            synchronized (this.lock) {
                code = this.statusCode;
                limit = this.threadLimit;
            }
            return new DownloadResult(status, code, limit);
        }

        /**
         * The unchecked cast to T lets a checked exception pass unchanged without being declared
         * or wrapped; the RuntimeException return type only lets callers write throw rethrow(...).
         */
        private <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
            throw (T) error;
        }
    }

    static Call.Factory getClient(PartDownloader downloader) {
        return downloader.client;
    }

    /**
     * Returns the start offset, e.g. 4096 for bytes 4096-8191/100000, or -1 when the header is
     * missing or does not match.
     */
    static long parseContentRangeLength(String contentRange) {
        if (contentRange == null) {
            return -1;
        }
        Matcher matcher = contentRangePattern.matcher(contentRange);
        return matcher.find() ? Long.parseLong(matcher.group(1)) : -1;
    }
}
