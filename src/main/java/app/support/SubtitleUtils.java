package app.support;

import com.zenledor.android.network.model.config.SubtitleLanguageDto;

import java.util.List;

/**
 * Pure subtitle-list helpers.
 */
public abstract class SubtitleUtils {
	/** Position of {@code id} in {@code langs}, defaulting to 0. */
	public static int indexOfId(List langs, long id) {
		for (int i = 0; i < langs.size(); ++i)
			if (((SubtitleLanguageDto)langs.get(i)).id == id)
				return i;

		// A missing id or an empty list returns 0, the same as a match at index 0.
		return 0;
	}

	/** Display name of the language with the given {@code id}, or {@code fallback} when absent. */
	public static String nameOfId(List langs, long id, String fallback) {
		for (Object o : langs) {
			SubtitleLanguageDto lang = (SubtitleLanguageDto)o;
			// Entries with a null name are skipped, and the search continues to later entries with
			// the same id.
			if (lang.id == id && lang.name != null)
				return lang.name;
		}

		return fallback;
	}
}
