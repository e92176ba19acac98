/*
 * Turns the history queries, trending posters and recent posters into the flat row list that
 * SearchAdapter shows. buildItems writes a header plus rows for each non-empty input, in the order
 * history, trending, recent. buildSections calls it three times, each time with only one input
 * set, for layouts with a separate list per section.
 */
package com.zenledor.android.feature.search;

import com.zenledor.android.R;
import app.browse.PosterItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Builds the {@link SearchItems.Item} rows of the search sections: each section is a
 * header followed by its rows.
 */
public abstract class SearchItems {

    public static final class Item {
        /**
         * Matches SearchAdapter's view types: 0 header, 1 history row, 2 trending chips, 3 recent
         * carousel.
         */
        public final int type;
        /** Stable id (headers use a fixed key; history rows use "q:query"). */
        public final String key;
        public final int titleRes;
        public final int iconRes;
        /** Whether the section header shows its action ("clear"). */
        public final boolean visible;
        /** Set on history rows only. */
        public final String query;
        /** Set on the trending and recent rows only. */
        public final List<PosterItem> items;

        private Item(int type, String key, int titleRes, int iconRes, boolean visible,
                     String query, List<PosterItem> items) {
            this.type = type;
            this.key = key;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.visible = visible;
            this.query = query;
            this.items = items;
        }

        @Override
        public boolean equals(Object o) {
            // equals compares type, key, visible, query and items, but not titleRes or iconRes.
            // hashCode uses a subset of those fields, so equal items still hash alike.
            if (this == o) return true;
            if (!(o instanceof Item)) return false;
            Item item = (Item) o;
            return type == item.type
                    && key.equals(item.key)
                    && visible == item.visible
                    && Objects.equals(query, item.query)
                    && items.equals(item.items);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, key, query, items);
        }
    }

    public static List<Item> buildItems(
                                        List<String> history,
                                        List<PosterItem> trending, List<PosterItem> recent) {
        // At most history.size() plus 5 entries are added: one history header and two entries each
        // for trending and recent.
        List<Item> items = new ArrayList<>(history.size() + 6);
        // Example: history ["a","b"], no trending, and recent [p] give h:history, q:a, q:b,
        // h:recent, then one recent row holding [p]: five items in all.
        if (!history.isEmpty()) {
            // Only the history header sets visible, which shows its clear action.
            items.add(header("h:history", R.string.search_header_history,
                    R.drawable.ic_search_history, true));
            for (String query : history) {
                items.add(new Item(1, "q:" + query, 0, 0, false,
                        query, Collections.emptyList()));
            }
        }
        if (!trending.isEmpty()) {
            items.add(header("h:trending", R.string.search_header_trending,
                    R.drawable.ic_search_chip, false));
            items.add(new Item(2, "trending", 0, 0, false,
                    null, trending));
        }
        if (!recent.isEmpty()) {
            items.add(header("h:recent", R.string.search_header_recent,
                    R.drawable.ic_search_recent, false));
            items.add(new Item(3, "recent", 0, 0, false,
                    null, recent));
        }
        return items;
    }

    /**
     * Headers carry no query and an empty poster list, so equals can always compare their items.
     */
    private static Item header(String key, int titleRes, int iconRes, boolean visible) {
        return new Item(0, key, titleRes, iconRes, visible,
                null, Collections.emptyList());
    }

    /** The history, recent and trending lists built independently. */
    public static final class Sections {
        public final List<Item> history;
        public final List<Item> recent;
        public final List<Item> trending;

        Sections(List<Item> history, List<Item> recent, List<Item> trending) {
            this.history = history;
            this.recent = recent;
            this.trending = trending;
        }
    }

    public static Sections buildSections(
                                         List<String> history,
                                         List<PosterItem> trending,
                                         List<PosterItem> recent) {
        // Each call gets empty lists for the other two inputs, so each result holds only one
        // section's header and rows, or nothing.
        List<PosterItem> noItems = Collections.emptyList();
        List<String> noHistory = Collections.emptyList();
        return new Sections(
                buildItems(history, noItems, noItems),
                buildItems(noHistory, noItems, recent),
                buildItems(noHistory, trending, noItems));
    }
}
