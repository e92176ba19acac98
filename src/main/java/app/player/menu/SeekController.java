package app.player.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.player.PlaybackController;
import app.player2.FormatUtils;

/**
 * The playback speed row of the settings panel: one button per speed step, the current speed
 * marked. Picking a speed applies it and closes the panel.
 */
final class SeekController {

    private final ViewGroup group;
    private final PlaybackController player;
    private final Runnable onPicked;

    SeekController(View group, PlaybackController player, Runnable onPicked) {
        this.group = (ViewGroup) group;
        this.player = player;
        this.onPicked = onPicked;
    }

    /** Rebuilds the buttons with the current speed marked. */
    void reset() {
        group.removeAllViews();
        Context context = group.getContext();
        int current = FormatUtils.nearestSpeedIndex(player.getPlaybackSpeed());
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                context.getResources().getDisplayMetrics()));
        for (int i = 0; i < FormatUtils.SPEED_STEPS.length; i++) {
            float speed = FormatUtils.SPEED_STEPS[i];
            TextView button = new TextView(context);
            button.setText(FormatUtils.formatSpeed(speed));
            button.setGravity(Gravity.CENTER);
            button.setPadding(padding, padding, padding, padding);
            button.setSelected(i == current);
            button.setTypeface(null, i == current ? Typeface.BOLD : Typeface.NORMAL);
            button.setClickable(true);
            button.setOnClickListener(v -> pick(speed));
            group.addView(button, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /** Makes the buttons reachable with the D-pad and focuses the current speed. */
    void enable() {
        View selected = null;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.setFocusable(true);
            if (child.isSelected()) {
                selected = child;
            }
        }
        if (selected != null) {
            selected.requestFocus();
        }
    }

    private void pick(float speed) {
        player.setPlaybackSpeed(speed);
        onPicked.run();
    }
}
