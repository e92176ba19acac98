/*
 * Maps icon slugs from section data to drawable resources: a static table filled once when the
 * class loads, read by iconFor with a fallback to the movie icon.
 */
package app.home;

import com.zenledor.android.R;

import java.util.HashMap;
import java.util.Map;

public abstract class GenreIcons {

    /**
     * Written only by the static block below and read only by iconFor.
     */
    private static final Map<String, Integer> ICONS = new HashMap<>();

    static {
        ICONS.put("movie", R.drawable.ic_movie);
        ICONS.put("series", R.drawable.ic_tv);
        ICONS.put("dub", R.drawable.ic_dub);
        ICONS.put("animation", R.drawable.ic_animation);
        ICONS.put("anime", R.drawable.ic_anime);
        ICONS.put("korea", R.drawable.ic_korea);
        ICONS.put("india", R.drawable.ic_india);
        ICONS.put("turkey", R.drawable.ic_turkey);
        ICONS.put("flame", R.drawable.ic_flame);
        ICONS.put("trending", R.drawable.ic_trending);
        ICONS.put("heart", R.drawable.ic_heart);
        ICONS.put("star", R.drawable.ic_star);
        ICONS.put("live", R.drawable.ic_live);
        ICONS.put("history", R.drawable.ic_history);
        ICONS.put("trophy", R.drawable.ic_trophy);
        ICONS.put("grid", R.drawable.ic_grid);
        ICONS.put("new", R.drawable.ic_new);
        ICONS.put("bolt", R.drawable.ic_bolt);
    }

    public static int iconFor(String key) {
        // Null and unknown keys both end at ic_movie, so iconFor(null) and iconFor("sports")
        // return the same drawable and callers always get a usable resource id.
        Integer res = key == null ? null : ICONS.get(key);
        return res == null ? R.drawable.ic_movie : res;
    }
}
