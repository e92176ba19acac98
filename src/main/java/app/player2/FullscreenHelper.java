/*
 * Keeps the player activity and its dialogs in sticky immersive fullscreen. enableImmersive sets
 * the fullscreen window flag and hides the status and navigation bars. showImmersiveDialog shows a
 * dialog without letting it bring the bars back. When that dialog is dismissed, immersive mode is
 * applied to the activity again unless the activity is finishing.
 */
package app.player2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public abstract class FullscreenHelper {
    public static void enableImmersive(Activity player) {
        Window window = player.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void showImmersiveDialog(Activity activity, Dialog dialog) {
        // Showing a window for a finishing or destroyed activity can throw, so the dialog is not
        // shown at all.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Window window = dialog.getWindow();
        // Without a window there is nothing to configure, so the dialog is shown with normal
        // system bars.
        if (window == null) {
            dialog.show();
            return;
        }
        // Show without focus so the system bars stay hidden, then restore focus.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.show();
        // The bar-hiding flags are set on the decor view after show, and the focus block is lifted
        // afterwards so the dialog can still take input.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // This replaces any dismiss listener already set on the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                reapplyImmersive(activity, dialog);
            }
        });
    }

    /**
     * Only isFinishing is checked here, unlike the destroyed check before showing.
     */
    private static void reapplyImmersive(Activity activity, DialogInterface iface) {
        if (activity.isFinishing()) {
            return;
        }
        enableImmersive(activity);
    }
}
