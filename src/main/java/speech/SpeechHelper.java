/*
 * Wraps the system speech recognizer. isAvailable checks that some activity resolves the same
 * intent createIntent builds, and firstResult reduces the recognizer's returned phrases to one.
 */
package speech;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.RecognizerIntent;

import java.util.List;

/** Voice input through the system speech recognizer activity. */
public abstract class SpeechHelper {

    /** True when an activity on the device handles the recognizer intent. */
    public static boolean isAvailable(PackageManager packageManager) {
        return !packageManager.queryIntentActivities(createIntent(), 0).isEmpty();
    }

    /** The free-form recognizer intent; callers add a prompt. */
    public static Intent createIntent() {
        return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    }

    /** The first non-blank phrase, trimmed, or null when the recognizer returned none. */
    public static String firstResult(List<String> matches) {
        if (matches == null) {
            return null;
        }
        for (String match : matches) {
            if (match != null && !match.trim().isEmpty()) {
                return match.trim();
            }
        }
        return null;
    }
}
