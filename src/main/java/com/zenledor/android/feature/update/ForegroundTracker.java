/*
 * Enforces a forced update through the activity lifecycle. Each resumed activity is checked
 * against the shared ForcedUpdateState, and while a forced update is pending that activity is
 * replaced by ForcedUpdateActivity. Only onActivityResumed does any work; the other callbacks are
 * empty.
 */
package com.zenledor.android.feature.update;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zenledor.android.SplashScreenActivity;
import com.zenledor.android.feature.gate.GateActivity;

/**
 * Keeps a forced update in force: while the stored minimum version is above the installed one,
 * every screen that comes to the foreground is replaced by the forced-update screen.
 */
public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Read again on every resume, so a minimum stored later takes effect at the next change of
     * screen.
     */
    private final ForcedUpdateState state;

    public ForegroundTracker(ForcedUpdateState state) {
        this.state = state;
    }

    /** Screens that never give way to an update screen: the update screens and the gate. */
    public static boolean isExcluded(Activity activity) {
        // Without this exclusion the forced-update screen would replace itself on every resume, in
        // an endless loop.
        return activity instanceof ForcedUpdateActivity
                || activity instanceof UpdatePromptActivity
                || activity instanceof GateActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The splash routes to the forced-update screen itself once its checks have run.
        if (isExcluded(activity) || activity instanceof SplashScreenActivity || !state.isForcedUpdate()) return;
        // The new intent clears the task and the current screen finishes, so Back cannot return to
        // it.
        activity.startActivity(ForcedUpdateActivity.createIntent(activity));
        activity.finish();
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
