/*
 * Packs queued events into a gzip-compressed JSON upload body. selectFittingEvents takes a prefix
 * of the queue within the count and size limits. encodeBatch writes a header object and splices
 * the events' stored JSON strings into it as an array.
 */
package com.zenledor.android.core.analytics;

import analytics.events.TimedValue;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

abstract class EventPayloadEncoder {

    static List selectFittingEvents(List events, int maxCount, int maxLogicalBytes) {
        List selected = new ArrayList();
        int plainBytes = 0;
        for (Object obj : events) {
            TimedValue event = (TimedValue) obj;
            // Each event costs its UTF-8 length plus one byte for the separating comma.
            int encodedBytes = event.value.getBytes(StandardCharsets.UTF_8).length + 1;
            if (selected.size() == maxCount) {
                break;
            } else if (!selected.isEmpty() && plainBytes + encodedBytes > maxLogicalBytes) {
                break;
            }
            plainBytes += encodedBytes;
            selected.add(event);
        }
        return selected;
    }

    static byte[] encodeBatch(List events, BatchHeader header) {
        JsonObject body = new JsonObject();
        body.addProperty("sent_at", header.sentAt);
        body.addProperty("boot", header.bootId);
        body.addProperty("up", header.uptime);
        body.addProperty("session_no", header.sessionNumber);
        body.addProperty("screen", header.screen);
        body.add("playing", header.contentType > 0 ? playingObject(header) : JsonNull.INSTANCE);
        body.addProperty("dropped", header.dropped);
        String head = body.toString();

        StringBuilder builder = new StringBuilder(head.length() + events.size() * 160);
        // The header JSON ends with '}', so cutting it reopens the object for the events key.
        builder.append(head, 0, head.length() - 1); // drop the closing brace
        builder.append(",\"events\":[");
        for (int i = 0; i < events.size(); i++) {
            if (i > 0) {
                builder.append(',');
            }
            // Each event value is already JSON text, so it is appended raw instead of being
            // encoded again.
            builder.append(((TimedValue) events.get(i)).value);
        }
        builder.append("]}");
        return gzip(builder.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject playingObject(BatchHeader header) {
        JsonObject obj = new JsonObject();
        obj.addProperty("ct", header.contentType);
        obj.addProperty("cid", header.contentId);
        obj.addProperty("episode_id", header.episodeId);
        return obj;
    }

    private static byte[] gzip(byte[] plain) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(plain.length / 4 + 64);
        // Closing the stream writes the gzip trailer, so try-with-resources must finish before
        // toByteArray is called.
        try (GZIPOutputStream gzip = new GZIPOutputStream(buffer)) {
            gzip.write(plain);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return buffer.toByteArray();
    }
}
