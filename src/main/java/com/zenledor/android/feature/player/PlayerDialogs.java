package com.zenledor.android.feature.player;

import app.player2.FormatUtils;
import app.util.TextFormatter;

import android.app.Activity;
import android.app.Dialog;

import com.zenledor.android.R;

/**
 * Dialog builders for the player screen's error and timeout flows.
 *
 * <p>Each method builds a {@link Dialog} through {@link PlayerAlertDialog} with callbacks that
 * delegate back to the caller.
 */
public abstract class PlayerDialogs {
    /** Callback surface used by {@link #createPlaybackErrorDialog}. */
    public interface PlayerDialogActions {
        /** Fired when the dialog's primary action button is tapped. */
        void onPrimary();

        /** Fired when the dialog's secondary action button is tapped. */
        void onSecondary();

        /** Fired when the dialog is cancelled. */
        void onClose();
    }

    /**
     * Builds the "playback failed" dialog.
     *
     * <p>When {@code status} is positive, the message includes the status; otherwise a generic
     * message is used.
     *
     * @param activity used for string resources and dialog host.
     * @param status   observed HTTP status, or {@code 0}/negative when unknown.
     * @param actions  callback receiver for primary/secondary/close.
     * @return the built {@link Dialog}.
     */
    public static Dialog createPlaybackErrorDialog(Activity activity, int status, PlayerDialogActions actions) {
        // A status of zero or below counts as unknown, so 0 from PlayerErrors.getHttpStatusCode
        // selects the generic message instead of the one with a number.
        String message = status > 0
                ? activity.getString(R.string.player_error_message_status, TextFormatter.formatNumber(status))
                : activity.getString(R.string.player_error_message);
        // The primary and secondary callbacks run after PlayerAlertDialog dismisses the dialog.
        // Cancelling, for example with back, dismisses it too and then runs onClose. So exactly
        // one of the three callbacks fires per dialog.
        return PlayerAlertDialog.buildDialog(activity, new PlayerAlertDialog.AlertDialogConfig()
                .setIcon(R.drawable.ic_alert_error, R.drawable.bg_alert_icon_error, R.color.text_inverse)
                .setTitleAndMessage(activity.getString(R.string.player_error_title), message)
                .setPrimaryButton(activity.getString(R.string.player_error_primary), R.drawable.ic_error_primary, actions::onPrimary)
                .setSecondaryButton(activity.getString(R.string.player_error_secondary), R.drawable.ic_error_secondary, () -> actions.onSecondary())
                .setCancelAction(() -> actions.onClose()));
    }

    /**
     * Builds a dialog with a single retry action.
     *
     * @param activity    used for string resources and dialog host.
     * @param onRetry     invoked when the user taps the retry button or cancels the dialog.
     * @return the built {@link Dialog}.
     */
    public static Dialog createRetryDialog(Activity activity, Runnable onRetry) {
        // No secondary button is set, so its label stays null and the button is hidden. Cancelling
        // also calls onRetry, so backing out retries as well and the user can't leave without
        // retrying.
        return PlayerAlertDialog.buildDialog(activity, new PlayerAlertDialog.AlertDialogConfig()
                .setIcon(R.drawable.ic_alert_error, R.drawable.bg_alert_icon_error, R.color.text_inverse)
                .setTitleAndMessage(activity.getString(R.string.player_error_title), activity.getString(R.string.player_rebuffer_message))
                .setPrimaryButton(activity.getString(R.string.player_rebuffer_primary), R.drawable.ic_rebuffer_primary, onRetry)
                .setCancelAction(onRetry));
    }

    /**
     * Builds the timeout dialog with a continue/stop pair.
     *
     * <p>The message uses one of two string variants depending on {@code showRemaining}, filled
     * with the timeout in minutes. The primary button label includes a value derived from the
     * timeout.
     *
     * @param activity      used for string resources and dialog host.
     * @param timeoutMs     timeout duration in milliseconds.
     * @param showRemaining selects which of the two message variants is used.
     * @param onContinue    invoked on primary.
     * @param onStop        invoked on secondary.
     * @param onCancel      invoked when the dialog is cancelled.
     * @return the built {@link Dialog}.
     */
    public static Dialog createTimedDialog(Activity activity, long timeoutMs, boolean showRemaining, Runnable onContinue, Runnable onStop, Runnable onCancel) {
        // showRemaining only chooses between two string resources. Both receive the same minute
        // count from timeoutMs.
        String message = activity.getString(showRemaining ? R.string.player_timeout_message_past : R.string.player_timeout_message, TextFormatter.formatNumber(FormatUtils.toMinutes(timeoutMs)));
        // This fills the placeholder in the primary button label, not the message.
        String delta = TextFormatter.formatLabel(FormatUtils.formatDuration(timeoutMs));
        return PlayerAlertDialog.buildDialog(activity, new PlayerAlertDialog.AlertDialogConfig()
                .setIcon(R.drawable.ic_alert_timeout, R.drawable.bg_alert_icon_timeout, R.color.amber)
                .setTitleAndMessage(activity.getString(R.string.player_timeout_title), message)
                .setPrimaryButton(activity.getString(R.string.player_timeout_primary, delta), R.drawable.ic_timeout_primary, onContinue)
                .setSecondaryButton(activity.getString(R.string.player_timeout_secondary), R.drawable.ic_timeout_secondary, onStop)
                .setCancelAction(onCancel));
    }
}
