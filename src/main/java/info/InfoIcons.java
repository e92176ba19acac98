/*
 * Maps each InfoRows.Type to the drawable and string shown for it in the info panel; icon returns
 * the same drawable for every type.
 */
package info;

import com.zenledor.android.R;

import model.InfoRows;

/** Icon and label of each info-panel row type. */
public final class InfoIcons {

    private InfoIcons() {
    }

    public static int icon(InfoRows.Type type) {
        return R.drawable.act_info;
    }

    public static int label(InfoRows.Type type) {
        switch (type) {
            case ORIGINAL_TITLE: return R.string.share_label_original_name;
            case RELEASE: return R.string.share_label_release_date;
            case RUNTIME: return R.string.info_runtime;
            case GENRES: return R.string.genres;
            case COUNTRIES: return R.string.info_countries;
            case LANGUAGES: return R.string.info_languages;
            case STUDIO: return R.string.info_studio;
            case WRITERS: return R.string.info_writers;
            // AWARDS and any type not listed above use the awards label.
            default: return R.string.info_awards;
        }
    }
}
