package app.player2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Window;

public abstract class FullscreenHelper {
    public static void enableImmersive(Activity player) {
        Window window = player.getWindow();
        window.setFlags(1024, 1024);
        window.getDecorView().setSystemUiVisibility(5894);
    }

    public static void showImmersiveDialog(Activity activity, Dialog dialog) {
        // The activity's window is going away, so showing the dialog now would fail.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Window window = dialog.getWindow();
        // Without a window the dialog is shown without any immersive flags.
        if (window == null) {
            dialog.show();
            return;
        }
        // Show without focus so the system bars stay hidden, then restore focus.
        window.setFlags(8, 8);
        window.addFlags(1024);
        dialog.show();
        // Applied after show, when the decor view exists, and before focus is restored.
        window.getDecorView().setSystemUiVisibility(5894);
        window.clearFlags(8);
        // Replaces any dismiss listener the caller set earlier.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                reapplyImmersive(activity, dialog);
            }
        });
    }

    private static void reapplyImmersive(Activity activity, DialogInterface iface) {
        // Unlike showImmersiveDialog, a destroyed but not finishing activity is not skipped here.
        if (activity.isFinishing()) {
            return;
        }
        enableImmersive(activity);
    }
}
