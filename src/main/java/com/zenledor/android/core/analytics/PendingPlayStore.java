/*
 * Saves one play_end event and its clock values as a small JSON file, and reads it back once.
 * write overwrites the file each time, so only the latest event is kept. read parses it, rebuilds
 * the event and deletes the file whether or not parsing worked. write, read and delete are all
 * synchronized on the store, so none of them can interleave with another.
 */
package com.zenledor.android.core.analytics;

import analytics.events.AnalyticsEventBuilder;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Single-slot file store for a play_end event captured while playback is
 * still running, so it can be read back later. Reading consumes the file.
 *
 * <p>The saved event keeps only its name, playback ids, its "v" value and its
 * params, and is rebuilt via
 * {@code AnalyticsEventBuilder.create(name).setPlayback(...)}.
 */
public final class PendingPlayStore {

    private static final Gson jsonConverter = new Gson();

    private final File file;

    public PendingPlayStore(File cacheDir) {
        // The file name is fixed, so two stores on the same directory share one slot.
        this.file = new File(cacheDir, "analytics_play.json");
    }

    synchronized void write(AnalyticsEventBuilder playEnd, long utcMs, long boottimeMs,
                                   String sessionId) {
        JsonObject root = new JsonObject();
        root.addProperty("n", playEnd.getName());
        // Unlike the queue JSON, ct and cid are always written, because read requires both and
        // fails without them.
        root.addProperty("ct", playEnd.getIndex());
        root.addProperty("cid", playEnd.getTimestamp());
        if (playEnd.getValue() != null) {
            root.addProperty("v", playEnd.getValue());
        }
        JsonObject params = new JsonObject();
        for (java.util.Map.Entry<String, Object> entry : playEnd.getParams().entrySet()) {
            params.add(entry.getKey(), jsonConverter.toJsonTree(entry.getValue()));
        }
        // "p" is written even when empty. read iterates it, and a missing key makes read return
        // null.
        root.add("p", params);
        root.addProperty("t", utcMs);
        root.addProperty("e", boottimeMs);
        root.addProperty("b", sessionId);
        // Opening the stream truncates any earlier record. Write failures are swallowed, and the
        // caller is not told.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // best-effort
        }
    }

    synchronized PendingPlay read() {
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            // At most 16 KiB is read, in a single read call, so a longer file is cut and will
            // likely fail to parse.
            int len = (int) Math.min(16 * 1024, file.length());
            byte[] buf = new byte[len];
            int read = fis.read(buf);
            // read returns -1 at end of stream. Clamping it to 0 keeps the String constructor from
            // throwing.
            String json = new String(buf, 0, Math.max(0, read), StandardCharsets.UTF_8);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();

            AnalyticsEventBuilder event = AnalyticsEventBuilder.create(root.get("n").getAsString())
                    .setPlayback(root.get("ct").getAsInt(), root.get("cid").getAsLong());
            if (root.has("v")) {
                event.setValue(root.get("v").getAsLong());
            }
            JsonObject params = root.getAsJsonObject("p");
            for (java.util.Map.Entry<String, JsonElement> entry : params.entrySet()) {
                event.putParam(entry.getKey(), readValue(entry.getValue()));
            }
            return new PendingPlay(event, root.get("t").getAsLong(), root.get("e").getAsLong(),
                    root.get("b").getAsString());
        } catch (Exception e) {
            // Malformed JSON or any missing required key (n, ct, cid, p, t, e, b) yields null
            // instead of an exception.
            return null;
        } finally {
            // The finally block runs on both the return and the failure path, so even an
            // unreadable file is removed.
            file.delete(); // the record is read at most once
        }
    }

    private static Object readValue(JsonElement element) {
        // Arrays, objects and JSON null come back as null params.
        if (!element.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        // Every number comes back as a long, so fractional param values do not survive a round
        // trip.
        if (primitive.isNumber()) return primitive.getAsLong();
        return primitive.getAsString();
    }

    /**
     * Discards the record without reading it.
     */
    synchronized void delete() {
        file.delete();
    }

    /** A saved play_end with the clock values passed to {@link #write}. */
    static final class PendingPlay {
        final AnalyticsEventBuilder event;
        /**
         * utcMs, boottimeMs and sessionId are the t, e and b values given to write.
         */
        final long utcMs;
        final long boottimeMs;
        final String sessionId;

        PendingPlay(AnalyticsEventBuilder event, long utcMs, long boottimeMs, String sessionId) {
            this.event = event;
            this.utcMs = utcMs;
            this.boottimeMs = boottimeMs;
            this.sessionId = sessionId;
        }
    }
}
