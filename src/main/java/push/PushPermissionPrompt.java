/*
 * Asks for the notification permission on Android 13 and later in two stages: maybeShowPrompt
 * checks the entitlement, the master switch and the prompt rules, records the attempt and shows a
 * bottom sheet, whose allow button then runs the system permission request. The static
 * promptShowing flag keeps a second sheet from opening while one is up and is cleared when the
 * sheet closes, the activity is destroyed or showing fails. A grant triggers a token fetch, while
 * a denial that came back too fast sends the user to the app settings.
 */
package push;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import app.settings2.PreferenceStore;
import com.zenledor.android.R;
import container.AppContainer;
import entitlements.Entitlements;
import ui.dialog.BottomSheetDialogBuilder;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class PushPermissionPrompt {
    /**
     * Set by showPromptSheet and cleared by onSheetClosed, the lifecycle watcher or a failed show.
     */
    private static boolean promptShowing;

    /**
     * Gives each launcher registration its own registry key, so repeated requests never reuse one.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger();

    private static void handlePermissionResult(
            final ActivityResultLauncher[] launchers,
            final long startedAt,
            final ComponentActivity activity,
            final boolean granted) {
        // The launcher is registered on the registry directly rather than through the lifecycle,
        // so it has to be unregistered once its single result arrives.
        if (launchers[0] != null) {
            launchers[0].unregister();
        }
        if (granted) {
            // With the permission now held, a fresh token fetch re-registers the token with the
            // backend.
            AppContainer.getInstance().getPushTokenManager().fetchToken();
            return;
        }
        // A denial that arrives almost instantly means the system dialog was not shown
        if (PushPromptRules.isQuickDismiss(false,
                SystemClock.elapsedRealtime() - startedAt) && !activity.isFinishing()) {
            // Reached only when the denial came back within 400 ms and the activity is not
            // finishing.
            NotificationSettings.openAppSettings(activity);
        }
    }

    private static void onRequestClicked(final BottomSheetDialogBuilder sheet,
                                         final ComponentActivity activity, final View v) {
        sheet.dismiss();
        requestPermission(activity);
    }

    private static void onDismissClicked(final BottomSheetDialogBuilder sheet,
                                         final View v) {
        sheet.dismiss();
    }

    private static void onSheetClosed(final ComponentActivity activity,
                                      final androidx.lifecycle.DefaultLifecycleObserver watcher) {
        promptShowing = false;
        activity.getLifecycle().removeObserver(watcher);
    }

    public static void maybeShowPrompt(final Activity activity) {
        // Early exits for a sheet that is already up or an activity that is going away.
        if (promptShowing || activity.isFinishing() || activity.isDestroyed()) return;
        // The sheet and the lifecycle watcher need a ComponentActivity, so other activities are skipped.
        if (!(activity instanceof ComponentActivity)) return;

        final AppContainer appContainer = AppContainer.getInstance();
        // Both the PUSH_PROMPT entitlement and the master push switch must be on.
        if (!appContainer.getEntitlements().isEnabled(Entitlements.Feature.PUSH_PROMPT))
            return;
        if (!appContainer.getPushSettings().isMasterEnabled()) return;

        final PreferenceStore cacheDirectory = appContainer.getPreferenceStore();
        final int sdkInt = Build.VERSION.SDK_INT;
        // Below Android 13 (TIRAMISU) the permission counts as granted, and shouldAskAgain then
        // refuses anyway.
        final boolean granted = sdkInt < Build.VERSION_CODES.TIRAMISU
                || androidx.core.content.ContextCompat.checkSelfPermission(activity,
                Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;

        final long now = System.currentTimeMillis();
        // Allows at most three showings, at least a week apart, and only while the permission is
        // missing.
        if (!PushPromptRules.shouldAskAgain(sdkInt, granted,
                cacheDirectory.getInt("push_prompt_times"),
                cacheDirectory.getLong("push_prompt_last"), now)) {
            return;
        }

        // Remember how often and when the prompt was shown
        cacheDirectory.putInt("push_prompt_times",
                cacheDirectory.getInt("push_prompt_times") + 1);
        // The count and time are saved before the sheet is shown, so a sheet that fails to show
        // still uses up one attempt.
        cacheDirectory.putLong("push_prompt_last", now);

        showPromptSheet((ComponentActivity) activity);
    }

    private static void requestPermission(final ComponentActivity activity) {
        // The same version guard as in maybeShowPrompt; on older versions the allow button does
        // nothing more than close the sheet.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        final PreferenceStore cacheDirectory = AppContainer.getInstance().getPreferenceStore();
        // This holds the rationale flag, not the grant state. After an earlier request, a false
        // flag is taken to mean the system will not show its dialog again, so the settings screen
        // opens instead of a request that would be refused at once.
        final boolean granted = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.POST_NOTIFICATIONS);
        if (PushPromptRules.isDeniedAfterRequest(
                cacheDirectory.getBoolean("push_prompt_requested"), granted)) {
            NotificationSettings.openAppSettings(activity);
            return;
        }
        // Recorded before launching so the next call can tell a first request from a repeated one.
        cacheDirectory.putBoolean("push_prompt_requested", true);
        final long startedAt = SystemClock.elapsedRealtime();
        // A one-element array lets the result lambda reach the launcher, which register returns
        // only after the lambda has been created.
        final ActivityResultLauncher[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register(
                "push_permission_" + requestCounter.incrementAndGet(),
                new ActivityResultContracts.RequestPermission(),
                r -> handlePermissionResult(launcher, startedAt, activity, r));
        launcher[0].launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static void showPromptSheet(final ComponentActivity activity) {
        // Empty title; the content comes from the two inflated layouts, with the allow and deny
        // buttons in the body.
        final BottomSheetDialogBuilder sheet = BottomSheetDialogBuilder.create(activity, "");
        sheet.inflateCustom(R.layout.view_perm_head);
        final View body = sheet.inflateBottom(R.layout.view_perm_body);

        body.findViewById(R.id.push_prompt_allow)
                .setOnClickListener(v -> onRequestClicked(sheet, activity, v));
        body.findViewById(R.id.push_prompt_deny)
                .setOnClickListener(v -> onDismissClicked(sheet, v));

        // If the activity is destroyed without the dismiss listener firing, this still clears
        // promptShowing and removes itself.
        final androidx.lifecycle.DefaultLifecycleObserver watcher = new androidx.lifecycle.DefaultLifecycleObserver() {
            @Override
            public void onDestroy(final androidx.lifecycle.LifecycleOwner owner) {
                setPromptShowing(false);
                owner.getLifecycle().removeObserver(this);
            }
        };
        sheet.setDismissListener(() -> onSheetClosed(activity, watcher));
        // The flag and the observer are set before show, and the catch below undoes both if show
        // throws.
        promptShowing = true;
        activity.getLifecycle().addObserver(watcher);
        try {
            sheet.show();
        } catch (RuntimeException e) {
            promptShowing = false;
            activity.getLifecycle().removeObserver(watcher);
        }
    }

    /**
     * Package-private setter used by the lifecycle watcher; it writes the same static flag that
     * showPromptSheet sets.
     */
    static void setPromptShowing(final boolean showing) {
        promptShowing = showing;
    }
}
