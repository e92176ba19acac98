/*
 * Holds static helpers for the catalog header: the reset summary label, the result count title, an
 * active-filter test and the choice of media kind. CatalogFragment uses the summary in
 * refreshFilterViews and the count and media kind in refreshSummary.
 */
package app.browse;

import app.util.TextFormatter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.zenledor.android.R;
import com.zenledor.android.network.model.catalog.CatalogOptions;

/** Katalog filter panelidagi yorliqlar va label sozlovi. */
public abstract class FilterLabels {

    /**
     * Reset yorlig'ini sozlaydi: filtr faol bo'lsa — tanlangan filtrlar xulosasi va ikonka bilan
     * ko'rsatadi; aks holda yashiradi.
     */
    public static void bindSummary(TextView view, BrowseQuery filter,
                                    CatalogOptions options, boolean active) {
        // An inactive label is only hidden; its text and icon keep whatever the last active call
        // set.
        view.setVisibility(active ? View.VISIBLE : View.GONE);
        if (!active) {
            return;
        }

        Context ctx = view.getContext();
        String summary = ResultLabelFormatter.formatLabel(filter, options,
                new ResultLabelFormatter.LabelFormats(
                        ctx.getString(R.string.genre_summary_format),
                        ctx.getString(R.string.genre_summary_more_format),
                        ctx.getString(R.string.country_summary_more_format),
                        ctx.getString(R.string.rating_min_format),
                        ctx.getString(R.string.rating_range_format),
                        ctx.getString(R.string.rating_max_format)));
        // When the formatter yields no summary, the plain reset text is shown instead.
        view.setText(summary != null ? summary : ctx.getString(R.string.reset_filters));
        view.setContentDescription(ctx.getString(R.string.reset_filters));
        Drawable icon = androidx.appcompat.content.res.AppCompatResources.getDrawable(ctx, R.drawable.ic_restart_24);
        if (icon != null) {
            // The drawable is mutated before tinting so the tint does not change the shared
            // resource drawable used elsewhere.
            icon = androidx.core.graphics.drawable.DrawableCompat.wrap(icon.mutate());
            androidx.core.graphics.drawable.DrawableCompat.setTint(icon,
                    androidx.core.content.ContextCompat.getColor(ctx, R.color.app_on_surface_variant));
            int iconSize = ctx.getResources().getDimensionPixelSize(R.dimen.catalog_filter_summary_icon_size);
            // Bounds must be set by hand because setCompoundDrawablesRelative, unlike the
            // WithIntrinsicBounds variant, uses the drawable's bounds as they are.
            icon.setBounds(0, 0, iconSize, iconSize);
        }
        // Ikonka matnning oxiriga qo'yiladi
        view.setCompoundDrawablesRelative(null, null, icon, null);
    }

    /** Sarlavha satri uchun natijalar soni matni. */
    public static String countLabel(Context context, PresetStore.MediaType contentType,
                                     int total) {
        // A negative total yields an empty title.
        if (total < 0) {
            return "";
        }
        int resId;
        // MOVIE and SERIES get their own count strings; any other media kind falls through to the
        // generic catalog count.
        switch (contentType) {
            case MOVIE:
                resId = R.string.disc_count_movie;
                break;
            case SERIES:
                resId = R.string.disc_count_series;
                break;
            default:
                resId = R.string.catalog_count_all;
                break;
        }
        return context.getString(resId, TextFormatter.formatCount(total));
    }

    /** Filtrda faol filtr yoki tartiblash bormi. */
    public static boolean hasActiveFilters(BrowseQuery filter) {
        // Sorting alone counts as active here, while the advanced chip's count comes from
        // countActiveFilters() only.
        return filter.countActiveFilters() > 0 || !filter.getSort().isEmpty();
    }

    /** Filterning media turi; filtrda "all" bo'lsa va preset berilgan bo'lsa — preset turi. */
    public static PresetStore.MediaType mediaKindOf(BrowseQuery filter, String loaderPreset) {
        // For example, type "all" with preset "movie" gives MOVIE, "all" with a null preset gives
        // ALL, and any other unmatched type also gives ALL.
        String type = filter.getType();
        if ("all".equals(type) && loaderPreset != null) {
            type = loaderPreset;
        }
        if ("movie".equals(type)) {
            return PresetStore.MediaType.MOVIE;
        }
        if ("series".equals(type)) {
            return PresetStore.MediaType.SERIES;
        }
        return PresetStore.MediaType.ALL;
    }
}
