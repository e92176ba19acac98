/*
 * Builds a centered in-player alert dialog from an AlertDialogConfig. Callers fill the config with
 * its chained setters, then buildDialog inflates the layout, sizes the panel, binds the icon, text
 * and optional button drawables, attaches listeners and hands the dialog to
 * FullscreenHelper.showImmersiveDialog. Each button listener dismisses the dialog before running
 * its Runnable, and a cancel runs the config's cancelAction instead. On TV devices both buttons
 * get focus backgrounds and the primary button takes initial focus.
 */
package com.zenledor.android.feature.player;

import app.focus.FocusDrawables;
import entitlements.DeviceType;
import app.player2.FullscreenHelper;
import app.ui2.DialogFactory;
import app.ui2.TextDrawables;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.zenledor.android.R;

import container.AppContainer;

/**
 * Builds the in-player alert dialog. Layout pieces live in {@code dialog_app_alert.xml}; this
 * class wires text, icon tint, and button click behavior.
 */
public abstract class PlayerAlertDialog {
    /** Per-dialog content + callbacks consumed by {@link #buildDialog}. */
    public static final class AlertDialogConfig {
        /**
         * Title, message and primary label start empty rather than null, so setText gets a value
         * even when a setter is never called.
         */
        CharSequence title = "";
        CharSequence message = "";
        CharSequence primaryLabel = "";
        /**
         * Left null unless setSecondaryButton is called, and null is what hides the secondary
         * button; an empty string still shows it.
         */
        CharSequence secondaryLabel;
        int iconRes;
        int backgroundRes;
        /**
         * Holds a color resource id that is resolved with ContextCompat.getColor, not a raw color;
         * 0 skips tinting.
         */
        int iconTint;
        /**
         * Drawable resource ids for each button's start drawable; 0 means no drawable is added.
         */
        int primaryStyle;
        int secondaryStyle;
        /**
         * These no-op defaults mean an unset callback does nothing when its button or a cancel
         * fires.
         */
        Runnable primaryAction = () -> defaultPrimaryAction();
        Runnable secondaryAction = () -> defaultSecondaryAction();
        Runnable cancelAction = () -> defaultCancelAction();

        private static void defaultPrimaryAction() {}
        private static void defaultSecondaryAction() {}
        private static void defaultCancelAction() {}

        /** Sets the title/message shown in the dialog body. */
        public AlertDialogConfig setTitleAndMessage(CharSequence title, CharSequence message) {
            this.title = title;
            this.message = message;
            return this;
        }

        /** Sets the primary button copy, icon, and click callback. */
        public AlertDialogConfig setPrimaryButton(CharSequence label, int style, Runnable action) {
            this.primaryLabel = label;
            this.primaryStyle = style;
            this.primaryAction = action;
            return this;
        }

        /** Sets the secondary button copy, icon, and click callback. */
        public AlertDialogConfig setSecondaryButton(CharSequence label, int style, Runnable action) {
            this.secondaryLabel = label;
            this.secondaryStyle = style;
            this.secondaryAction = action;
            return this;
        }

        /** Sets the drawable, backdrop drawable, and tint color for the leading icon. */
        public AlertDialogConfig setIcon(int iconRes, int backgroundRes, int iconTint) {
            this.iconRes = iconRes;
            this.backgroundRes = backgroundRes;
            this.iconTint = iconTint;
            return this;
        }

        /** Callback that runs when the dialog is cancelled. */
        public AlertDialogConfig setCancelAction(Runnable action) {
            this.cancelAction = action;
            return this;
        }
    }

    /**
     * Creates the alert {@link Dialog}, wires click + cancel callbacks, and applies the 420dp
     * max-width clamp. The dialog is not cancelable by an outside touch; the secondary button
     * is hidden when it has no label.
     */
    public static Dialog buildDialog(Activity activity, AlertDialogConfig config) {
        Dialog dialog = DialogFactory.createCenteredDialog(activity, R.style.Theme_Dialog_PlayerAlert, R.layout.dialog_app_alert, true);
        // An outside touch never cancels the dialog, so cancelAction cannot fire from a stray tap
        // next to the panel.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            // The window fills the screen; the visible width comes from fitDialogWidth sizing the
            // inner panel, not from the window.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        View alertPanel = dialog.findViewById(R.id.alertPanel);
        fitDialogWidth(activity, alertPanel);
        ImageView icon = dialog.findViewById(R.id.icon);
        icon.setImageResource(config.iconRes);
        icon.setBackgroundResource(config.backgroundRes);
        // The tint is applied only when a color id was set; otherwise the drawable keeps its own
        // colors.
        if (config.iconTint != 0) {
            ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(ContextCompat.getColor(activity, config.iconTint)));
        }
        ((TextView) dialog.findViewById(R.id.title)).setText(config.title);
        ((TextView) dialog.findViewById(R.id.message)).setText(config.message);

        TextView primary = dialog.findViewById(R.id.primaryLabel);
        primary.setText(config.primaryLabel);
        if (config.primaryStyle != 0) {
            TextDrawables.setStartDrawable(primary, config.primaryStyle, 16f, R.color.icon_inverse);
        }
        // The click listener goes on the R.id.primary container, not on the primaryLabel text view
        // that holds the label.
        dialog.findViewById(R.id.primary).setOnClickListener(v -> onPrimaryClick(dialog, config, v));

        TextView secondary = dialog.findViewById(R.id.secondary);
        // Only a null label hides the button; its click listener is attached only in the visible
        // branch.
        if (config.secondaryLabel == null) {
            secondary.setVisibility(View.GONE);
        } else {
            secondary.setText(config.secondaryLabel);
            if (config.secondaryStyle != 0) {
                TextDrawables.setStartDrawable(secondary, config.secondaryStyle, 16f, R.color.icon_muted);
            }
            secondary.setOnClickListener(v -> onSecondaryClick(dialog, config, v));
        }
        if (AppContainer.getInstance().getDeviceType() == DeviceType.TV) {
            View primaryButton = dialog.findViewById(R.id.primary);
            FocusDrawables.applyFocusBackground(primaryButton, 999f);
            // Applied to the secondary view even when it was set to GONE above.
            FocusDrawables.applyFocusBackground(secondary, 999f);
            // Starts D-pad focus on the primary button so a confirm press triggers the primary
            // action.
            primaryButton.requestFocus();
        }
        // Registered after the button listeners; a button tap calls dismiss, not cancel, so it
        // never also runs cancelAction.
        dialog.setOnCancelListener(d -> onCancelled(config, d));
        FullscreenHelper.showImmersiveDialog(activity, dialog);
        return dialog;
    }

    /**
     * Caps the alert panel at 420dp and never wider than the screen minus 24dp on each side.
     */
    private static void fitDialogWidth(Activity activity, View alertPanel) {
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int maxWidth = dpToPx(activity, 420);
        int horizontalMargin = dpToPx(activity, 24) * 2;

        int available = screenWidth - horizontalMargin;
        // Example at density 3 on a 1080px screen: max 1260, margins 144, available 936, so 936 is
        // used; at density 2 on a 2560px screen, 840 wins.
        int finalWidth = Math.min(maxWidth, available);

        // Reuses the panel's existing layout params, so the panel must already have params from
        // inflation.
        ViewGroup.LayoutParams params = alertPanel.getLayoutParams();
        params.width = finalWidth;
        alertPanel.setLayoutParams(params);
    }


    private static void onCancelled(AlertDialogConfig config, DialogInterface d) {
        config.cancelAction.run();
    }

    /**
     * Dismisses before running the callback, so the action runs with the dialog already going away
     * and can open another dialog.
     */
    private static void onSecondaryClick(Dialog dialog, AlertDialogConfig config, View v) {
        dialog.dismiss();
        config.secondaryAction.run();
    }

    private static void onPrimaryClick(Dialog dialog, AlertDialogConfig config, View v) {
        dialog.dismiss();
        config.primaryAction.run();
    }

    private static int dpToPx(Activity activity, int dp) {
        // The int cast truncates: 420dp at density 2.625 is 1102.5, giving 1102px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                activity.getResources().getDisplayMetrics()
        );
    }
}
