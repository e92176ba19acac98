/*
 * Parses push data into immutable PushMessage objects, from either a string map or a JSON object,
 * using short field keys such as "m" for id, "t" for title and "btn" for buttons. Both entry
 * points fill a private builder with empty-string defaults, and build rejects anything without
 * version "1", an id and a title. The constructor then derives the category, up to three buttons,
 * and millisecond times from second counts. Invalid optional parts fall back to defaults
 * (ANNOUNCE, no buttons, zero times) instead of failing the whole message.
 */
package push;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class PushMessage {
    private final String id;
    private final String type;
    private final String title;
    private final String body;
    private final String imageUrl;
    private final String posterUrl;
    private final String action;
    private final String actionIcon;
    private final String actionUrl;
    /**
     * An unmodifiable list or the shared empty list, never null, with at most three buttons.
     */
    private final List<PushButton> entries;
    private final String group;
    /**
     * Never null: unknown keys fall back to ANNOUNCE.
     */
    private final PushCategory category;
    /**
     * Milliseconds; 0 when the "exp" field is absent, non-numeric or not positive.
     */
    private final long expiresAfterMs;
    /**
     * Milliseconds from the "time" field, which only fromJson reads, so messages built by fromMap
     * always have 0.
     */
    private final long sentAt;

    /**
     * Every field starts as "" so the parsing helpers never see null.
     */
    private static final class PushMessageBuilder {
        String version = "";
        String id = "";
        String category = "";
        String type = "";
        String title = "";
        String body = "";
        String imageUrl = "";
        String posterUrl = "";
        String action = "";
        String actionIcon = "";
        String actionUrl = "";
        String entriesRaw = "";
        String group = "";
        String expiresAfterMs = "";
        String sentAt = "";

        PushMessage build() {
            // A message needs version "1", a non-empty id and a non-empty title; anything else
            // yields null.
            if (!"1".equals(version) || id.isEmpty() || title.isEmpty()) {
                return null;
            }
            return new PushMessage(this);
        }
    }

    private PushMessage(PushMessageBuilder b) {
        this.id = b.id;
        this.category = PushCategory.fromKey(b.category);
        this.type = b.type;
        this.title = b.title;
        this.body = b.body;
        this.imageUrl = b.imageUrl;
        this.posterUrl = b.posterUrl;
        this.action = b.action;
        this.actionIcon = b.actionIcon;
        this.actionUrl = b.actionUrl;
        // Button parsing needs the message's own action, icon and url, so this line must stay
        // after those three assignments.
        this.entries = parseEntries(b.entriesRaw, action, actionIcon, actionUrl);
        this.group = b.group;
        // The "exp" value is read as seconds; "120" becomes 120000.
        this.expiresAfterMs = parseSeconds(b.expiresAfterMs);
        this.sentAt = parseSeconds(b.sentAt);
    }

    /**
     * Values are cast to String, so the map must hold string values, as FCM data maps do; missing
     * keys become "".
     */
    public static PushMessage fromMap(final Map data) {
        if (data == null) return null;
        // Download payloads (id "dl") are handled by PushPayloadRouter and never become
        // messages.
        if (PushPayloadRouter.isDownloadPayload(data)) return null;

        final PushMessageBuilder b = new PushMessageBuilder();

        b.version = orEmpty((String) data.get("v"));
        b.id = orEmpty((String) data.get("m"));
        b.category = orEmpty((String) data.get("cat"));
        b.type = orEmpty((String) data.get("type"));
        b.title = orEmpty((String) data.get("t"));
        b.body = orEmpty((String) data.get("b"));
        b.imageUrl = orEmpty((String) data.get("img"));
        b.posterUrl = orEmpty((String) data.get("pst"));
        b.action = orEmpty((String) data.get("a"));
        b.actionIcon = orEmpty((String) data.get("ai"));
        b.actionUrl = orEmpty((String) data.get("au"));
        b.entriesRaw = orEmpty((String) data.get("btn"));
        b.group = orEmpty((String) data.get("g"));
        b.expiresAfterMs = orEmpty((String) data.get("exp"));

        return b.build();
    }

    /**
     * Non-string JSON primitives pass through getAsString, so a numeric v of 1 still passes the
     * version check; objects, arrays and JSON null read as "".
     */
    public static PushMessage fromJson(final JsonObject map) {
        if (map == null) return null;

        final PushMessageBuilder b = new PushMessageBuilder();

        b.version = jsonString(map, "v");
        b.id = jsonString(map, "m");
        b.category = jsonString(map, "cat");
        b.type = jsonString(map, "type");
        b.title = jsonString(map, "t");
        b.body = jsonString(map, "b");
        b.imageUrl = jsonString(map, "img");
        b.posterUrl = jsonString(map, "pst");
        b.action = jsonString(map, "a");
        b.actionIcon = jsonString(map, "ai");
        b.actionUrl = jsonString(map, "au");
        b.entriesRaw = jsonString(map, "btn");
        b.group = jsonString(map, "g");
        b.expiresAfterMs = jsonString(map, "exp");
        b.sentAt = jsonString(map, "time");

        return b.build();
    }

    private static String orEmpty(final String s) {
        return s == null ? "" : s;
    }

    private static List<PushButton> parseEntries(
            final String raw,
            final String parentAction,
            final String parentIcon,
            final String parentUrl) {
        // Empty text, text that is not a JSON array and malformed JSON all give the shared empty
        // list.
        if (raw.isEmpty()) return Collections.emptyList();
        try {
            final JsonElement el = JsonParser.parseString(raw);
            if (!el.isJsonArray()) return Collections.emptyList();
            return buildEntries(el.getAsJsonArray(), parentAction, parentIcon, parentUrl);
        } catch (RuntimeException e) {
            return Collections.emptyList();
        }
    }

    private static List<PushButton> buildEntries(
            final JsonArray arr,
            final String parentAction,
            final String parentIcon,
            final String parentUrl) {
        final List<PushButton> entries = new ArrayList<>();
        for (final JsonElement e : arr) {
            // The cap counts only accepted buttons, so skipped elements (non-objects, empty
            // labels) do not use up slots.
            if (entries.size() >= 3) break;
            if (!e.isJsonObject()) continue;
            final JsonObject obj = e.getAsJsonObject();
            final String label = jsonString(obj, "l");
            final String elemAction = jsonString(obj, "a");
            if (label.isEmpty()) continue;
            String elemIcon = jsonString(obj, "ai");
            String elemUrl = jsonString(obj, "au");
            // buttons with the message's own action inherit its icon and url
            if (!elemAction.isEmpty() && elemAction.equals(parentAction)) {
                if (elemIcon.isEmpty()) elemIcon = parentIcon;
                if (elemUrl.isEmpty()) elemUrl = parentUrl;
            }
            entries.add(new PushButton(label, elemAction, elemIcon, elemUrl));
        }
        return Collections.unmodifiableList(entries);
    }

    private static long parseSeconds(final String seconds) {
        if (seconds == null || seconds.isEmpty()) return 0L;
        try {
            final long s = Long.parseLong(seconds.trim());
            // Zero and negative counts collapse to 0, so 0 stands for unset.
            return s > 0L ? s * 1000L : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String jsonString(final JsonObject obj, final String field) {
        final JsonElement el = obj.get(field);
        // Missing fields and non-primitive values both give "", matching the builder defaults.
        return el != null && el.isJsonPrimitive() ? el.getAsString() : "";
    }

    public PushCategory getCategory() {
        return category;
    }

    public long getExpiresAfterMs() {
        return expiresAfterMs;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public String getAction() {
        return action;
    }

    public String getActionIcon() {
        return actionIcon;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public List<PushButton> getEntries() {
        return entries;
    }

    public long getSentAt() {
        return sentAt;
    }
}
