/*
 * Centered vertical panel that inflates an icon, title, message and action button. Each public
 * show method routes through showContent, which sets the texts, hides an empty message and makes
 * the whole panel visible. It then sets or clears the action through setAction. showOffline checks
 * connectivity at call time to pick the icon and message, but always offers the retry callback.
 * setCompact swaps the icon size and vertical padding and returns the view so calls can be
 * chained.
 */
package com.zenledor.android.core.ui;

import app.ui2.TextDrawables;

import app.util.NetworkUtil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenledor.android.R;

/**
 * Shared empty/message/retry state: an icon, a title, a message, and an optional action button.
 */
public final class StateView extends LinearLayout {

    private final ImageView iconView;
    private final TextView titleView;
    private final TextView messageView;
    private final View actionButton;
    private final TextView actionLabel;

    public StateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = getResources().getDimensionPixelSize(R.dimen.screen_padding);
        int pad2x = getResources().getDimensionPixelSize(R.dimen.screen_padding_2x);
        // Vertical padding is double the horizontal padding; setCompact later recomputes both.
        setPadding(pad, pad2x, pad, pad2x);
        // Passing this as the root attaches the inflated children directly to this layout.
        LayoutInflater.from(context).inflate(R.layout.view_state, this);
        iconView = findViewById(R.id.stateIcon);
        titleView = findViewById(R.id.stateTitle);
        messageView = findViewById(R.id.stateMessage);
        actionButton = findViewById(R.id.stateAction);
        actionLabel = findViewById(R.id.stateActionLabel);
    }

    private void showContent(int iconRes, CharSequence title, CharSequence message) {
        iconView.setImageResource(iconRes);
        titleView.setText(title);
        messageView.setText(message);
        // A null or zero-length message collapses the message row instead of leaving blank space.
        messageView.setVisibility(message == null || message.length() == 0 ? GONE : VISIBLE);
        // Showing content also unhides a panel previously hidden by hide().
        setVisibility(VISIBLE);
    }

    /** Shows title/message (message may be empty) without an action button. */
    public void show(int iconRes, CharSequence title, CharSequence message) {
        showContent(iconRes, title, message);
        // Clearing the action here removes both the button and any click listener left from an
        // earlier showOffline.
        setAction(0, 0, null);
    }

    /** Shows the offline state with a retry action. */
    public void showOffline(Runnable onRetry) {
        // When the network is back, the same title is paired with the resumed message and the
        // empty icon.
        boolean offline = !NetworkUtil.isNetworkConnected(getContext());
        int icon = offline ? R.drawable.ic_state_offline : R.drawable.ic_state_empty;
        CharSequence title = getContext().getText(R.string.offline_title);
        CharSequence message = getContext().getText(offline ? R.string.offline_message : R.string.offline_resumed_message);
        showContent(icon, title, message);
        setAction(R.string.retry, R.drawable.ic_refresh, onRetry);
    }

    /** Shows a single action button, or hides it when [action] is null or [labelRes] is 0. */
    public void setAction(int labelRes, int iconRes, Runnable action) {
        // Either condition hides the button and drops its listener; iconRes is not checked.
        if (action == null || labelRes == 0) {
            actionButton.setVisibility(GONE);
            actionButton.setOnClickListener(null);
            return;
        }
        actionLabel.setText(labelRes);
        // The button's spoken description is the same text as its visible label.
        actionButton.setContentDescription(getContext().getText(labelRes));
        TextDrawables.setStartDrawable(actionLabel, iconRes, 17f, R.color.button_accent_text);
        // The lambda keeps a reference to the caller's Runnable until the action is replaced or
        // cleared.
        actionButton.setOnClickListener(v -> action.run());
        actionButton.setVisibility(VISIBLE);
    }

    /**
     * Only visibility changes; the texts and action stay as they were for the next show.
     */
    public void hide() {
        setVisibility(GONE);
    }

    /** Compact mode: smaller icon, tighter spacing. */
    public StateView setCompact(boolean compact) {
        // Both the icon size and its inner padding switch between the compact and normal
        // dimensions.
        int icon = getResources().getDimensionPixelSize(compact ? R.dimen.state_icon_size_compact : R.dimen.state_icon_size);
        int iconPad = getResources().getDimensionPixelSize(compact ? R.dimen.state_icon_padding_compact : R.dimen.state_icon_padding);
        iconView.getLayoutParams().width = icon;
        iconView.getLayoutParams().height = icon;
        iconView.setPadding(iconPad, iconPad, iconPad, iconPad);
        // The layout params are changed in place, so requestLayout is needed for the new size to
        // apply.
        iconView.requestLayout();
        int pad = getResources().getDimensionPixelSize(R.dimen.screen_padding);
        int padY = getResources().getDimensionPixelSize(compact ? R.dimen.spacing_medium : R.dimen.screen_padding_2x);
        // Horizontal padding is unchanged; only the vertical padding switches to spacing_medium in
        // compact mode.
        setPadding(pad, padY, pad, padY);
        return this;
    }
}
