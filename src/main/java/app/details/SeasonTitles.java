/*
 * Picks a season's display title: the trimmed title passed through TextFormatter, or a numbered
 * fallback string when the title is null or blank.
 */
package app.details;

import android.content.Context;

import app.util.TextFormatter;

import com.zenledor.android.R;
import com.zenledor.android.models.single_details.SeasonRef;

public abstract class SeasonTitles {

    public static String getSeasonTitle(Context context, SeasonRef season) {
        String rawTitle = season.title == null ? "" : season.title.trim();
        if (rawTitle.isEmpty()) {
            return context.getString(R.string.single_details_season, TextFormatter.formatNumber(season.number));
        }
        return TextFormatter.formatText(rawTitle);
    }
}
