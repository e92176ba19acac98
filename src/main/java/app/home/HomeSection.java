/*
 * Immutable model for one home-feed section. The parser builds it through the package constructor,
 * and later steps derive copies through the with* methods, which return a new instance or this and
 * never mutate. Each copy folds what it changed into hash, except withTabs, which keeps the hash;
 * in HomeParser its tabs come from the same node whose text seeded that hash. The private
 * constructor turns null lists into empty lists, so readers never see a null list.
 */
package app.home;

import androidx.annotation.Nullable;

import app.browse.PosterItem;
import app.watch.EpisodeProgress;

import com.zenledor.android.network.model.catalog.GenreCard;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A typed segment of the home feed (one model for all section kinds; only the
 * fields relevant to each {@link SectionType} are populated).
 *
 * <p>{@code hash} starts from the raw JSON of the section and is updated by
 * each copy that changes its content.</p>
 */
public final class HomeSection {

    /**
     * Parsed from the section "type" text after upper-casing.
     */
    public enum SectionType {
        HERO, SHORTCUTS, CONTINUE_WATCHING, NEW_EPISODES,
        TOP10, POSTER_ROW, BANNER, GENRES
    }

    public final String id;
    public final SectionType type;
    public final String title;
    @Nullable
    public final String icon;
    @Nullable
    public final String preset;
    public final List<PosterItem> items;
    public final List<EpisodeItem> episodes;
    public final List<ShortcutItem> shortcuts;
    public final List<GenreCard> genres;
    public final List<Slide> slides;
    public final List<EpisodeProgress> rawVideos;
    public final String initialTab;
    @Nullable
    public final String focusedItemId;
    public final TabSet tabs;
    public final String selectedTab;

    /**
     * Built by folding each change in as hash * 31 + part, so identical changes applied in the
     * same order give equal hashes.
     */
    public final int hash;

    /** Creates a section with the default tab values. */
    HomeSection(String id, SectionType type, String title,
                @Nullable String icon, @Nullable String preset,
                List<PosterItem> items, List<EpisodeItem> episodes,
                List<ShortcutItem> shortcuts, List<GenreCard> genres,
                List<Slide> slides, int hash) {
        // The defaults are no watched videos, "movie" as both initialTab and selectedTab, no
        // focused item and empty tabs.
        this(id, type, title, icon, preset, items, episodes, shortcuts, genres,
                slides, null, "movie", null, TabSet.EMPTY, "movie", hash);
    }

    /** Copy with the watched videos; hash covers them. */
    HomeSection withRawVideos(List<EpisodeProgress> rawVideos) {
        int h = this.hash;
        // Each video's fields are folded in order, so the same videos in another order give a
        // different hash; an empty list leaves the hash as it was.
        for (EpisodeProgress video : rawVideos) {
            h = h * 31 + Objects.hash(
                    video.id, video.title, video.imageUrl, video.season, video.episode,
                    video.position, video.duration, video.updatedAt, video.type, video.finished);
        }
        return new HomeSection(id, type, title, icon, preset, items, episodes,
                shortcuts, genres, slides, rawVideos, initialTab, focusedItemId,
                tabs, selectedTab, h);
    }

    /** Copy with genre chips and initial tab; hash covers chip identity. */
    HomeSection withGenres(List<GenreCard> genres, String initialTab) {
        // identityHashCode depends on the list instance, so passing a new list with equal contents
        // still changes the hash.
        int h = (this.hash * 31 + initialTab.hashCode()) * 31
                + System.identityHashCode(genres);
        return new HomeSection(id, type, title, icon, preset, items, episodes,
                shortcuts, genres, slides, rawVideos, initialTab, focusedItemId,
                tabs, selectedTab, h);
    }

    /** Copy with the previously focused card key; hash covers it. */
    HomeSection withFocusedItem(String focusedItemId) {
        // focusedItemId must not be null here, because its hashCode is called.
        return new HomeSection(id, type, title, icon, preset, items, episodes,
                shortcuts, genres, slides, rawVideos, initialTab, focusedItemId,
                tabs, selectedTab, this.hash * 31 + focusedItemId.hashCode());
    }

    /** Copy with Top10 tabs; the first tab (or "movie") is selected. */
    HomeSection withTabs(TabSet filter) {
        List<String> types = filter.getTypes();
        // With no tab types, "movie" is selected and items come from filter.itemsFor("movie").
        String tab = types.isEmpty() ? "movie" : types.get(0);
        return new HomeSection(id, type, title, icon, preset, filter.itemsFor(tab),
                episodes, shortcuts, genres, slides, rawVideos, initialTab,
                focusedItemId, filter, tab, hash);
    }

    /** Copy with another selected Top10 tab; untouched for unknown types. */
    HomeSection withSelectedTab(String selectedTab) {
        // Returns this when the tab is already selected or is not one of tabs.getTypes(), so the
        // hash changes only on a real switch. Switching to "series" sets the hash to hash * 31 +
        // "series".hashCode().
        if (selectedTab.equals(this.selectedTab)
                || !tabs.getTypes().contains(selectedTab)) {
            return this;
        }
        return new HomeSection(id, type, title, icon, preset,
                tabs.itemsFor(selectedTab), episodes, shortcuts, genres, slides,
                rawVideos, initialTab, focusedItemId, tabs, selectedTab,
                this.hash * 31 + selectedTab.hashCode());
    }

    private HomeSection(String id, SectionType type, String title,
                        @Nullable String icon, @Nullable String preset,
                        List<PosterItem> items, List<EpisodeItem> episodes,
                        List<ShortcutItem> shortcuts, List<GenreCard> genres,
                        List<Slide> slides, List<EpisodeProgress> rawVideos,
                        String initialTab, @Nullable String focusedItemId,
                        TabSet tabs,
                        String selectedTab, int hash) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.icon = icon;
        this.preset = preset;
        // Null lists become immutable empty lists here, which is what lets every copy skip null
        // checks.
        this.items = items == null ? Collections.emptyList() : items;
        this.episodes = episodes == null ? Collections.emptyList() : episodes;
        this.shortcuts = shortcuts == null ? Collections.emptyList() : shortcuts;
        this.genres = genres == null ? Collections.emptyList() : genres;
        this.slides = slides == null ? Collections.emptyList() : slides;
        this.rawVideos = rawVideos == null ? Collections.emptyList() : rawVideos;
        this.initialTab = initialTab;
        this.focusedItemId = focusedItemId;
        this.tabs = tabs;
        this.selectedTab = selectedTab;
        this.hash = hash;
    }

    public static final class ShortcutItem {
        public final String key, title, icon;

        public ShortcutItem(String key, String title, String icon) {
            this.key = key;
            this.title = title;
            this.icon = icon;
        }
    }

    public static final class EpisodeItem {
        public final PosterItem video;
        public final String backdropUrl;
        public final int season, episode;
        public final long addedAt;

        public EpisodeItem(PosterItem video, String backdropUrl, int season,
                           int episode, long addedAt) {
            this.video = video;
            this.backdropUrl = backdropUrl;
            this.season = season;
            this.episode = episode;
            this.addedAt = addedAt;
        }
    }
}
