/*
 * Looks up a subtitle by its language id.
 */
package app.player2;

import com.zenledor.android.models.SubtitleModel;

import java.util.List;

public abstract class SubtitleUtils {
    /**
     * Returns the first match in list order, or null when none matches; the list itself must not
     * be null.
     */
    public static SubtitleModel findByLanguageId(List<SubtitleModel> subtitles, long languageId) {
        for (SubtitleModel subtitle : subtitles) {
            if (subtitle.getLanguageId() == languageId) {
                return subtitle;
            }
        }
        return null;
    }
}
