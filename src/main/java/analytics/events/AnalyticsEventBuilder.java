/*
 * Fluent builder for one analytics event: a fixed name plus an optional source, a numeric value, a
 * playback index and timestamp, and a parameter map. Every setter returns the same instance so
 * that calls can be chained.
 */
package analytics.events;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class AnalyticsEventBuilder {
    /**
     * isPriority matches these names exactly and case-sensitively; the set cannot be changed after
     * creation.
     */
    static final Set PRIORITY_EVENTS = Collections.unmodifiableSet(new HashSet(Arrays.asList("screen_view", "home_impressions", "quality_change", "subtitle_select", "filter_apply", "genre_open", "ad", "api_error")));
    private int index;
    private final String name;
    private String source;
    private final Map params = new LinkedHashMap();
    /**
     * value stays null until setValue is called, while index and timestamp default to 0.
     */
    private Long value;
    private long timestamp;

    private AnalyticsEventBuilder(String name) {
        this.name = name;
    }

    public static AnalyticsEventBuilder create(String name) {
        return new AnalyticsEventBuilder(name);
    }

    public int getIndex() {
        return this.index;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns the live map, not a copy, so any change the caller makes alters the event.
     */
    public Map<String, Object> getParams() {
        return this.params;
    }

    public String getSource() {
        return this.source;
    }

    public Long getValue() {
        return this.value;
    }

    public AnalyticsEventBuilder setPlayback(int index, long timestamp) {
        this.index = index;
        this.timestamp = timestamp;
        return this;
    }

    /**
     * Null values are dropped instead of stored; a repeated key overwrites the value but keeps its
     * first position in the LinkedHashMap.
     */
    public AnalyticsEventBuilder putParam(String key, Object value) {
        if (value != null) {
            this.params.put(key, value);
        }
        return this;
    }

    public AnalyticsEventBuilder setSource(String source) {
        this.source = source;
        return this;
    }

    public AnalyticsEventBuilder setValue(long value) {
        this.value = Long.valueOf(value);
        return this;
    }

    public boolean isPriority() {
        return PRIORITY_EVENTS.contains(this.name);
    }
}
