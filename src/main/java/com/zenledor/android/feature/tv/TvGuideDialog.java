package com.zenledor.android.feature.tv;

import com.zenledor.android.R;
import app.focus.FocusScaler;
import app.settings2.PreferenceStore;
import app.ui2.DialogFactory;
import app.ui2.TextDrawables;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The first-open D-pad guide — a dialog with three cards and a button that
 * dismisses it. {@link #consumeFirstRun} reports whether it should be shown.
 */
public abstract class TvGuideDialog {

    /**
     * Inflates one guide card with its icon, title, and description.
     *
     * @param container    The row container that hosts the card.
     * @param iconRes      The icon drawable, or {@code 0} for the fallback glyph.
     * @param fallbackText The fallback glyph text when {@code iconRes} is absent.
     * @param titleRes     The card title.
     * @param descRes      The card description.
     */
    private static void addRow(ViewGroup container, int iconRes, int fallbackText,
                               int titleRes, int descRes) {
        View item = LayoutInflater.from(container.getContext()).inflate(
                R.layout.tv_guide_item, container, false);
        ImageView icon = item.findViewById(R.id.tv_guide_icon);
        TextView fallback = item.findViewById(R.id.tv_guide_fallback);
        // An iconRes of 0 means no drawable. The icon is hidden and fallbackText is shown as a
        // glyph instead; fallbackText is ignored otherwise.
        if (iconRes != 0) {
            icon.setImageResource(iconRes);
        } else {
            icon.setVisibility(View.GONE);
            fallback.setVisibility(View.VISIBLE);
            fallback.setText(fallbackText);
        }
        ((TextView) item.findViewById(R.id.tv_guide_title)).setText(titleRes);
        ((TextView) item.findViewById(R.id.tv_guide_desc)).setText(descRes);
        container.addView(item);
    }

    /**
     * Reports whether the guide should be shown, and marks it as seen.
     *
     * @param preferences The shared preferences.
     * @return {@code true} the first time it is called on a fresh install; subsequent
     *         calls return {@code false}.
     */
    static boolean consumeFirstRun(PreferenceStore preferences) {
        // The same key is read and written. Renaming it would show the guide again on installs
        // that stored the old key.
        if (preferences.getBoolean("tv_guide_seen")) {
            return false;
        }
        // The guide is marked seen at the moment of the check, not when it is dismissed, so it
        // appears at most once even if it is never completed or never shown.
        preferences.putBoolean("tv_guide_seen", true);
        return true;
    }

    /**
     * Builds and shows the guide.
     *
     * @param activity  The active host activity.
     * @param onDismiss Runs when the dialog is dismissed; may be {@code null}.
     */
    public static void show(Activity activity, final Runnable onDismiss) {
        Dialog dialog = DialogFactory.createCenteredDialog(activity, R.style.ZenledorDialog,
                R.layout.dialog_tv_guide, true);
        Window window = dialog.getWindow();
        if (window != null) {
            // Full-screen window.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        ViewGroup layout = dialog.findViewById(R.id.tv_guide_layout);
        addRow(layout, R.drawable.ic_tv_guide_pause, 0,
                R.string.tv_guide_pause_title, R.string.tv_guide_pause_desc);
        // The seek card has no drawable; its title string also serves as the fallback glyph.
        addRow(layout, 0, R.string.tv_guide_seek_title,
                R.string.tv_guide_seek_title, R.string.tv_guide_seek_desc);
        addRow(layout, R.drawable.ic_tv_guide_settings, 0,
                R.string.tv_guide_panel_title, R.string.tv_guide_panel_desc);

        TextView cta = dialog.findViewById(R.id.tv_guide_cta);
        TextDrawables.setEndDrawable(cta, R.drawable.ic_tv_guide_settings,
                16.0F, R.color.white);
        FocusScaler.applyFocusScale(cta);
        // onDismiss is bound to the dialog's dismiss event, so it runs for this button and for any
        // other dismissal alike.
        cta.setOnClickListener(view -> dialog.dismiss());
        if (onDismiss != null) {
            dialog.setOnDismissListener(d -> onDismiss.run());
        }

        DialogFactory.showDialogWithLifecycle(activity, dialog);
        // Focus is requested after showing, so the D-pad starts on the button.
        cta.requestFocus();
    }
}
