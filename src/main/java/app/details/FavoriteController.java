/*
 * Toggles whether a title is a favorite: toggle sends an add or remove request through the
 * repository and handles the reply in one callback. A busy flag is set before the request and
 * cleared on either reply, and it drops further toggles until that reply arrives. On success the
 * callback records an analytics event, tells the listener the new state and shows a toast. On
 * error it shows an error toast. Both toasts are skipped once the activity is finishing.
 */
package app.details;

import com.zenledor.android.R;
import app.api.FavoritesFolderRepository;

import android.app.Activity;

import app.network.ApiCallback;
import app.network.LoadError;

import com.zenledor.android.core.analytics.AnalyticsEvents;
import com.zenledor.android.network.model.FavoriteModel;
import com.zenledor.android.utils.ToastHelper;

public final class FavoriteController {
    private boolean busy;
    private final Activity activity;
    private final FavoritesFolderRepository repository;

    public FavoriteController(Activity activity, FavoritesFolderRepository repository) {
        this.activity = activity;
        this.repository = repository;
    }

    /**
     * Static accessors that the anonymous callback uses to read the activity and to clear the busy
     * flag.
     */
    static Activity activityOf(FavoriteController controller) {
        return controller.activity;
    }

    static void setBusy(FavoriteController controller, boolean busy) {
        controller.busy = busy;
    }

    public void toggle(String titleId, boolean isFavorite, Listener listener) {
        // Ignore taps while a request is still running
        if (this.busy) {
            return;
        }
        this.busy = true;
        // isFavorite is the current state, so the request goes the other way: a saved title (true)
        // is removed and an unsaved one (false) is added.
        boolean add = !isFavorite;
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onError(LoadError error) {
                FavoriteController.setBusy(FavoriteController.this, false);
                if (!FavoriteController.activityOf(FavoriteController.this).isFinishing()) {
                    // A null message, or one the error marks as generic, is replaced by the
                    // login-needed text.
                    String message = error.getMessage();
                    new ToastHelper(FavoriteController.activityOf(FavoriteController.this)).showError(
                            message == null || error.isGeneric()
                                    ? FavoriteController.activityOf(FavoriteController.this).getString(R.string.login_needed_for_action)
                                    : message);
                }
            }

            @Override
            public void onSuccess(Object result) {
                onFavoriteSaved((FavoriteModel) result);
            }

            public void onFavoriteSaved(FavoriteModel model) {
                FavoriteController.setBusy(FavoriteController.this, false);
                AnalyticsEvents.trackFavorite(titleId, add);
                // The listener is notified even when the activity is finishing; only the toast
                // depends on that.
                listener.onFavoriteChanged(add);
                if (!FavoriteController.activityOf(FavoriteController.this).isFinishing()) {
                    new ToastHelper(FavoriteController.activityOf(FavoriteController.this)).showSuccess(
                            FavoriteController.activityOf(FavoriteController.this).getString(add ? R.string.favorite_added : R.string.favorite_removed));
                }
            }
        };
        if (add) {
            this.repository.addToFavorite(titleId, null, callback);
        } else {
            this.repository.removeFromFavorite(titleId, callback);
        }
    }

    public interface Listener {
        void onFavoriteChanged(boolean isFavorite);
    }
}
