package com.zenledor.android.utils;

import app.ui2.StatusStyle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenledor.android.R;

/**
 * A helper for displaying custom Toast messages with an icon and a tint that depend on
 * the message type.
 */
public class ToastHelper {

    private final Context context;

    /**
     * Display the toast message on the screen.
     *
     * @param message - The message text that must be displayed.
     * @param type    - Represents the type of the message. It determines the icon and its color.
     */
    private void showToast(String message, StatusStyle type) {
        // The view is inflated without a parent and belongs only to this toast.
        View layout = LayoutInflater.from(context).inflate(R.layout.toast_notification, null);

        TextView text = layout.findViewById(R.id.tvToast);
        text.setText(message);

        // Example: a 1080 px screen at density 2.0 gives 1080 − round(94 × 2.0) = 892 px for the
        // text.
        float density = context.getResources().getDisplayMetrics().density;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int horizontalPaddingDp = 94;
        int maxTextWidth = screenWidth - Math.round(horizontalPaddingDp * density);
        // Clamped so that very narrow screens never get a negative width.
        text.setMaxWidth(Math.max(0, maxTextWidth));

        ImageView icon = layout.findViewById(R.id.ivToastIcon);
        icon.setImageResource(type.icon);
        // The tint colour is resolved from type.color through the context, so theme overrides
        // apply.
        icon.setColorFilter(androidx.core.content.ContextCompat.getColor(context, type.color));

        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);

        // Show the toast
        toast.show();
    }

    /**
     * Displays a success toast notification message on the screen.
     *
     * @param message The success toast message to show.
     */
    public void showSuccess(String message) {
        showToast(message, StatusStyle.SUCCESS);
    }

    /**
     * Displays an error toast notification.
     *
     * @param message The error message to display.
     */
    public void showError(String message) {
        showToast(message, StatusStyle.ERROR);
    }

    /**
     * Displays an information message as a toast notification.
     *
     * @param message The information message to display.
     */
    public void showInfo(String message) {
        showToast(message, StatusStyle.INFO);
    }

    /**
     * Constructor for ToastHelper class.
     *
     * @param context The context of the toast message. It is required to create the toast view.
     */
    public ToastHelper(Context context) {
        this.context = context;
    }
}
