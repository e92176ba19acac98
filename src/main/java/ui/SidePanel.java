/*
 * Shows content in a Dialog docked to the end edge of the screen, built entirely in code. The
 * private constructor assembles a vertical layout with a header TextView above the content. show
 * displays the dialog and then sizes its window, and expand resizes it wider. The activity is kept
 * to read display metrics on each resize; the expanded flag only records that expand was called.
 */
package ui;

import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.zenledor.android.R;

/**
 * A panel at the screen's end edge with an icon-and-title header over the given content. It opens
 * at half the screen width; expand widens it to two thirds.
 */
public final class SidePanel {

    private final FragmentActivity activity;
    private final Dialog dialog;
    private boolean expanded;

    private SidePanel(FragmentActivity activity, int iconRes, CharSequence title, View content) {
        this.activity = activity;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // The panel's own window reads from the same side as the screen under it (right to left).
        root.setLayoutDirection(activity.getWindow().getDecorView().getLayoutDirection());
        root.setBackgroundColor(ContextCompat.getColor(activity, R.color.app_surface));
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView header = new TextView(activity);
        header.setText(title);
        header.setTextColor(ContextCompat.getColor(activity, R.color.app_text));
        header.setTextSize(18f);
        header.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
        header.setCompoundDrawablePadding(pad / 2);
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 makes the content fill all the space under the header
        // instead of using its own measured height.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog = new Dialog(activity);
        // The title feature has to be turned off before setContentView; requesting window features
        // after content is set throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
    }

    public static SidePanel show(FragmentActivity activity, int iconRes, CharSequence title, View content) {
        SidePanel panel = new SidePanel(activity, iconRes, title, content);
        panel.dialog.show();
        // The width is set on the window after show, giving 540 px on a 1080 px wide screen;
        // applyWidth does nothing if the dialog has no window.
        panel.applyWidth(0.5f);
        return panel;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        expanded = true;
        // Two thirds of a 1080 px screen is 720 px, and calling expand again reapplies the same
        // width.
        applyWidth(2f / 3f);
    }

    private void applyWidth(float fraction) {
        Window window = dialog.getWindow();
        if (window == null) return;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = window.getAttributes();
        // END follows the layout direction, so under RTL the panel sits on the left. FILL_VERTICAL
        // with a MATCH_PARENT height spans the full height.
        lp.gravity = Gravity.END | Gravity.FILL_VERTICAL;
        lp.width = Math.round(metrics.widthPixels * fraction);
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }
}
