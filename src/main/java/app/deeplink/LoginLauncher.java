/*
 * Runs an action only after the user is logged in, opening the login screen for a result when
 * needed. Each instance is bound to an Activity or a Fragment and registers its result launcher in
 * the constructor, which AndroidX only permits before that component is started. launch stores the
 * action in pendingAction across the round trip. onResult runs that action after a successful
 * login, or, when there is none, passes the returned "return_target" Destination to the listener.
 * The static loginIntent is also used elsewhere to build login intents directly.
 */
package app.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.zenledor.android.R;

import container.AppContainer;

public final class LoginLauncher {
    private ReturnTargetListener listener;
    /**
     * The action waiting on the current login round trip; it is cleared on every result,
     * successful or not.
     */
    private Runnable pendingAction;
    private final ContextProvider contextProvider;
    private final ActivityResultLauncher<Intent> resultLauncher;

    public interface ReturnTargetListener {
        void onReturnTarget(Destination returnTarget);
    }

    private interface ContextProvider {
        Context get();
    }

    public static boolean isLoggedIn() {
        return AppContainer.getInstance().getAuthStore().isLoggedIn();
    }

    public static Intent loginIntent(Context context, Destination returnTarget) {
        // The login screen is chosen by device type and receives the Destination under
        // "return_target".
        return new Intent(context, Navigator.loginActivityFor(AppContainer.getInstance().getDeviceType())).putExtra("return_target", returnTarget);
    }

    public LoginLauncher(ComponentActivity activity) {
        this.contextProvider = () -> contextOf(activity);
        this.resultLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onResult(result));
    }

    private static Context contextOf(ComponentActivity activity) {
        return activity;
    }

    public LoginLauncher(Fragment fragment) {
        // requireContext is looked up at launch time rather than here; it throws if the fragment
        // is not attached when launch is called.
        this.contextProvider = fragment::requireContext;
        this.resultLauncher = fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onResult(result));
    }

    public LoginLauncher setListener(ReturnTargetListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * When already logged in, the action runs immediately and synchronously, and no login screen
     * or listener call happens.
     */
    public void launch(Destination returnTarget, Runnable action) {
        if (isLoggedIn()) {
            action.run();
            return;
        }
        this.pendingAction = action;
        Context context = this.contextProvider.get();
        this.resultLauncher.launch(loginIntent(context, returnTarget));
        // The slide transition can only be applied when the context is an Activity.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.v_slide_in_right, R.anim.v_hold);
        }
    }

    private void onResult(ActivityResult result) {
        // pendingAction is cleared before the result is checked, so a cancelled login drops the
        // action instead of running it on a later result.
        Runnable action = this.pendingAction;
        this.pendingAction = null;
        if (result.getResultCode() == Activity.RESULT_OK && isLoggedIn()) {
            // A pending action takes priority, and when one runs the listener is not called for
            // this result.
            if (action != null) {
                action.run();
                return;
            }
            Intent data = result.getData();
            Destination returnTarget = data == null ? null : data.getParcelableExtra("return_target");
            if (returnTarget != null && this.listener != null) {
                this.listener.onReturnTarget(returnTarget);
            }
        }
    }
}
