package app.ui.common;

import app.catalog.CatalogItem;
import app.home.HomeSection;
import app.tvgrid.GridKind;
import app.watch.EpisodeProgress;

import android.view.View;

import androidx.core.view.ViewCompat;

import com.zenledor.android.R;

/** String resources for labels and hints, and accessibility label helpers. */
public abstract class LabelResources {

    /** Clears the view's content description. */
    public static void clearContentDescription(View view) {
        view.setContentDescription(null);
    }

    /** Returns the "Hide" or "Show" label resource. */
    public static int getToggleLabelRes(boolean visible) {
        return visible ? R.string.nav_hide : R.string.nav_show;
    }

    /** Returns the string resource for a grid section's heading. */
    public static int getSectionTitleRes(GridKind kind) {
        // Every kind other than SEARCH gets the discover heading.
        return kind == GridKind.SEARCH
                ? R.string.panel_search_results : R.string.panel_discover;
    }

    /** Returns the string resource for a grid's empty-state message. */
    public static int getSectionEmptyRes(GridKind kind, boolean searched) {
        // Kinds not listed fall through to the result or trending message, depending on searched.
        switch (kind) {
            case FAVORITES: return R.string.browse_empty_favorites;
            case HISTORY:   return R.string.browse_empty_history;
            case GENRES:    return R.string.browse_empty_genres;
            case SEARCH:    return R.string.browse_empty_search;
            default: break;
        }
        return searched ? R.string.browse_empty_results : R.string.browse_empty_trending;
    }

    /**
     * Returns the hint resource for a catalog item. Items with progress or
     * from a Continue Watching section get the resume hint; genre items or
     * items from a genres section get the genres hint; the rest depend on
     * {@code visibleCount}.
     */
    public static int getItemHintRes(int visibleCount, CatalogItem item) {
        // Progress is checked first, so a genre item in a Continue Watching section gets the
        // resume hint.
        Object tag = item.tag;
        HomeSection.SectionType sectionType = tag instanceof HomeSection
                ? ((HomeSection) tag).type : null;
        boolean withProgress = tag instanceof EpisodeProgress
                || sectionType == HomeSection.SectionType.CONTINUE_WATCHING;
        if (withProgress) {
            return R.string.trending_hint_resume;
        }
        boolean genres = item.kind == CatalogItem.ItemKind.GENRE
                || sectionType == HomeSection.SectionType.GENRES;
        if (genres) {
            return R.string.trending_hint_genres;
        }
        // A visibleCount of 0 or less gives the "none" hint.
        return visibleCount > 0
                ? R.string.trending_hint_details : R.string.trending_hint_none;
    }

    /** Returns the hint resource for the filters; {@code searching} takes priority. */
    public static int getFilterHintRes(boolean typing, boolean searching) {
        // Searching wins even while typing.
        if (searching) {
            return R.string.panel_hint_search;
        }
        return typing ? R.string.trending_hint_filters : R.string.trending_hint_modes;
    }

    /** Returns the string resource describing the current sort order. */
    public static int getSortLabelRes(boolean descending) {
        return descending
                ? R.string.sort_latest_release : R.string.sort_oldest_first;
    }

    /** Returns the string resource for a booked or not-booked status. */
    public static int getStatusTextRes(boolean bought) {
        return bought ? R.string.status_booked : R.string.status_not_booked;
    }

    /**
     * Sets the view's content description from {@code labelRes} and marks it
     * important for accessibility.
     */
    public static void setAccessibleLabel(View view, int labelRes) {
        view.setContentDescription(view.getContext().getString(labelRes));
        ViewCompat.setImportantForAccessibility(view,
                ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }
}
