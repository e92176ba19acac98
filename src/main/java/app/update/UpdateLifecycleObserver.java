/*
 * On every onStart of its owner, asks UpdateChecker to resume its update flow unless
 * UpdateActivityTracker reports the splash screen as visible. It keeps no state beyond these two
 * collaborators.
 */
package app.update;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.zenledor.android.feature.update.UpdateActivityTracker;
import com.zenledor.android.feature.update.UpdateChecker;

/**
 * Each time the app comes to the foreground, shows a waiting update prompt or runs the background
 * update check when one is due (UpdatePolicy.isCheckDue). Skipped while the splash screen is
 * showing, since the splash applies the update block of the configuration itself.
 */
public final class UpdateLifecycleObserver implements DefaultLifecycleObserver {

    private final UpdateChecker checker;
    private final UpdateActivityTracker tracker;

    public UpdateLifecycleObserver(UpdateChecker checker, UpdateActivityTracker tracker) {
        this.checker = checker;
        this.tracker = tracker;
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        // Checked on each start, so a start while the splash is visible is skipped, not deferred.
        if (!tracker.isSplashVisible()) {
            checker.resumeUpdateCheck();
        }
    }
}
