/*
 * Sends a link to the paired TV and responds to the result with toasts and dialogs. sendToTv
 * checks the SEND_TO_TV entitlement and posts the link through TvSendRepository. On success,
 * pairingStateOf classifies the response. Unpaired users get a dialog whose continue button opens
 * the devices screen. Paired users see a success toast and, until they opt out, a dialog showing
 * the TV's URLs. The opt-out is a boolean stored under tv_url_hint_hidden in tvStore; hideUrlHint
 * writes it and each later send reads it. The static helpers normalize and copy URLs for
 * LinkDialogs.
 */
package com.zenledor.android.feature.links;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import app.api.TvSendRepository;
import entitlements.Entitlements;
import app.links.LinkItem;
import app.network.ApiCallback;
import app.network.LoadError;
import app.settings2.PreferenceStore;

import com.zenledor.android.R;
import com.zenledor.android.core.analytics.AnalyticsEvents;
import com.zenledor.android.feature.devices.DevicesActivity;
import com.zenledor.android.models.tv.TvSendResponse;
import com.zenledor.android.utils.ToastHelper;

import container.AppContainer;

public final class TvLinkHandler {

    private final Activity activity;
    private final TvSendRepository linkService;
    private final PreferenceStore tvStore;

    public TvLinkHandler(Activity activity, TvSendRepository linkService,
                         PreferenceStore tvStore) {
        this.activity = activity;
        this.linkService = linkService;
        this.tvStore = tvStore;
    }

    enum PairingState { NOT_PAIRED, HINT, NONE }

    /**
     * Pairing takes priority over the hint: an unpaired response is NOT_PAIRED whatever its URL. A
     * paired response gives HINT only when the hint isn't hidden and the URL still has text after
     * normalization. For example, paired, not hidden, with a null tvUrl gives NONE.
     */
    static PairingState pairingStateOf(TvSendResponse response, boolean tvUrlHintHidden) {
        if (!response.tvPaired) {
            return PairingState.NOT_PAIRED;
        }
        if (!tvUrlHintHidden && !normalizeUrl(response.tvUrl).isEmpty()) {
            return PairingState.HINT;
        }
        return PairingState.NONE;
    }

    public void sendToTv(LinkItem link) {
        // Without the entitlement nothing is sent and no feedback is shown.
        if (!AppContainer.getInstance().getEntitlements().isEnabled(Entitlements.Feature.SEND_TO_TV)) {
            return;
        }

        linkService.send(
                link.episodeId != 0, link.id,
                new ApiCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        handleResponse((TvSendResponse) data);
                    }

                    @Override
                    public void onError(LoadError error) {
                        // No toast is shown while the activity is finishing. A null or empty error
                        // message falls back to request_failed.
                        if (!activity.isFinishing()) {
                            String message = error.getMessage();
                            new ToastHelper(activity).showError(
                                    message != null && !message.isEmpty() ? message
                                            : activity.getString(R.string.request_failed));
                        }
                    }

                    void handleResponse(TvSendResponse response) {
                        // Analytics and the remote refresh run before the finishing check, so they
                        // still happen when no UI follows.
                        AnalyticsEvents.trackTvSend();
                        AppContainer.getInstance().getTvRemoteController().refresh();
                        if (activity.isFinishing()) {
                            return;
                        }
                        switch (pairingStateOf(response, tvStore.getBoolean("tv_url_hint_hidden"))) {
                            case NOT_PAIRED -> showPairDialog(response);
                            case HINT -> {
                                new ToastHelper(activity).showSuccess(
                                        activity.getString(R.string.sent_tv));
                                showHintDialog(response);
                            }
                            default -> new ToastHelper(activity).showSuccess(
                                    activity.getString(R.string.sent_tv));
                        }
                    }
                });
    }

    private void hideUrlHint() {
        // Once this is set, pairingStateOf returns NONE instead of HINT for paired responses, so
        // the hint dialog stops appearing.
        tvStore.putBoolean("tv_url_hint_hidden", true);
    }

    // Strips the scheme and trailing slashes; null becomes an empty string.
    static String normalizeUrl(String url) {
        // The string is trimmed first so surrounding spaces don't block the anchored patterns.
        // Only a lowercase scheme matches and it is removed once, while all trailing slashes are
        // removed.
        return url != null
                ? url.trim().replaceFirst("^https?://", "").replaceAll("/+$", "")
                : "";
    }

    static String backupUrlIfDifferent(String tvUrl, String tvBackupUrl) {
        // tvBackupUrl must not be null, and an empty result means there is no distinct backup to
        // show. Both values are compared exactly as given, so callers normalize them first.
        return tvBackupUrl.isEmpty() || tvBackupUrl.equals(tvUrl) ? "" : tvBackupUrl;
    }

    static void copyToClipboard(Activity activity, String url, int toastRes) {
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // If no clipboard service is returned, nothing is copied and no toast is shown.
        if (clipboard != null) {
            clipboard.setPrimaryClip(
                    ClipData.newPlainText("streamvault", url));
            new ToastHelper(activity).showSuccess(activity.getString(toastRes));
        }
    }

    private void openDevices() {
        activity.startActivity(DevicesActivity.intentFor(activity, true));
    }

    private void showHintDialog(TvSendResponse response) {
        // Both URLs are normalized before display, the same way pairingStateOf checked them.
        // Ticking the checkbox and closing the dialog stores the opt-out.
        LinkDialogs.showCheckboxDialog(activity,
                normalizeUrl(response.tvUrl),
                normalizeUrl(response.tvBackupUrl),
                this::hideUrlHint);
    }

    private void showPairDialog(TvSendResponse response) {
        LinkDialogs.showSimpleDialog(activity,
                normalizeUrl(response.tvUrl),
                normalizeUrl(response.tvBackupUrl),
                this::openDevices);
    }
}
