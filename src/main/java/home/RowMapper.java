/*
 * Converts HomeSection objects into ImpressionSet rows of CatalogItem cards. buildSections first
 * builds every section's cards, then lets SectionOrder.visibleIndices choose which sections appear
 * and in what order, based on their types and whether they have cards. Each chosen row may get a
 * trailing see-more card, and a HERO row loses its title. Text comes through StringSource and a
 * TimeFormatter built on it.
 */
package home;

import app.browse.PosterItem;
import app.catalog.CatalogItem;
import app.catalog.CatalogItemFactory;
import app.home.HomeSection;
import app.home.SectionAction;
import app.home.Slide;
import app.home.TimeFormatter;
import app.util.TextFormatter;
import app.watch.EpisodeProgress;

import com.zenledor.android.R;
import com.zenledor.android.network.model.catalog.GenreCard;

import java.util.ArrayList;
import java.util.List;

final class RowMapper {

    /**
     * Lets the mapper resolve string resources without holding a Context; format fills one
     * argument into the resource's pattern.
     */
    interface StringSource {
        String get(int resId);
        String format(int resId, Object arg);
    }

    private final StringSource strings;
    private final TimeFormatter resolver;

    RowMapper(StringSource strings) {
        this.strings = strings;
        // The TimeFormatter resolves its labels through the same source.
        this.resolver = new TimeFormatter(strings::get);
    }

    List buildSections(List sections) {
        int n = sections.size();
        // Three parallel lists indexed like the input. visibleIndices reads the types and
        // non-empty flags, and itemLists keeps the cards for whichever indices it returns.
        List types = new ArrayList<>(n);
        List itemLists = new ArrayList<>(n);
        List hasItems = new ArrayList<>(n);
        for (Object o : sections) {
            HomeSection s = (HomeSection) o;
            List items = buildItems(s);
            types.add(s.type);
            itemLists.add(items);
            hasItems.add(!items.isEmpty());
        }

        List result = new ArrayList<>();
        for (Integer idx : SectionOrder.visibleIndices(types, hasItems)) {
            int i = idx;
            HomeSection s = (HomeSection) sections.get(i);
            List items = (List) itemLists.get(i);
            // The list from buildItems is a mutable ArrayList, so the see-more card is appended to
            // the end of the same list the row holds. CONTINUE_WATCHING, NEW_EPISODES and BANNER
            // rows pass true for its wide flag.
            if (needsHeader(s)) {
                items.add(CatalogItemFactory.moreItem(
                        s.id,
                        strings.get(R.string.generic_see_more),
                        isWideRowType(s.type),
                        s));
            }
            // Hero rows carry no title.
            String title = s.type == HomeSection.SectionType.HERO ? "" : s.title;
            result.add(new ImpressionSet(s.id, title, items));
        }
        return result;
    }

    private List buildItems(HomeSection s) {
        List items = new ArrayList<>();
        // Each section type reads its own source list. A type with no case yields an empty list,
        // which flags the section as empty for visibleIndices.
        switch (s.type) {
            case HERO:
                for (Slide slide : s.slides) {
                    items.add(buildPosterItem(slide, CatalogItem.ItemKind.POSTER, slide.getImageUrl()));
                }
                break;
            case BANNER:
                for (Slide slide : s.slides) {
                    items.add(buildPosterItem(slide, CatalogItem.ItemKind.WIDE, slide.imageLink));
                }
                break;
            case CONTINUE_WATCHING:
                for (EpisodeProgress raw : s.rawVideos) {
                    items.add(buildContinueWatchingItem(raw));
                }
                break;
            case SHORTCUTS:
                for (HomeSection.ShortcutItem shortcut : s.shortcuts) {
                    // Ids carry a per-kind prefix, which keeps a shortcut key apart from, for
                    // example, a slide or episode id with the same text.
                    items.add(CatalogItem.builder(CatalogItem.ItemKind.PILL, "sc:" + shortcut.key)
                            .setTitle(shortcut.title)
                            .setTag(shortcut)
                            .build());
                }
                break;
            case NEW_EPISODES:
                for (HomeSection.EpisodeItem e : s.episodes) {
                    // The id combines video id, season and episode, so each episode of one show
                    // gets its own card.
                    items.add(CatalogItem.builder(CatalogItem.ItemKind.WIDE, "ep:" + e.video.id + ":" + e.season + ":" + e.episode)
                            .setTitle(e.video.title)
                            .setSubtitle(resolver.formatRange(e.season, e.episode))
                            .setImageUrl(e.backdropUrl)
                            .setImdbRating(e.video.imdbRating)
                            .setDescription(e.video.meta)
                            .setTag(e.video)
                            .build());
                }
                break;
            case TOP10: {
                // Ranks start at 1 and follow list order, so the first item's footer shows the
                // formatted number 1.
                int rank = 1;
                for (PosterItem it : s.items) {
                    items.add(CatalogItemFactory.posterItem(it).setFooter(TextFormatter.formatNumber(rank)).build());
                    rank++;
                }
                break;
            }
            case GENRES: {
                // A "series" initial tab picks the TV count string; any other value, including
                // null, picks the movies string.
                boolean tv = "series".equals(s.initialTab);
                for (GenreCard g : s.genres) {
                    items.add(CatalogItemFactory.genreItem(
                            g, s.initialTab, strings.format(tv ? R.string.vc_available_tv : R.string.vc_available_movies, TextFormatter.formatNumber(g.getCount()))));
                }
                break;
            }
            case POSTER_ROW:
                for (PosterItem it : s.items) {
                    items.add(CatalogItemFactory.posterItem(it).build());
                }
                break;
        }
        return items;
    }

    private CatalogItem buildContinueWatchingItem(EpisodeProgress raw) {
        // The remaining-time text serves as both subtitle and description. Progress is a rounded
        // percentage, so a fraction of 0.456 becomes 46.
        String remaining = resolver.formatRemaining(raw.position, raw.duration);
        return CatalogItem.builder(CatalogItem.ItemKind.WIDE, "cw:" + raw.type + ":" + raw.id)
                .setTitle(raw.title)
                .setSubtitle(remaining)
                .setImageUrl(raw.imageUrl)
                .setFooter(resolver.formatCountOf(raw.season, raw.episode))
                .setProgress(Math.round(TimeFormatter.progressFraction(raw.position, raw.duration) * 100))
                .setDescription(remaining)
                .setTag(raw).build();
    }

    /**
     * HERO, BANNER and SHORTCUTS rows never get a see-more card. Other rows get one when their
     * SectionAction target is not NONE.
     */
    private static boolean needsHeader(HomeSection s) {
        switch (s.type) {
            case HERO:
            case BANNER:
            case SHORTCUTS:
                return false;
            default:
                return SectionAction.of(s).target != SectionAction.Target.NONE;
        }
    }

    private static boolean isWideRowType(HomeSection.SectionType type) {
        return type == HomeSection.SectionType.CONTINUE_WATCHING
                || type == HomeSection.SectionType.NEW_EPISODES
                || type == HomeSection.SectionType.BANNER;
    }

    private static CatalogItem buildPosterItem(Slide slide,
                                               CatalogItem.ItemKind kind,
                                               String imageUrl) {
        // Example: year "2021" with genres Drama, Crime and Thriller gives the formatted year,
        // then " · Drama · Crime". Only the first two genres are used, and with no year the first
        // genre starts the text without a separator.
        StringBuilder sb = new StringBuilder();
        if (slide.year != null && !slide.year.isEmpty()) {
            sb.append(TextFormatter.formatYear(slide.year));
        }
        List genres = slide.getGenres();
        for (int i = 0; i < Math.min(2, genres.size()); i++) {
            sb.append(sb.length() == 0 ? "" : " · ");
            sb.append((String) genres.get(i));
        }
        // The card image is the given URL, with imageLink as fallback. The slide itself is the tag
        // that HomeFragment.onItemClick dispatches on.
        return CatalogItem.builder(kind, "s:" + slide.actionType + ":" + slide.actionId + ":" + slide.id)
                .setTitle(slide.title)
                .setImageUrl(imageUrl)
                .setFallbackImageUrl(slide.imageLink)
                .setExtra(slide.description)
                .setImdbRating(slide.imdb)
                .setDescription(sb.toString())
                .setTag(slide)
                .build();
    }
}
