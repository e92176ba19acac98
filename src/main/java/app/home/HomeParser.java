/*
 * Turns the home JSON text into a list of HomeSection objects and keeps their order. parseSections
 * pulls out the "sections" array and sends each object to parseSection. parseSection requires a
 * known type and a non-empty id, then fills only the list that matches the type: slides,
 * shortcuts, posters, Top10 tabs, episodes or genres. Malformed entries are dropped one by one
 * instead of failing the whole parse. Video-based items go through Gson into Video and then
 * through VideoMapper into PosterItem.
 */
package app.home;

import app.browse.PosterItem;
import app.browse.VideoMapper;
import app.home.HomeSection.SectionType;

import com.zenledor.android.models.home_content.Video;
import com.zenledor.android.network.model.catalog.GenreCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

public final class HomeParser {

    /**
     * One Gson instance maps element trees to Video, Slide and GenreCard.
     */
    private final Gson jsonParser = new Gson();
    private final VideoMapper videoMapper;

    public HomeParser(VideoMapper videoMapper) {
        this.videoMapper = videoMapper;
    }

    /**
     * A missing key or a non-array value yields an empty array, so callers can loop without null
     * checks.
     */
    private static JsonArray findArray(JsonObject node, String key) {
        JsonElement child = node.get(key);
        return child != null && child.isJsonArray() ? child.getAsJsonArray() : new JsonArray();
    }

    /**
     * Keeps only elements that parseVideo accepts, so every EpisodeItem has a card with a
     * non-empty video id.
     */
    private List<HomeSection.EpisodeItem> parseEpisodes(JsonArray array) {
        List<HomeSection.EpisodeItem> result = new ArrayList<>(array.size());
        for (JsonElement element : array) {
            PosterItem card = parseVideo(element);
            if (card == null) continue;
            JsonObject node = element.getAsJsonObject();
            // An empty or missing backdrop_url falls back to the card's own image URL.
            String backdrop = readString(node, "backdrop_url");
            result.add(new HomeSection.EpisodeItem(card,
                    backdrop.isEmpty() ? card.imageUrl : backdrop,
                    readInt(node, "season"),
                    readInt(node, "episode"),
                    readInt(node, "episode_added_at")));
        }
        return result;
    }

    /**
     * Items that are not objects, that Gson rejects, or that map to null are skipped, so one bad
     * item leaves the rest of the list intact.
     */
    private <T> List<T> parseTyped(JsonArray array, Class<T> type) {
        List<T> result = new ArrayList<>(array.size());
        for (JsonElement element : array) {
            if (!element.isJsonObject()) continue;
            try {
                T value = jsonParser.fromJson(element, type);
                if (value != null) result.add(value);
            } catch (RuntimeException ignored) {
            }
        }
        return result;
    }

    /**
     * A missing key, a non-primitive value or a value that cannot be read as an int all give 0.
     */
    private static int readInt(JsonObject node, String key) {
        JsonElement element = node.get(key);
        try {
            return element != null && element.isJsonPrimitive() ? element.getAsInt() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns null for non-objects, for Gson failures and for videos without an id, and callers
     * skip null.
     */
    private PosterItem parseVideo(JsonElement element) {
        if (!element.isJsonObject()) return null;
        try {
            Video video = jsonParser.fromJson(element, Video.class);
            if (video == null || video.getVideosId() == null
                    || video.getVideosId().isEmpty()) return null;
            return videoMapper.toVideoCard(video);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private List<PosterItem> parsePosters(JsonArray array) {
        List<PosterItem> result = new ArrayList<>(array.size());
        for (JsonElement element : array) {
            PosterItem card = parseVideo(element);
            if (card != null) result.add(card);
        }
        return result;
    }

    /**
     * Returns null when the type is unknown or the id is empty, and parseSections drops the entry.
     */
    private HomeSection parseSection(JsonObject node) {
        SectionType type = parseType(readString(node, "type"));
        String id = readString(node, "id");
        if (type == null || id.isEmpty()) return null;
        JsonArray items = node.has("items") && node.get("items").isJsonArray()
                ? node.getAsJsonArray("items") : new JsonArray();
        List<PosterItem> posterItems = null;
        List<HomeSection.EpisodeItem> episodes = null;
        List<HomeSection.ShortcutItem> shortcuts = null;
        List<GenreCard> genres = null;
        List<Slide> slides = null;
        TabSet tabs = null;
        // CONTINUE_WATCHING falls to default, so its lists all stay null and the constructor turns
        // them into empty lists.
        switch (type) {
            case HERO:
            case BANNER:
                JsonArray slideArray = node.has("slides") && node.get("slides").isJsonArray()
                        ? node.getAsJsonArray("slides") : new JsonArray();
                slides = parseTyped(slideArray, Slide.class);
                break;
            case SHORTCUTS:
                shortcuts = parseShortcuts(items);
                break;
            case POSTER_ROW:
                posterItems = parsePosters(items);
                break;
            case TOP10:
                tabs = parseTabs(node);
                // A Top10 section with no tab types is dropped entirely.
                if (tabs.getTypes().isEmpty()) return null;
                break;
            case NEW_EPISODES:
                episodes = parseEpisodes(items);
                break;
            case GENRES:
                genres = parseTyped(items, GenreCard.class);
                break;
            default:
                break;
        }
        String preset = readString(node, "preset");
        // The hash starts from the section node's serialized text, so any change to the section
        // JSON normally produces a different hash.
        HomeSection section = new HomeSection(id, type,
                readString(node, "title"), readString(node, "icon"),
                preset.isEmpty() ? null : preset, posterItems, episodes,
                shortcuts, genres, slides, node.toString().hashCode());
        // withTabs also selects the first tab and fills items with that tab's posters.
        return tabs == null ? section : section.withTabs(tabs);
    }

    private static List<HomeSection.ShortcutItem> parseShortcuts(JsonArray array) {
        List<HomeSection.ShortcutItem> result = new ArrayList<>(array.size());
        for (JsonElement element : array) {
            // Shortcuts without a key are skipped; title and icon may be empty.
            if (!element.isJsonObject() || readString(element.getAsJsonObject(), "key").isEmpty()) continue;
            JsonObject node = element.getAsJsonObject();
            result.add(new HomeSection.ShortcutItem(readString(node, "key"),
                    readString(node, "title"), readString(node, "icon")));
        }
        return result;
    }

    /**
     * Primitive values are returned as text, so a JSON number 5 reads as "5"; anything else reads
     * as "".
     */
    private static String readString(JsonObject node, String key) {
        JsonElement element = node.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    private TabSet parseTabs(JsonObject sect) {
        JsonElement node = sect.get("tabs");
        // A missing or non-object "tabs" yields TabSet.EMPTY.
        if (node == null || !node.isJsonObject()) return TabSet.EMPTY;
        JsonObject tabs = node.getAsJsonObject();
        // The movie and series posters are read from arrays inside the "tabs" object; a missing
        // array adds no posters.
        return TabSet.of(
                parsePosters(findArray(tabs, "movie")),
                parsePosters(findArray(tabs, "series")));
    }

    /** Maps a section "type" to a {@link SectionType}, or null. */
    private static SectionType parseType(String value) {
        // The value is upper-cased with the ROOT locale, so "top10" maps to TOP10, while
        // "poster-row" throws and maps to null.
        try {
            return value.isEmpty() ? null
                    : SectionType.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Parses the {@code sections} array of the given JSON into typed
     * sections, in order. Unknown or malformed entries are skipped.
     */
    public List<HomeSection> parseSections(String config) {
        JsonArray array;
        try {
            // A null config skips parsing; invalid JSON throws JsonSyntaxException, which the
            // catch below turns into an empty list.
            JsonElement response = config == null ? null : JsonParser.parseString(config);
            JsonElement node = response != null && response.isJsonObject()
                    ? response.getAsJsonObject().get("sections") : null;
            if (node == null || !node.isJsonArray()) return Collections.emptyList();
            array = node.getAsJsonArray();
        } catch (JsonSyntaxException | IllegalStateException e) {
            return Collections.emptyList();
        }
        List<HomeSection> result = new ArrayList<>(array.size());
        for (JsonElement element : array) {
            // Non-object entries and entries that parseSection rejects are skipped.
            HomeSection section = element.isJsonObject() ? parseSection(element.getAsJsonObject()) : null;
            if (section != null) result.add(section);
        }
        return result;
    }
}
