package app.details2;

import androidx.annotation.NonNull;

import app.home.TimeFormatter;

import com.zenledor.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the feature tags shown on the Details screen and their labels.
 */
public abstract class FeatureTags {

    /** A tag shown alongside a Details card. */
    public enum Feature {
        /** The quality tag. */
        QUALITY,
        /** The dubbed tag. */
        DUBBED,
        /** The subtitle tag. */
        SUBTITLE,
        /** The item was already watched. */
        WATCHED
    }

    /** Builds the feature list; each tag only appears when its data is present. */
    @NonNull
    public static List<Feature> buildFeatureTags(@NonNull ItemDetails.ViewFlags viewFlags, boolean isWatched) {
        // Tags follow enum order; capacity 4 fits all of them.
        List<Feature> features = new ArrayList<>(4);
        if (!viewFlags.note.isEmpty()) {
            features.add(Feature.QUALITY);
        }
        if (viewFlags.primary) {
            features.add(Feature.DUBBED);
        }
        // Either flag adds SUBTITLE, and only once.
        if (viewFlags.secondary || viewFlags.tertiary) {
            features.add(Feature.SUBTITLE);
        }
        if (isWatched) {
            features.add(Feature.WATCHED);
        }
        return features;
    }

    @NonNull
    public static String labelFor(@NonNull TimeFormatter.StringResolver sr, @NonNull Feature feature, @NonNull ItemDetails.ViewFlags viewFlags) {
        switch (feature) {
            // The note is inserted into the template. It is non-empty whenever buildFeatureTags
            // added QUALITY.
            case QUALITY: return String.format(sr.get(R.string.tag_quality), viewFlags.note);
            case DUBBED: return sr.get(R.string.tag_dubbed);
            case SUBTITLE: return sr.get(R.string.tag_subtitle);
            // Any other value falls back to the watched label.
            case WATCHED: default: return sr.get(R.string.tag_watched);
        }
    }
}
