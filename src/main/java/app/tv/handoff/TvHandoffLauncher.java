/*
 * Starts a handoff either directly on the activity behind a context or, when no usable activity is
 * found, by sending TvMainActivity an intent that carries the purpose and optional media as
 * extras. handleHandoffIntent is the receiving side: it reads those extras, strips them from the
 * intent, and shows the controller.
 */
package app.tv.handoff;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.zenledor.android.feature.tv.TvMainActivity;

/**
 * Shows the handoff overlay on the current activity, or routes it through
 * {@link TvMainActivity} when no usable activity is available.
 */
public abstract class TvHandoffLauncher {

    public static void launchHandoff(
            Context context,
            HandoffPurpose purpose,
            @Nullable String media) {
        Activity activity = findActivity(context);
        if (activity != null && !activity.isFinishing()) {
            TvHandoffController.show(activity, purpose, media);
        } else {
            // The intent carries FLAG_ACTIVITY_NEW_TASK, which lets it be started from a context
            // that is not an activity.
            context.startActivity(createHandoffIntent(context, purpose, media));
        }
    }

    public static boolean handleHandoffIntent(Activity activity, @Nullable Intent intent) {
        if (intent == null) return false;
        HandoffPurpose purpose = HandoffPurpose.fromValue(
                intent.getStringExtra("tv_handoff_purpose"));
        String media = intent.getStringExtra("tv_handoff_media");
        // The extras are removed before the purpose check, so handling the same intent object
        // again does not show the handoff a second time, even when the purpose was unknown.
        intent.removeExtra("tv_handoff_purpose");
        intent.removeExtra("tv_handoff_media");
        if (purpose == null) return false;
        TvHandoffController.show(activity, purpose, media);
        return true;
    }

    // Unwraps context wrappers until an Activity is found.
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    static Intent createHandoffIntent(Context context, HandoffPurpose purpose,
            @Nullable String media) {
        Intent intent = new Intent(context, TvMainActivity.class)
                .putExtra("tv_handoff_purpose", purpose.getValue())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (media != null) {
            intent.putExtra("tv_handoff_media", media);
        }
        return intent;
    }
}
