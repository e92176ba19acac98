/*
 * Records, through lifecycle callbacks, the last resumed and the last started activity in weak
 * references, and answers UpdateChecker's view calls from them. Prompts and the forced-update
 * screen are launched from the resumed activity, while toasts use the application context and need
 * no activity. Each reference is cleared only when the recorded activity itself pauses or stops.
 * Both stay empty until this instance receives lifecycle callbacks.
 */
package com.zenledor.android.feature.update;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.Toast;

import com.zenledor.android.R;
import com.zenledor.android.SplashScreenActivity;
import com.zenledor.android.feature.gate.GateActivity;
import com.zenledor.android.feature.watch.WatchActivity;
import com.zenledor.android.network.model.update.UpdateVersion;

import app.util.TextFormatter;
import container.AppContainer;

import java.lang.ref.WeakReference;

/**
 * An {@link UpdateChecker.UpdateView} that tracks activities through the process's
 * lifecycle callbacks, so update flows can reach the UI.
 */
public final class UpdateActivityTracker implements UpdateChecker.UpdateView, Application.ActivityLifecycleCallbacks {
    private final Application application;
    /**
     * Weak references let a collected activity disappear, so get() can return null even without a
     * pause or stop, and every reader checks for null.
     */
    private WeakReference resumedActivity = new WeakReference(null);
    private WeakReference startedActivity = new WeakReference(null);

    public UpdateActivityTracker(Application application) {
        this.application = application;
    }

    /**
     * The optional prompt is never launched over these screens: the splash, the watch screen, and
     * whatever ForegroundTracker excludes.
     */
    private static boolean isExcludedActivity(Activity activity) {
        return activity instanceof SplashScreenActivity
                || ForegroundTracker.isExcluded(activity)
                || activity instanceof WatchActivity;
    }

    @Override
    public void showMessage(int resId) {
        // The application context keeps the toast independent of whichever activity is on screen.
        Toast.makeText(application, resId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onComplete() {
        // After a gift claim, the cached profile is invalidated and the subscription status is
        // fetched again, so the granted days can show up.
        AppContainer container = AppContainer.getInstance();
        container.getProfileCache().invalidate();
        container.getSubscriptionRepository().fetchActiveStatus(null);
    }

    @Override
    public boolean showPrompt(UpdateVersion version) {
        // Only a resumed, non-finishing, non-excluded activity takes the prompt. A false return
        // lets UpdateChecker keep the version pending and try again on the next resume.
        Activity activity = (Activity) resumedActivity.get();
        if (activity != null && !activity.isFinishing()
                && !isExcludedActivity(activity)) {
            activity.startActivity(
                    UpdatePromptActivity.createIntent(activity, version));
            return true;
        }
        return false;
    }

    @Override
    public void showFormattedMessage(int days) {
        Toast.makeText(application,
                application.getString(R.string.update_gift_success, TextFormatter.versionLabel(days)),
                Toast.LENGTH_LONG)
                .show();
    }

    @Override
    public void hidePrompt() {
        Activity activity = (Activity) resumedActivity.get();
        // Skipping when the forced screen is already resumed keeps repeated forced results from
        // stacking a second forced screen on top of it.
        if (activity != null && !activity.isFinishing()
                && !(activity instanceof ForcedUpdateActivity)) {
            activity.startActivity(
                    ForcedUpdateActivity.createIntent(activity));
            // Every screen but the gate is finished behind the forced-update screen.
            if (!(activity instanceof GateActivity)) {
                // Finishing the current screen removes it from the back stack behind the forced
                // screen.
                activity.finish();
            }
        }
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(application, text, Toast.LENGTH_LONG).show();
    }

    /** True while the splash screen is the last started activity. */
    public boolean isSplashVisible() {
        // Uses the started activity rather than the resumed one, so the splash still counts as
        // visible while it is paused but not stopped.
        return startedActivity.get() instanceof SplashScreenActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The identity check means only the recorded activity's own pause clears the reference. A
        // pause reported for any other activity leaves it intact.
        if (resumedActivity.get() == activity) {
            resumedActivity = new WeakReference(null);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // A fresh reference replaces the old one on every resume, so the latest resumed activity
        // always wins.
        resumedActivity = new WeakReference(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivity = new WeakReference(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // When one activity opens another, the old activity stops after the new one has started.
        // Without this check, stopping the splash would wipe the newly started screen.
        if (startedActivity.get() == activity) {
            startedActivity = new WeakReference(null);
        }
    }
}
