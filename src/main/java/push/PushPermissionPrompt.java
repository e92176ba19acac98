package push;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import androidx.activity.h_2;
import androidx.core.app.b_2;

import app.settings2.PreferenceStore;
import com.zenledor.android.R;
import container.AppContainer;
import feature.Entitlements;
import ui.dialog.BottomSheetDialogBuilder;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows a bottom sheet about notification access, then asks for POST_NOTIFICATIONS. The static
 * flag keeps at most one sheet up at a time.
 */
public abstract class PushPermissionPrompt {
    private static boolean promptShowing;

    /**
     * Gives each request its own registration key ("push_permission_1", "push_permission_2", …),
     * so repeated requests never reuse a key.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger();

    private static void handlePermissionResult(
            final e.c_2[] launchers,
            final long startedAt,
            final h_2 activity,
            final boolean granted) {
        // The slot is filled only after registration returns, so a result delivered before that
        // finds it null.
        if (launchers[0] != null) {
            launchers[0].c();
        }
        if (granted) {
            AppContainer.getInstance().getPushController().refresh();
            return;
        }
        // A denial that arrives almost instantly means the system dialog was not shown
        if (PushPromptRules.isQuickDismiss(false,
                SystemClock.elapsedRealtime() - startedAt) && !activity.isFinishing()) {
            NotificationSettings.openAppSettings(activity);
        }
    }

    private static void onRequestClicked(final BottomSheetDialogBuilder sheet,
                                         final h_2 activity, final View v) {
        sheet.dismiss();
        requestPermission(activity);
    }

    private static void onDismissClicked(final BottomSheetDialogBuilder sheet,
                                         final View v) {
        sheet.dismiss();
    }

    private static void onSheetClosed(final h_2 activity,
                                      final androidx.lifecycle.e_2 watcher) {
        // Clears the flag and the destroy watcher so a later call can show the sheet again.
        promptShowing = false;
        activity.X0().c(watcher);
    }

    public static void maybeShowPrompt(final Activity activity) {
        if (promptShowing || activity.isFinishing() || activity.isDestroyed()) return;
        // The sheet and the lifecycle watcher need an h_2, so other activities are skipped.
        if (!(activity instanceof h_2)) return;

        final AppContainer appContainer = AppContainer.getInstance();
        if (!appContainer.getDataSaver().isEnabled(Entitlements.Feature.PUSH_PROMPT))
            return;
        if (!appContainer.getNotificationStatus().isAllowed()) return;

        final PreferenceStore cacheDirectory = appContainer.getCacheDirectory();
        final int sdkInt = Build.VERSION.SDK_INT;
        // Below API 33 notifications need no runtime permission, so access counts as granted.
        final boolean granted = sdkInt < Build.VERSION_CODES.TIRAMISU
                || androidx.core.content.a_2.a(activity,
                Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;

        final long now = System.currentTimeMillis();
        if (!PushPromptRules.shouldAskAgain(sdkInt, granted,
                cacheDirectory.getInt("push_prompt_times"),
                cacheDirectory.getLong("push_prompt_last"), now)) {
            return;
        }

        // Remember how often and when the prompt was shown
        cacheDirectory.putInt2("push_prompt_times",
                cacheDirectory.getInt("push_prompt_times") + 1);
        cacheDirectory.putLong2("push_prompt_last", now);

        // The count is raised before the sheet is shown, so a sheet that fails to show still uses
        // up one attempt.
        showPromptSheet((h_2) activity);
    }

    private static void requestPermission(final h_2 activity) {
        // Below API 33 there is nothing to request, and the allow button then only closes the
        // sheet.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        final PreferenceStore cacheDirectory = AppContainer.getInstance().getCacheDirectory();
        final boolean granted = b_2.w(activity,
                Manifest.permission.POST_NOTIFICATIONS);
        // Once a request has been made before, a result of false here sends the user to the app
        // settings instead of asking again.
        if (PushPromptRules.isDeniedAfterRequest(
                cacheDirectory.getBoolean("push_prompt_requested"), granted)) {
            NotificationSettings.openAppSettings(activity);
            return;
        }
        // This is set before launching, so the next call takes the settings path if access is
        // still missing.
        cacheDirectory.putBoolean2("push_prompt_requested", true);
        final long startedAt = SystemClock.elapsedRealtime();
        final e.c_2[] launcher = new e.c_2[1];
        launcher[0] = activity.T().j(
                "push_permission_" + requestCounter.incrementAndGet(),
                new f.h_2(),
                r -> handlePermissionResult(launcher, startedAt, activity, (Boolean) r));
        launcher[0].a(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static void showPromptSheet(final h_2 activity) {
        final BottomSheetDialogBuilder sheet = BottomSheetDialogBuilder.create(activity, "");
        sheet.inflateCustom(R.layout.view_perm_head);
        final View body = sheet.inflateBottom(R.layout.view_perm_body);

        body.findViewById(R.id.push_prompt_allow)
                .setOnClickListener(v -> onRequestClicked(sheet, activity, v));
        body.findViewById(R.id.push_prompt_deny)
                .setOnClickListener(v -> onDismissClicked(sheet, v));

        // Resets the flag if the activity is destroyed while the sheet is up, so the flag cannot
        // stay set.
        final androidx.lifecycle.e_2 watcher = new androidx.lifecycle.e_2() {
            @Override
            public void onDestroy(final androidx.lifecycle.o_2 owner) {
                setPromptShowing(false);
                owner.X0().c(this);
            }
        };
        sheet.setDismissListener(() -> onSheetClosed(activity, watcher));
        // The flag and watcher are set before show(). If show() throws, both are undone below.
        promptShowing = true;
        activity.X0().a(watcher);
        try {
            sheet.show();
        } catch (RuntimeException e) {
            promptShowing = false;
            activity.X0().c(watcher);
        }
    }

    static void setPromptShowing(final boolean showing) {
        promptShowing = showing;
    }
}
