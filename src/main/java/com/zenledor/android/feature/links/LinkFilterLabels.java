/*
 * Supplies the display text that LinkFilters needs by reading Android string resources through the
 * held Context, so the filter logic itself stays free of Android types. Each label method is one
 * resource lookup, and formatSummary joins the labels that LinkFilters.selectedOptions returns
 * using a separator that also comes from resources.
 */
package com.zenledor.android.feature.links;

import android.content.Context;
import android.text.TextUtils;

import com.zenledor.android.R;

/**
 * Android implementation of {@link LinkFilters.FilterLabels} — all
 * user-visible filter text is resolved through resources.
 */
public final class LinkFilterLabels implements LinkFilters.FilterLabels {

    /** Dialog title resource for a filter dimension. */
    public static int titleResId(LinkFilters.FilterType type) {
        // Only DUB, RESOLUTION and QUALITY have their own titles; any other type, which is SERVER
        // in the current enum, falls to the source title.
        switch (type) {
            case DUB:
                return R.string.filter_dialog_title_dub;
            case RESOLUTION:
                return R.string.filter_dialog_title_resolution;
            case QUALITY:
                return R.string.filter_dialog_title_quality;
            default:
                return R.string.filter_dialog_title_source;
        }
    }

    private final Context context;

    public LinkFilterLabels(Context context) {
        this.context = context;
    }

    @Override
    public String dubLabel(LinkFilterSelection.DubType type) {
        // ORIGINAL, and any other value, falls to the default branch and gets the original label.
        switch (type) {
            case PERSIAN_DUB:
                return context.getString(R.string.filter_dub_persian_dub);
            case DUB_AUDIO:
                return context.getString(R.string.filter_dub_dub_audio);
            default:
                return context.getString(R.string.filter_dub_original);
        }
    }

    @Override
    public String foreignLabel() {
        return context.getString(R.string.filter_foreign);
    }

    @Override
    public String iranLabel() {
        return context.getString(R.string.filter_iran);
    }

    @Override
    public String serverLabel(long id, String title) {
        // An empty title picks the unnamed format with only the id: id 7 with title "" yields
        // filter_server_unnamed filled with "7". Otherwise both the id and the title fill
        // filter_server.
        return title.isEmpty()
                ? context.getString(R.string.filter_server_unnamed, String.valueOf(id))
                : context.getString(R.string.filter_server, String.valueOf(id), title);
    }

    @Override
    public String unknownLabel() {
        return context.getString(R.string.filter_unknown);
    }

    /** Builds the "selected filters" summary line. */
    public String formatSummary(LinksViewState state) {
        // An empty selection makes selectedOptions return an empty list, so the summary is an
        // empty string.
        return TextUtils.join(context.getString(R.string.summary_separator), LinkFilters.selectedOptions(state.summary, state.filter, this));
    }
}
