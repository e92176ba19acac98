/*
 * Builds one JSON object per event, keyed by short names. seq, name, time, boot id, creation time
 * and session id are always written. Source, playback index and timestamp, value, profile id and
 * params appear only when present. Each param value becomes a JSON tree through one shared Gson
 * instance.
 */
package com.zenledor.android.core.analytics;

import analytics.events.AnalyticsEventBuilder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;

/** Serializes one analytics event together with its queue metadata to JSON. */
abstract class EventJsonBuilder {

    private static final Gson jsonConverter = new Gson();

    static String toJson(AnalyticsEventBuilder event, long seq, long nowMillis, String bootId, long createdAtMillis,
                         int sessionId, Long profileId) {
        JsonObject root = new JsonObject();
        root.addProperty("seq", seq);
        root.addProperty("n", event.getName());
        root.addProperty("t", nowMillis);
        root.addProperty("b", bootId);
        root.addProperty("e", createdAtMillis);
        root.addProperty("s", sessionId);
        if (event.getSource() != null) {
            root.addProperty("sc", event.getSource());
        }
        // ct and cid go together. An index of 0 or below leaves both out, even if a timestamp is
        // set.
        if (event.getIndex() > 0) {
            root.addProperty("ct", event.getIndex());
            root.addProperty("cid", event.getTimestamp());
        }
        if (event.getValue() != null) {
            root.addProperty("v", event.getValue());
        }
        if (profileId != null) {
            root.addProperty("uid", profileId);
        }
        // An empty params map leaves out the "p" key entirely rather than writing an empty object.
        if (!event.getParams().isEmpty()) {
            JsonObject params = new JsonObject();
            for (Map.Entry<String, Object> entry : event.getParams().entrySet()) {
                params.add(entry.getKey(), jsonConverter.toJsonTree(entry.getValue()));
            }
            root.add("p", params);
        }
        return root.toString();
    }
}
