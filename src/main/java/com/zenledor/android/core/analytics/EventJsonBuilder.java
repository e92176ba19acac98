package com.zenledor.android.core.analytics;

import analytics.events.AnalyticsEventBuilder;

import java.util.Map;

/** Serializes one analytics event together with its queue metadata to JSON. */
abstract class EventJsonBuilder {

    private static final q6.d_2 jsonConverter = new q6.d_2();

    /**
     * Writes "seq" from the caller, so the stored payload carries the sequence it is queued under.
     * "t" and "e" are the caller's clock values.
     */
    static String toJson(AnalyticsEventBuilder event, long seq, long nowMillis, String bootId, long createdAtMillis,
                         int sessionId, Long profileId) {
        q6.i_2 root = new q6.i_2();
        root.w("seq", seq);
        root.x("n", event.getName());
        root.w("t", nowMillis);
        root.x("b", bootId);
        root.w("e", createdAtMillis);
        root.w("s", sessionId);
        if (event.getSource() != null) {
            root.x("sc", event.getSource());
        }
        // "ct" and "cid" appear only for a positive index. Optional fields are left out rather
        // than written empty, and so is "p" when there are no params.
        if (event.getIndex() > 0) {
            root.w("ct", event.getIndex());
            root.w("cid", event.getTimestamp());
        }
        if (event.getSessionId() != null) {
            root.w("v", event.getSessionId());
        }
        if (profileId != null) {
            root.w("uid", profileId);
        }
        if (!event.getParams().isEmpty()) {
            q6.i_2 params = new q6.i_2();
            for (Map.Entry<String, Object> entry : event.getParams().entrySet()) {
                params.v(entry.getKey(), jsonConverter.A(entry.getValue()));
            }
            root.v("p", params);
        }
        return root.toString();
    }
}
