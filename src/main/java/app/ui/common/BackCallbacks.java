package app.ui.common;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;

/** Factories for enabled {@link OnBackPressedCallback}s. */
public abstract class BackCallbacks {

    /** Adds a back callback and returns it so the caller can remove it. */
    public static OnBackPressedCallback addBackCallback(OnBackPressedDispatcher owner, Runnable onBack) {
        // Created enabled, so it handles back presses as soon as it is added.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBack.run();
            }
        };
        owner.addCallback(callback);
        return callback;
    }

    /** Creates a back callback that removes itself before running the given action. */
    public static OnBackPressedCallback createBackCallback(Runnable onBack) {
        return new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Removed before onBack runs, so it handles at most one press even if onBack
                // throws.
                remove();
                onBack.run();
            }
        };
    }
}
