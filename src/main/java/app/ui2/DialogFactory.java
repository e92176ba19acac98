/*
 * Builds the app's dialogs and shows them bound to an activity's lifecycle. createCenteredDialog
 * produces a dialog with no title, a transparent window and centered gravity, and
 * createAlertBuilder returns a themed Material builder. showDialogWithLifecycle shows a dialog
 * only on a live activity and, when that activity is a LifecycleOwner, dismisses the dialog on
 * destroy. Its observer is unregistered either at that point or as soon as the dialog window
 * detaches.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.zenledor.android.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import ui.dialog.DialogUtils;

public abstract class DialogFactory {

    public static Dialog createDialog(
            Activity activity, int styleRes, int layoutResId, boolean cancelable
    ) {
        return DialogUtils.createDialog(activity, styleRes, layoutResId, cancelable);
    }

    public static Dialog createCenteredDialog(
            Activity activity, int styleRes, int layoutResId, boolean cancelable
    ) {
        return createGravityDialog(activity, styleRes, layoutResId, cancelable, Gravity.CENTER);
    }

    private static Dialog createGravityDialog(
            Activity activity, int styleRes, int layoutResId, boolean cancelable,
            int gravity
    ) {
        Dialog dialog = new Dialog(activity, styleRes);
        // Must be called before setContentView, because window features have to be requested
        // before any content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelable);

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the inflated layout visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // The new gravity takes effect only when it is written back through setAttributes.
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.gravity = gravity;
            window.setAttributes(attrs);
        }

        dialog.setContentView(layoutResId);

        // Only centered dialogs get the DialogUtils.centerIfTablet pass; any other gravity skips
        // it.
        if (gravity == Gravity.CENTER) {
            DialogUtils.centerIfTablet(activity, dialog);
        }
        return dialog;
    }

    public static MaterialAlertDialogBuilder createAlertBuilder(Context context) {
        return new MaterialAlertDialogBuilder(context, R.style.ThemeOverlay_TopNews_AlertDialog);
    }

    public static void showDialogWithLifecycle(Activity activity, Dialog dialog) {
        // On a finishing or destroyed activity the dialog is never shown and no observer is added.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        dialog.show();

        // Without a LifecycleOwner the dialog is still shown, but nothing here dismisses it on
        // destroy.
        if (!(activity instanceof LifecycleOwner)) return;

        final Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();

        // Dismisses the dialog when the owning activity is destroyed.
        final DefaultLifecycleObserver observer = new DefaultLifecycleObserver() {
            // Only onDestroy does its own work; the other callbacks just forward to the interface defaults.
            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onResume(owner);
            }

            @Override
            public void onCreate(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onCreate(owner);
            }

            @Override
            public void onPause(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onPause(owner);
            }

            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                // The observer removes itself before dismissing, so the lifecycle no longer holds
                // it or the dialog after destroy.
                owner.getLifecycle().removeObserver(this);
                dialog.dismiss();
            }

            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStart(owner);
            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStop(owner);
            }
        };
        lifecycle.addObserver(observer);

        // When the dialog window detaches for any reason, the observer is passed to lifecycle.removeObserver,
        // the same call onDestroy makes. With no window this step is skipped.
        Window window = dialog.getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            decorView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(@NonNull View v) { }

                @Override
                public void onViewDetachedFromWindow(@NonNull View v) {
                    // The listener and the observer are both removed after one detach, so a dialog
                    // the user closed no longer leaves an observer on the activity lifecycle.
                    v.removeOnAttachStateChangeListener(this);
                    lifecycle.removeObserver(observer);
                }
            });
        }
    }
}
