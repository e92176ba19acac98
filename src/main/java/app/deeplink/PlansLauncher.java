/*
 * Chains login, the plans screen and a final action. launch hands a wrapped action to its
 * LoginLauncher; once the user is logged in, requestWithAction stores the caller's action and
 * opens PlansActivity for a result. On RESULT_OK the stored action runs, or, when there is none,
 * the returned "return_target" goes to the listener. Both result launchers are registered in the
 * constructor, so an instance must be created before the activity is started.
 */
package app.deeplink;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.zenledor.android.R;
import com.zenledor.android.feature.plans.PlansActivity;

public final class PlansLauncher {
    private LoginLauncher.ReturnTargetListener listener;
    private final ComponentActivity activity;
    private final LoginLauncher loginLauncher;
    private Runnable pendingAction;
    private final ActivityResultLauncher<Intent> resultLauncher;

    public PlansLauncher(ComponentActivity activity) {
        this.activity = activity;
        this.loginLauncher = new LoginLauncher(activity);
        this.resultLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onResult(result));
    }

    private void requestWithAction(Runnable action, Destination target) {
        this.pendingAction = action;
        launchPlans(target);
    }

    /**
     * pendingAction is cleared first, so a cancelled plans screen drops the action; the listener
     * is only consulted when no action was stored.
     */
    private void onResult(ActivityResult result) {
        Runnable action = this.pendingAction;
        this.pendingAction = null;
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }
        if (action != null) {
            action.run();
            return;
        }
        Intent data = result.getData();
        Destination target = data == null ? null : data.getParcelableExtra("return_target");
        if (target != null && this.listener != null) {
            this.listener.onReturnTarget(target);
        }
    }

    private void launchPlans(Destination target) {
        this.resultLauncher.launch(PlansActivity.createIntent(this.activity, target));
        this.activity.overridePendingTransition(R.anim.v_slide_in_right, R.anim.v_hold);
    }

    public void launch(Destination target, Runnable action) {
        this.loginLauncher.launch(target, () -> requestWithAction(action, target));
    }

    public PlansLauncher setListener(LoginLauncher.ReturnTargetListener returnTargetListener) {
        this.listener = returnTargetListener;
        // A return target coming back from login opens the plans screen for that target rather
        // than going straight to the caller's listener.
        this.loginLauncher.setListener(target -> launchPlans(target));
        return this;
    }
}
