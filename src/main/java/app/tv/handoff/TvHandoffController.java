/*
 * Shows a focus overlay for one handoff purpose and media value, asks the repository for the
 * handoff details, and fills in a QR code, a message and an optional notify button, or an error
 * with a retry button. Each instance is created by show, started once, and lasts as long as its
 * overlay. At most one repository call is tracked in pendingPoll. Retry replaces that call, notify
 * starts only when no call is pending, and dismissing the overlay cancels the call and sets
 * dismissed so that late callbacks leave the views alone.
 */
package app.tv.handoff;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.api.AuthResult;
import app.api.HandoffRepository;
import app.network.ApiCallback;
import app.network.LoadError;
import app.ui.common.FocusOverlay;
import app.ui2.QrCodes;

import retrofit2.Call;

import com.zenledor.android.R;
import com.zenledor.android.network.model.tv.HandoffResponse;

import container.AppContainer;

/**
 * Shows the TV handoff banner with a QR code and an optional notify action.
 */
public final class TvHandoffController {

    private final FragmentActivity activity;
    private final HandoffPurpose purpose;
    private final String media;
    private final HandoffRepository handoffRepo;
    private final View rootView;
    private final TextView messageView;
    private final ImageView qrView;
    private final View progressView;
    private final TextView statusView;
    private final TextView notifyButton;
    private final TextView retryButton;

    /**
     * Assigned in start before polling begins, so the result handlers and click handlers that read
     * it always see it set.
     */
    private FocusOverlay banner;
    /**
     * Holds the in-flight handoff or notify request, or null when idle. Every completion path
     * clears it so that pollIfIdle can run again.
     */
    private Call pendingPoll;

    private boolean dismissed;

    private TvHandoffController(
            FragmentActivity activity,
            HandoffPurpose purpose,
            String media) {
        this.activity = activity;
        this.purpose = purpose;
        this.media = media;

        this.handoffRepo = AppContainer.getInstance().getHandoffRepository();
        // Inflated with no parent; start passes the view to the overlay as its content.
        rootView = LayoutInflater.from(activity).inflate(R.layout.overlay_handoff, null, false);
        messageView = rootView.findViewById(R.id.handoff_message);
        qrView = rootView.findViewById(R.id.handoff_qr);
        progressView = rootView.findViewById(R.id.handoff_progress);
        statusView = rootView.findViewById(R.id.handoff_status);
        notifyButton = rootView.findViewById(R.id.handoff_notify_btn);
        retryButton = rootView.findViewById(R.id.handoff_retry_btn);

        View closeButton = rootView.findViewById(R.id.handoff_close);
        notifyButton.setOnClickListener(this::onNotifyClicked);
        retryButton.setOnClickListener(this::onRetryClicked);
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    public static void show(
            Activity activity,
            HandoffPurpose purpose,
            String media) {
        // Any activity that is not a FragmentActivity, or that is finishing, is ignored and no
        // banner appears.
        if (activity instanceof FragmentActivity && !activity.isFinishing()) {
            new TvHandoffController((FragmentActivity) activity, purpose, media).start();
        }
    }

    private void start() {
        // The banner must exist before polling starts, because both result handlers read banner.
        banner = FocusOverlay.createWithMessage(
                activity,
                R.drawable.banner_phone,
                activity.getString(R.string.banner_scan_qr),
                rootView)
                .setOnDismissListener(this::markDismissed);
        startPolling();
    }

    private void startPolling() {
        // Any earlier request is cancelled first, so only the newest response is tracked.
        cancelPolling();
        // Resets the views to the loading state by clearing the old message, showing progress, and
        // hiding retry and any notify status.
        messageView.setText("");
        progressView.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        statusView.setVisibility(View.GONE);

        pendingPoll = handoffRepo.handoff(purpose, media, new ApiCallback<HandoffResponse>() {
            @Override
            public void onSuccess(HandoffResponse response) {
                // Responses that arrive after the overlay is dismissed are dropped.
                if (!dismissed) {
                    onHandoffReady(response);
                }
            }

            @Override
            public void onError(LoadError error) {
                if (!dismissed) {
                    onHandoffFailed(error);
                }
            }
        });
    }

    private void onHandoffReady(HandoffResponse response) {
        pendingPoll = null;
        // Focus is checked before any visibility changes, so the notify button takes focus only
        // when the banner already held it.
        boolean hadFocus = banner.getContentView().hasFocus();
        progressView.setVisibility(View.GONE);

        // A null or empty title keeps the banner's default scan prompt.
        if (response.title != null && !response.title.isEmpty()) {
            banner.setMessage(response.title);
        }
        messageView.setText(valueOrEmpty(response.message));

        // The QR edge is the fixed size minus the margin on both sides; for example, a 200px size
        // with a 10px margin gives a 180px bitmap.
        int qrSize = qrView.getResources().getDimensionPixelSize(R.dimen.handoff_qr_size)
                - qrView.getResources().getDimensionPixelSize(R.dimen.handoff_qr_margin) * 2;
        // A null qrUrl clears the image instead of leaving an old code on screen.
        qrView.setImageBitmap(response.qrUrl != null ? QrCodes.createQrBitmap(response.qrUrl, qrSize) : null);

        // Notify is offered only when the server allows it and supplies a non-empty label.
        boolean showNotify = response.canNotify
                && response.notifyLabel != null && !response.notifyLabel.isEmpty();
        notifyButton.setText(showNotify ? response.notifyLabel : "");
        notifyButton.setVisibility(showNotify ? View.VISIBLE : View.GONE);
        if (showNotify && hadFocus) {
            notifyButton.requestFocus();
        }
    }

    private void onHandoffFailed(LoadError error) {
        pendingPoll = null;
        progressView.setVisibility(View.GONE);
        qrView.setImageBitmap(null);
        String fallback = activity.getString(R.string.qr_failed);
        // The error's own text is used only for a SERVER_MESSAGE error that has a message; every
        // other failure shows the generic qr_failed string.
        messageView.setText(error.getMessage() != null
                && error.getType() == LoadError.ErrorType.SERVER_MESSAGE
                ? error.getMessage() : fallback);
        notifyButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        if (banner.getContentView().hasFocus()) {
            retryButton.requestFocus();
        }
    }

    private void onNotifyClicked(View view) {
        pollIfIdle();
    }

    private void pollIfIdle() {
        // Clicks are ignored while a handoff or notify request is still pending, so repeated
        // presses send only one notify.
        if (pendingPoll != null) return;
        pendingPoll = handoffRepo.notifyHandoff(purpose, media, authResult -> {
            // The slot is cleared before the dismissed check, so the controller returns to idle
            // even when the result is not shown.
            pendingPoll = null;
            if (dismissed) return;
            showStatus(authResult);
        });
    }

    private void onRetryClicked(View view) {
        startPolling();
    }

    private void onCloseClicked(View view) {
        banner.dismiss();
    }

    /**
     * Registered as the overlay's dismiss listener; once it runs, every pending callback result is
     * ignored.
     */
    private void markDismissed() {
        dismissed = true;
        cancelPolling();
    }

    private void cancelPolling() {
        if (pendingPoll != null) {
            pendingPoll.cancel();
            pendingPoll = null;
        }
    }

    /**
     * Maps the notify outcome to text. Success uses a fixed string, TooSoon and NoApp prefer a
     * non-blank server message, and any other result falls back to notify_no_app.
     */
    private void showStatus(AuthResult result) {
        String message;
        if (result instanceof AuthResult.Success) {
            message = activity.getString(R.string.notify_success);
        } else if (result instanceof AuthResult.TooSoon) {
            message = textOrDefault(((AuthResult.TooSoon) result).message,
                    R.string.notify_too_soon);
        } else if (result instanceof AuthResult.NoApp) {
            message = textOrDefault(((AuthResult.NoApp) result).message,
                    R.string.notify_no_app);
        } else {
            message = activity.getString(R.string.notify_no_app);
        }
        statusView.setText(message);
        statusView.setVisibility(View.VISIBLE);
    }

    private String textOrDefault(String value, int fallbackRes) {
        // Whitespace-only text counts as blank, so "  " falls back to the resource string.
        return isNotBlank(value) ? value : activity.getString(fallbackRes);
    }

    private static String valueOrEmpty(String value) {
        return value != null ? value : "";
    }

    private static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
