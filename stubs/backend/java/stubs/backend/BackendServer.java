// Stand-in for the app's own server: a small local HTTP server (JDK com.sun.net.httpserver) that answers
// every api/v1/ endpoint the app calls from the data set in stub-backend/catalog.json, keeps what users
// change while it runs, and serves placeholder images and media it makes itself. Billing answers unpaid;
// only a test's own call (setPaid / setGift / setUpdate) changes that.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class BackendServer {

    /** The update APK it serves: an empty zip archive; update/check gives its SHA-256. */
    static final byte[] APK = {0x50, 0x4b, 0x05, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private final int requestedPort;
    private final String host;
    private HttpServer http;
    private ExecutorService pool;
    private final Api api;
    private volatile byte[] media = wav(2);
    private volatile int rangeDelayMs;
    private final java.util.concurrent.atomic.AtomicInteger rangesNow = new java.util.concurrent.atomic.AtomicInteger();
    private final java.util.concurrent.atomic.AtomicInteger rangesPeak = new java.util.concurrent.atomic.AtomicInteger();

    public BackendServer(int port) {
        this(port, "127.0.0.1");
    }

    public BackendServer(int port, String host) {
        this.requestedPort = port;
        this.host = host;
        this.api = new Api(Catalog.load(), this::baseUrl);
    }

    public synchronized BackendServer start() throws IOException {
        if (http != null) return this;
        http = HttpServer.create(new InetSocketAddress(host, requestedPort), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        pool.shutdownNow();
        http = null;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Server root, for example http://127.0.0.1:8080/ ; the app's API base is this plus api/v1/. */
    public String baseUrl() {
        return "http://" + host + ":" + port() + "/";
    }

    /** Test hook: gives the account (username, e-mail or mobile) an active subscription of the given days. */
    public void setPaid(String user, int days) {
        api.setPaid(user, days);
    }

    /** Test hook: gives the account gift days that update/gift or the gift reward hand out once. */
    public void setGift(String user, int days) {
        api.setGift(user, days);
    }

    /** Test hook: the support team answers the account's chat with the given text. */
    public void supportReply(String user, String text) {
        api.supportReply(user, text);
    }

    /** Test hook: offers a newer app version (forced makes it the minimum version too). */
    public void setUpdate(int code, String name, boolean forced) {
        api.setUpdate(code, name, forced);
    }

    /** Test hook: the account joins the affiliate program, as affiliate/join does; returns its invite code. */
    public String joinAffiliate(String user) {
        return api.joinAffiliate(user);
    }

    /** Test hook: every pairing code handed out so far expires now, as if its time had run out. */
    public void expirePairCodes() {
        api.expirePairCodes();
    }

    /** Test hook: adds n plain movies to the catalogue, so that browsing it runs past one page. */
    public void addGeneratedTitles(int n) {
        api.addGeneratedTitles(n);
    }

    /** Test hook: the parameters of each catalog/browse call so far, oldest first (e.g. {preset=[top], page=[2], per_page=[24]}). */
    public java.util.List<String> browseRequests() {
        return api.browsed();
    }

    /** Test hook: install registrations are refused with this reason ("blocked", "unofficial_app"), or accepted again with null. */
    public void setInstallRefusal(String reason) {
        api.setInstallRefusal(reason);
    }

    /** Test hook: the configuration says the caller's region may not use the service. */
    public void setRegionBlocked(boolean blocked) {
        api.setRegionBlocked(blocked);
    }

    /** Test hook: what the app told the push and events endpoints (registered tokens, shown and opened ids, events count). */
    public String received() {
        return api.received();
    }

    /** Test hook: the media files last the given seconds from now on (long ones make ranged downloads of several parts). */
    public void setMediaSeconds(int seconds) {
        media = wav(seconds);
    }

    /** Test hook: a slow server, that starts each answer to a ranged request only after the given milliseconds. */
    public void setRangeDelay(int millis) {
        rangeDelayMs = millis;
    }

    /** Test hook: the most ranged requests that waited for their answers at one time so far (see setRangeDelay). */
    public int rangesAtOnce() {
        return rangesPeak.get();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = new BackendServer(port, args.length > 1 ? args[1] : "127.0.0.1").start();
        System.out.println("Stand-in backend at " + server.baseUrl() + " (API base " + server.baseUrl() + "api/v1/)");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req req = new Req(ex);
            String path = req.path;
            if (req.header("Range") != null) waitAsSlowServer();
            Reply reply;
            if (path.startsWith("/api/v1/")) {
                reply = api.dispatch(path.substring(8), req);
            } else if (path.startsWith("/img/")) {
                reply = new Reply(200, "image/png", png(path));
            } else if (path.startsWith("/media/sub/")) {
                reply = new Reply(200, "text/plain; charset=utf-8",
                        "1\n00:00:00,000 --> 00:00:02,000\nزیرنویس نمونه\n".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/speed/")) {
                reply = new Reply(200, "application/octet-stream", new byte[1 << 20]);
            } else if (path.startsWith("/media/") || path.startsWith("/uploads/")) {
                reply = new Reply(200, "audio/wav", media);
            } else if (path.startsWith("/r/")) {
                // An invite link: the visit counts for the inviter's stats, then the sign-up page with the code.
                String code = path.substring(3);
                boolean known = api.referralVisit(code, ex.getRemoteAddress().getAddress().getHostAddress());
                reply = new Reply(known ? 200 : 404, "text/html; charset=utf-8", ("<html><body dir=\"rtl\"><p>"
                        + (known ? "با کد معرف " + code + " عضو شوید." : "کد معرف پیدا نشد.") + "</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/apk/")) {
                reply = new Reply(200, "application/vnd.android.package-archive", APK.clone());
            } else {
                reply = new Reply(200, "text/html; charset=utf-8", ("<html><body dir=\"rtl\"><p>" + path
                        + "</p><p>صفحه‌ی نمونه‌ی سرور آزمایشی؛ پرداختی انجام نمی‌شود.</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            }
            send(ex, req, reply);
        } catch (RuntimeException e) {
            send(ex, null, Reply.json(500, Api.o("status", "error", "reason", "server_error", "message", String.valueOf(e)), ""));
        } finally {
            ex.close();
        }
    }

    /** A ranged request waits the set delay before it is answered; the ones waiting together are counted. */
    private void waitAsSlowServer() {
        rangesPeak.accumulateAndGet(rangesNow.incrementAndGet(), Math::max);
        try {
            Thread.sleep(rangeDelayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            rangesNow.decrementAndGet();
        }
    }

    /** Writes the reply; byte ranges are honoured so the player and downloads can seek and resume. */
    private static void send(HttpExchange ex, Req req, Reply reply) throws IOException {
        byte[] body = reply.body;
        int status = reply.status;
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.getResponseHeaders().set("X-Server-Time", String.valueOf(System.currentTimeMillis() / 1000));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = req == null ? null : req.header("Range");
        if (status == 200 && range != null && range.startsWith("bytes=") && !reply.type.startsWith("application/json")) {
            String[] se = range.substring(6).split("-", 2);
            int from = se[0].isEmpty() ? 0 : (int) Math.min(Long.parseLong(se[0].trim()), body.length);
            int to = se.length < 2 || se[1].trim().isEmpty() ? body.length - 1
                    : (int) Math.min(Long.parseLong(se[1].trim()), body.length - 1);
            if (from >= body.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            byte[] part = new byte[to - from + 1];
            System.arraycopy(body, from, part, 0, part.length);
            body = part;
            status = 206;
        }
        boolean head = req != null && "HEAD".equals(req.method);
        if (status == 204) {
            ex.sendResponseHeaders(204, -1);
            return;
        }
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** A solid-colour PNG; the colour follows the path, the shape its kind (poster tall, backdrop wide, else square). */
    static byte[] png(String path) {
        int w = 64, h = 64;
        if (path.contains("/poster/")) { w = 60; h = 90; } else if (path.contains("/backdrop/") || path.contains("/slide/")) { w = 128; h = 72; }
        int hash = path.hashCode();
        byte r = (byte) (64 + (hash & 0x7f)), g = (byte) (64 + ((hash >> 8) & 0x7f)), b = (byte) (64 + ((hash >> 16) & 0x7f));
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) { raw[i++] = r; raw[i++] = g; raw[i++] = b; }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** The given seconds of a quiet hiss (no two stretches alike, so a misplaced byte range shows) as 8 kHz 16-bit mono PCM WAV. */
    static byte[] wav(int seconds) {
        int rate = 8000, samples = rate * seconds, dataLen = samples * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLen).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLen);
        for (int i = 0; i < samples; i++) b.putShort((short) (((i * 2654435761L) >>> 16) & 0x0fff));
        return b.array();
    }
}
