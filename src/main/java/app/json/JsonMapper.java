/*
 * Wraps one Gson instance for turning model objects into JSON and back.
 */
package app.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Turns stored model objects into JSON text and back.
 */
public final class JsonMapper {

    private final Gson gson = new Gson();

    public String toJson(Object value) {
        return gson.toJson(value);
    }

    /** Null for null or unreadable text. */
    public <T> T fromJson(String json, Class<T> type) {
        // Null or empty text returns null before Gson is called. Malformed JSON is caught as
        // JsonParseException and also yields null.
        if (json == null || json.isEmpty()) return null;
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
