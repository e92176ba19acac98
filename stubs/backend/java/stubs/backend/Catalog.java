// Stand-in for the app's own server: the data set (stub-backend/catalog.json) and the catalogue work on it:
// title cards, details, episodes, links, and browse filtering, sorting and paging.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Catalog {

    final JsonObject data;
    final List<JsonObject> titles = new ArrayList<>();
    private final Map<Long, JsonObject> byId = new LinkedHashMap<>();
    /** Episode id to {title, season, episode}. */
    private final Map<Long, JsonObject[]> episodes = new LinkedHashMap<>();

    private Catalog(JsonObject data) {
        this.data = data;
        for (JsonElement e : data.getAsJsonArray("titles")) {
            JsonObject t = e.getAsJsonObject();
            titles.add(t);
            byId.put(l(t, "id"), t);
            for (JsonObject s : list(t, "seasons")) {
                for (JsonObject ep : list(s, "episodes")) episodes.put(l(ep, "id"), new JsonObject[]{t, s, ep});
            }
        }
    }

    /** Loads the data set from the class path (stub-backend/), else from stubs/backend/data when run alone. */
    static Catalog load() {
        try (InputStream in = Catalog.class.getClassLoader().getResourceAsStream("stub-backend/catalog.json")) {
            InputStream src = in != null ? in : Files.newInputStream(Path.of("stubs/backend/data/catalog.json"));
            try (InputStreamReader r = new InputStreamReader(src, StandardCharsets.UTF_8)) {
                return new Catalog(JsonParser.parseReader(r).getAsJsonObject());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Test hook: n plain free movies (ids 9001 on), added long ago so they sort after the data set's titles. */
    void addGenerated(int n) {
        for (int i = 1; i <= n; i++) {
            JsonObject t = Api.o("id", 9000 + i, "type", "movie", "title", "عنوان " + i, "title_original", "Title " + i,
                    "release_date", "2000-01-01", "added", "2000-01-01", "imdb", 5, "access", "0");
            titles.add(t);
            byId.put(l(t, "id"), t);
        }
    }

    // ---- small JSON readers ----

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static long l(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    static double d(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static boolean b(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static List<JsonObject> list(JsonObject o, String k) {
        List<JsonObject> out = new ArrayList<>();
        JsonElement e = o == null ? null : o.get(k);
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) if (x.isJsonObject()) out.add(x.getAsJsonObject());
        return out;
    }

    static List<Long> ids(JsonObject o, String k) {
        List<Long> out = new ArrayList<>();
        JsonElement e = o == null ? null : o.get(k);
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsLong());
        return out;
    }

    static long num(String v) {
        try {
            return Long.parseLong(v.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // ---- lookups ----

    JsonObject title(String id) {
        return byId.get(num(id == null ? "" : id));
    }

    JsonObject[] episode(long id) {
        return episodes.get(id);
    }

    JsonObject preset(String key) {
        for (JsonObject p : list(data, "presets")) if (s(p, "key").equals(key)) return p;
        return null;
    }

    /** Name of an id in one of the data's id/name lists (genres, countries, languages, qualities, people, companies). */
    String name(String listKey, long id) {
        for (JsonObject o : list(data, listKey)) if (l(o, "id") == id) return s(o, "name");
        return "";
    }

    List<String> names(String listKey, List<Long> ids) {
        List<String> out = new ArrayList<>();
        for (long id : ids) out.add(name(listKey, id));
        return out;
    }

    static boolean series(JsonObject t) {
        return "series".equals(s(t, "type"));
    }

    /** The access levels AccessChecker lets through: "0" free and "4" preview. */
    static boolean free(JsonObject t) {
        return "0".equals(s(t, "access")) || "4".equals(s(t, "access"));
    }

    static String img(String kind, Object id) {
        return "{base}img/" + kind + "/" + id + ".png";
    }

    /** Every link of a title: its own, or those of all its episodes. */
    static List<JsonObject> links(JsonObject t) {
        List<JsonObject> out = new ArrayList<>(list(t, "links"));
        for (JsonObject s : list(t, "seasons")) for (JsonObject ep : list(s, "episodes")) out.addAll(list(ep, "links"));
        return out;
    }

    int qualityId(String quality) {
        for (JsonObject q : list(data, "qualities")) if (s(q, "name").equals(quality)) return (int) l(q, "id");
        return 0;
    }

    String bestQuality(JsonObject t) {
        String best = "";
        for (JsonObject k : links(t)) if (qualityId(s(k, "quality")) > qualityId(best)) best = s(k, "quality");
        return best;
    }

    static boolean anyLink(JsonObject t, String flag) {
        for (JsonObject k : links(t)) if (b(k, flag)) return true;
        return false;
    }

    // ---- shapes the app reads ----

    /** A title as the app's Video card (home rows, browse, search, related, favourites). */
    JsonObject card(JsonObject t) {
        List<Long> g = ids(t, "genres");
        String id = s(t, "id");
        return Api.o("videos_id", id, "title", s(t, "title"), "description", s(t, "description"),
                "slug", s(t, "title_original").toLowerCase(Locale.ROOT).replace(' ', '-'),
                "release", s(t, "release_date"), "runtime", s(t, "runtime"), "is_paid", s(t, "access"),
                "is_tvseries", series(t) ? "1" : "0", "video_quality", bestQuality(t), "best_quality", bestQuality(t),
                "thumbnail_url", img("thumb", id), "poster_url", img("poster", id),
                "imdb_rating", s(t, "imdb"), "total_view", s(t, "views"), "is_subbed", b(t, "subbed") ? "1" : "0",
                "genre", g.isEmpty() ? "" : name("genres", g.get(0)), "play_status", s(t, "status"),
                "isPersian", b(t, "persian") ? "true" : "false");
    }

    List<JsonObject> cards(List<JsonObject> ts) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : ts) out.add(card(t));
        return out;
    }

    JsonObject subtitle(JsonObject sub) {
        long lang = l(sub, "lang");
        return Api.o("id", l(sub, "id"), "name", name("languages", lang), "url", "{base}media/sub/" + l(sub, "id") + ".srt",
                "dubbed", false, "quality", "", "format", "srt", "language_name", name("languages", lang), "language_id", lang);
    }

    List<JsonObject> subtitles(JsonObject owner) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject sub : list(owner, "subtitles")) out.add(subtitle(sub));
        return out;
    }

    JsonObject link(JsonObject k, long titleId, Long episodeId) {
        String q = s(k, "quality");
        String res = q.replace("p", "");
        return Api.o("id", l(k, "id"), "website_id", titleId, "episode_id", episodeId, "server_id", l(k, "server"),
                "slug", "l" + l(k, "id"), "file_url", "{base}media/link/" + l(k, "id") + ".wav", "quality", q,
                "description", "", "size", s(k, "size"), "size_type", s(k, "unit"), "quality_id", qualityId(q),
                "hardsub", b(k, "hard"), "softsub", b(k, "soft"), "dubbed", b(k, "dub"), "dub_audio", b(k, "dub"),
                "clicks", 0, "resolution", res, "resolution_id", qualityId(q));
    }

    JsonObject episodeDto(JsonObject ep) {
        return Api.o("id", l(ep, "id"), "title", s(ep, "title"), "add_date", s(ep, "added"), "number", l(ep, "number"),
                "subtitles", subtitles(ep), "image_url", img("thumb", "e" + l(ep, "id")));
    }

    // ---- browse ----

    /** Filters and sorts the titles by the browse parameters (preset, type, q, id lists, ranges, flags, sort). */
    List<JsonObject> browse(Req r) {
        JsonObject preset = preset(r.p("preset", ""));
        String type = r.p("type", preset == null ? "all" : s(preset, "type"));
        String q = r.p("q", "").toLowerCase(Locale.ROOT).trim();
        boolean dubbed = "1".equals(r.p("dubbed")) || b(preset, "dubbed");
        boolean subbed = "1".equals(r.p("subbed"));
        boolean onlyFree = b(preset, "free");
        double imdbMin = dbl(r.p("imdb_min"), -1), imdbMax = dbl(r.p("imdb_max"), 99);
        double yearMin = dbl(r.p("year_min"), 0), yearMax = dbl(r.p("year_max"), 9999);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : titles) {
            if ("movie".equals(type) && series(t) || "series".equals(type) && !series(t)) continue;
            if (!q.isEmpty() && !matches(t, q)) continue;
            if (dubbed && !b(t, "dubbed") || subbed && !b(t, "subbed") || onlyFree && !free(t)) continue;
            if (!anyOf(r.all("genres[]"), ids(t, "genres")) || !anyOf(r.all("countries[]"), ids(t, "countries"))
                    || !anyOf(r.all("languages[]"), ids(t, "languages")) || !anyOf(r.all("companies[]"), ids(t, "companies"))
                    || !anyOf(r.all("actors[]"), ids(t, "actors")) || !anyOf(r.all("directors[]"), ids(t, "directors"))) continue;
            if (!r.all("qualities[]").isEmpty()) {
                List<Long> qs = new ArrayList<>();
                for (JsonObject k : links(t)) qs.add((long) qualityId(s(k, "quality")));
                if (!anyOf(r.all("qualities[]"), qs)) continue;
            }
            if (!r.all("rated[]").isEmpty() && !r.all("rated[]").contains(s(t, "rated"))) continue;
            double year = year(t);
            if (d(t, "imdb") < imdbMin || d(t, "imdb") > imdbMax || year < yearMin || year > yearMax) continue;
            if (r.p("play_status") != null && !r.p("play_status").equals(s(t, "status"))) continue;
            out.add(t);
        }
        out.sort(order(r.p("sort", preset == null ? "new" : s(preset, "sort"))));
        return out;
    }

    static Comparator<JsonObject> order(String sort) {
        switch (sort) {
            case "old":
                return Comparator.comparing(t -> s(t, "added"));
            case "imdb":
                return Comparator.comparingDouble((JsonObject t) -> d(t, "imdb")).reversed();
            case "views":
                return Comparator.comparingLong((JsonObject t) -> l(t, "views")).reversed();
            case "year":
                return Comparator.comparing((JsonObject t) -> s(t, "release_date")).reversed();
            default:
                return Comparator.comparing((JsonObject t) -> s(t, "added")).reversed();
        }
    }

    boolean matches(JsonObject t, String q) {
        if ((s(t, "title") + " " + s(t, "title_original")).toLowerCase(Locale.ROOT).contains(q)) return true;
        for (String p : names("people", ids(t, "actors"))) if (p.toLowerCase(Locale.ROOT).contains(q)) return true;
        return false;
    }

    static int year(JsonObject t) {
        String d = s(t, "release_date");
        return d.length() >= 4 ? (int) num(d.substring(0, 4)) : 0;
    }

    private static boolean anyOf(List<String> wanted, List<Long> have) {
        if (wanted.isEmpty()) return true;
        for (String w : wanted) if (have.contains(num(w))) return true;
        return false;
    }

    private static double dbl(String v, double fallback) {
        try {
            return Double.parseDouble(v.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static <T> List<T> page(List<T> all, int page, int perPage) {
        int from = Math.max(0, (page - 1) * perPage);
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + perPage)));
    }

    static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }
}
