/*
 * Drives the TV pairing login screen by rendering each PairLoginState that PairLoginViewModel
 * publishes. onCreate binds the views and builds the view model from four parts: the pairing
 * repository, a session gateway backed by app settings, a main-looper scheduler and the
 * elapsed-realtime clock. It then starts the flow, and onStart and onStop resume and pause the
 * view model's timers. Each state goes through render, which finishes on PAIRED, draws the closed
 * panel for CLOSED, or draws the active QR and code panel for every other status. Button clicks go
 * back to the view model as restartPairing or dismiss, and finishWithSuccess routes to the caller
 * or to TV home using the return_target extra.
 */
package com.zenledor.android.feature.tv.login;

import analytics.events.AnalyticsEventBuilder;
import analytics.events.AnalyticsTracker;

import app.api.SettingsRepository;
import app.deeplink.Destination;
import app.deeplink.DestinationRouter;
import app.focus.FocusScaler;
import app.network.ApiCallback;
import app.network.LoadError;
import app.ui.common.LabelResources;
import app.ui2.BaseActivity;
import app.ui2.QrCodes;
import app.ui2.TextDrawables;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.text.TextDirectionHeuristicsCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zenledor.android.R;
import com.zenledor.android.core.config.AppSettings;
import com.zenledor.android.feature.tv.TvMainActivity;
import com.zenledor.android.network.model.config.Configuration;

import container.AppContainer;
import login.LoginViewModel;

/** TV pairing login screen: shows a QR code and user code and follows the pairing status. */
public class PairLoginActivity extends BaseActivity {
    /**
     * Obtained through ViewModelProvider, which keeps one instance across configuration changes,
     * so the factory below runs only when no instance exists yet.
     */
    private PairLoginViewModel viewModel;
    /**
     * Where to go after pairing, read from the return_target extra; it may be null, and
     * finishWithSuccess checks for that before using it.
     */
    private Destination returnTarget;
    /**
     * Last QR URL drawn into qrImage; renderActive compares against it so the bitmap is rebuilt
     * only when a new code arrives, not on every one-second countdown render.
     */
    private String lastQrUrl;

    private View closedContainer;
    private View loginContainer;
    private View qrOverlay;
    private ImageView qrImage;
    private View qrFrame;
    private ProgressBar qrProgress;
    private TextView codeText;
    private TextView expiryText;
    private TextView instructionText;
    private ProgressBar signInProgress;
    private TextView statusText;
    private View refreshButton;
    private TextView refreshLabel;
    private View continueButton;
    private TextView continueLabel;
    private ProgressBar continueProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_login);
        returnTarget = getIntent().getParcelableExtra("return_target");

        closedContainer = findViewById(R.id.closed_container);
        loginContainer = findViewById(R.id.login_container);
        qrOverlay = findViewById(R.id.qr_overlay);
        qrImage = findViewById(R.id.qr_image);
        qrFrame = findViewById(R.id.qr_frame);
        qrProgress = findViewById(R.id.qr_progress);
        codeText = findViewById(R.id.code_text);
        expiryText = findViewById(R.id.expiry_text);
        instructionText = findViewById(R.id.pair_hint_text);
        signInProgress = findViewById(R.id.sign_in_progress);
        statusText = findViewById(R.id.status_text);
        refreshButton = findViewById(R.id.refresh_button);
        refreshLabel = findViewById(R.id.refresh_label);
        continueButton = findViewById(R.id.continue_button);
        continueLabel = findViewById(R.id.continue_label);
        continueProgress = findViewById(R.id.continue_progress);

        FocusScaler.applyFocusScale(refreshButton);
        FocusScaler.applyFocusScale(continueButton);
        TextDrawables.setStartDrawable(continueLabel, R.drawable.ic_cx_icon_refresh_2, 16f, R.color.deep_in_background);
        refreshButton.setOnClickListener(this::onRefreshClick);
        continueButton.setOnClickListener(this::onContinueClick);
        // With a null URL toDisplayUrl returns the fallback hint, so the instruction text is
        // filled before the first code arrives.
        showInstruction(null);

        // SystemClock.elapsedRealtime keeps counting during sleep and ignores wall-clock changes,
        // so expiry deadlines computed by the view model stay consistent.
        viewModel = new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @Override
            public <T extends ViewModel> T create(Class<T> modelClass) {
                AppContainer container = AppContainer.getInstance();
                @SuppressWarnings("unchecked")
                T model = (T) new PairLoginViewModel(container.getPairingRepository(), createPairService(container),
                        PairLoginViewModel.createScheduler(), SystemClock::elapsedRealtime);
                return model;
            }
        }).get(PairLoginViewModel.class);

        // The LiveData is untyped, hence the cast; each value the view model publishes arrives
        // here on the main thread.
        viewModel.getState().observe(this, state -> render((PairLoginState) state));
        // start does nothing after its first call, so a recreated activity that gets the retained
        // view model does not request a second code.
        viewModel.start();
    }

    /**
     * resume re-polls at once and restarts the countdown when a code is live; pause cancels only
     * scheduled timers, so requests already sent still complete.
     */
    @Override protected void onStart() { super.onStart(); viewModel.resume(); }
    @Override protected void onStop() { viewModel.pause(); super.onStop(); }

    // ── Render ──────────────────────────────────────────────────────────────

    private void render(PairLoginState state) {
        // PAIRED is handled before any view work because the screen closes right away.
        if (state.status == PairLoginState.Status.PAIRED) {
            finishWithSuccess();
            return;
        }
        // CLOSED swaps which of the two containers is visible and changes the close button's
        // accessible label and background; every other status goes through renderActive.
        boolean closed = state.status == PairLoginState.Status.CLOSED;
        closedContainer.setVisibility(closed ? View.GONE : View.VISIBLE);
        loginContainer.setVisibility(closed ? View.VISIBLE : View.GONE);
        LabelResources.setAccessibleLabel(findViewById(R.id.close_button), LabelResources.getSortLabelRes(closed));
        findViewById(R.id.close_button).setBackgroundResource(
                closed ? R.drawable.bg_circular_button : R.drawable.bg_icon_button_no_background);

        if (closed) {
            renderClosed(state);
        } else {
            renderActive(state);
        }
    }

    private void renderClosed(PairLoginState state) {
        // While the server check runs, the button is disabled and its label is INVISIBLE rather
        // than GONE, keeping its layout space while the spinner shows.
        continueButton.setEnabled(!state.closing);
        continueLabel.setVisibility(state.closing ? View.INVISIBLE : View.VISIBLE);
        continueProgress.setVisibility(state.closing ? View.VISIBLE : View.GONE);
        // An errorCode with closing false only comes from a failed closeSession call, so the toast
        // reports that failure.
        if (state.errorCode != null && !state.closing) {
            Toast.makeText(this, R.string.error_network_generic, Toast.LENGTH_SHORT).show();
        }
        // Moves D-pad focus to the continue button unless it already holds it.
        if (!continueButton.hasFocus()) continueButton.requestFocus();
    }

    private void renderActive(PairLoginState state) {
        boolean hasCode = state.hasCode();
        boolean expired = state.status == PairLoginState.Status.EXPIRED;

        // qr
        if (hasCode && !state.qrUrl.equals(lastQrUrl)) {
            // Reached only when the URL changed; the instruction text is rebuilt from the same URL
            // so the displayed host matches the QR.
            Bitmap qr = QrCodes.createQrBitmap(state.qrUrl, 360);
            qrImage.setImageBitmap(qr);
            lastQrUrl = state.qrUrl;
            showInstruction(state.qrUrl);
        }
        qrImage.setVisibility(hasCode ? View.VISIBLE : View.INVISIBLE);
        // The QR area stays opaque while a code is shown or a request runs, and is dimmed to 0.15
        // otherwise, e.g. EXPIRED or an ERROR without a code.
        qrOverlay.setAlpha(hasCode || isBusy(state) ? 1f : 0.15f);
        qrFrame.setVisibility(hasCode ? View.VISIBLE : View.GONE);
        qrProgress.setVisibility(isBusy(state) ? View.VISIBLE : View.GONE);

        // code + expiry
        codeText.setText(hasCode
                ? PairDisplay.formatUserCode(state.userCode)
                : getString(R.string.pair_login_waiting));
        codeText.setAlpha(hasCode ? 1f : 0.6f);
        // formatCountdown pads the seconds, so 65 seconds left is built as 1:05.
        expiryText.setText(hasCode ? getString(R.string.pair_expires_in, PairDisplay.formatCountdown(state.secondsLeft)) : "");

        // detail status
        boolean dots = state.status == PairLoginState.Status.LOADING
                || state.status == PairLoginState.Status.SHOWING
                || state.status == PairLoginState.Status.SIGNING_IN
                || (state.status == PairLoginState.Status.ERROR && hasCode);
        // The indicator runs while the flow waits on the server: loading, waiting for the phone,
        // signing in, or a poll error while the code stays valid, since polling continues then.
        signInProgress.setVisibility(dots ? View.VISIBLE : View.GONE);
        statusText.setText(statusMessage(state));
        // ERROR and EXPIRED share one text colour and every other status uses the other.
        statusText.setTextColor(androidx.core.content.ContextCompat.getColor(this,
                state.status == PairLoginState.Status.ERROR || expired
                        ? R.color.color_sl_2 : R.color.color_sl_black_2));

        // refresh action
        boolean showRefresh = expired || state.status == PairLoginState.Status.ERROR && !hasCode;
        // && binds tighter than ||, so this is expired || (ERROR && no code); a poll error that
        // still has a code shows no button because polling retries on its own.
        refreshButton.setVisibility(showRefresh ? View.VISIBLE : View.GONE);
        if (showRefresh) {
            // Expired offers a new QR and an error without a code offers a retry; both call
            // restartPairing.
            refreshLabel.setText(expired ? R.string.pair_refresh_qr : R.string.retry_button);
            TextDrawables.setStartDrawable(refreshLabel, R.drawable.ic_cx_icon_refresh_2, 16f, R.color.color_delete_all);
            // Focus moves to the button so a single D-pad press triggers it.
            if (!refreshButton.hasFocus()) refreshButton.requestFocus();
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private static boolean isBusy(PairLoginState state) {
        // LOADING and SIGNING_IN both carry no code, so the QR area shows the spinner instead.
        return state.status == PairLoginState.Status.LOADING
                || state.status == PairLoginState.Status.SIGNING_IN;
    }

    private void showInstruction(String qrUrl) {
        String display = PairDisplay.toDisplayUrl(qrUrl, getString(R.string.pair_qr_fallback_hint));
        // Wrapping the host and path as left-to-right keeps their character order inside
        // right-to-left translations.
        String safeDisplay = androidx.core.text.BidiFormatter.getInstance(true).unicodeWrap(display, TextDirectionHeuristicsCompat.LTR);
        String text = getString(R.string.pair_qr_hint, safeDisplay);
        SpannableString span = new SpannableString(text);
        // The wrapped text is searched for again to style it; if the formatted string does not
        // contain it, indexOf gives -1 and the text stays unstyled.
        int start = text.indexOf(safeDisplay);
        if (start >= 0) {
            int end = start + safeDisplay.length();
            span.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(this, R.color.grass_green)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        instructionText.setText(span);
    }

    private CharSequence statusMessage(PairLoginState state) {
        int res;
        // ERROR splits by cause: a code still on screen means a failed poll, otherwise the
        // errorCode from describeError picks not_tv, rate_limited, network or a generic message.
        // The default case covers LOADING, since render handles PAIRED and CLOSED before this is
        // reached.
        switch (state.status) {
            case SHOWING: res = R.string.pair_status_waiting; break;
            case EXPIRED: res = R.string.pair_status_expired; break;
            case SIGNING_IN: res = R.string.pair_status_signing_in; break;
            case ERROR:
                if (state.hasCode()) res = R.string.pair_status_error_with_code;
                else if ("not_tv".equals(state.errorCode)) res = R.string.pair_status_not_tv;
                else if ("rate_limited".equals(state.errorCode)) res = R.string.error_429_rate_limited;
                else if (LoadError.ErrorType.NETWORK.name().equals(state.errorCode)) res = R.string.error_network_generic;
                else res = R.string.pair_status_error;
                break;
            default: res = R.string.pair_status_request_code; break;
        }
        return getString(res);
    }

    /**
     * Clears the view model's one-renewal flag and requests a fresh code.
     */
    private void onRefreshClick(View v) { viewModel.restartPairing(); }
    /**
     * Re-checks with the server whether login is closed; the view model either stays closed or
     * starts pairing again.
     */
    private void onContinueClick(View v) { viewModel.dismiss(); }

    private void finishWithSuccess() {
        AnalyticsTracker.track(AnalyticsEventBuilder.create("login").putParam("method", "tv_pair"));
        // Started for a result: hand return_target back to the caller and let it navigate.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK, new Intent().putExtra("return_target", returnTarget));
            finish();
            return;
        }
        // Otherwise restart on TV home as a new task, clearing this screen and anything below it.
        Intent home = new Intent(this, TvMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (returnTarget != null && returnTarget.screen == Destination.Screen.PROFILE) {
            home.putExtra("tv_tab", "profile");
        }
        Destination detailsTarget = returnTarget;
        // For a DETAILS target with return_open set, both intents launch together; the last one
        // lands on top, so back from details returns to home.
        if (detailsTarget != null && detailsTarget.screen == Destination.Screen.DETAILS
                && getIntent().getBooleanExtra("return_open", false)) {
            startActivities(new Intent[]{home, DestinationRouter.intentFor(this, returnTarget)});
        } else {
            startActivity(home);
        }
        finish();
    }

    /**
     * isClosed reads the stored login-open setting at once, while closeSession fetches the
     * configuration first and on success reports the setting read again, true meaning still
     * closed; fetch errors pass through unchanged.
     */
    private static PairLoginViewModel.SessionGateway createPairService(AppContainer container) {
        final AppSettings settingsStore = container.getAppSettings();
        return new PairLoginViewModel.SessionGateway() {
            @Override
            public boolean isClosed() {
                return LoginViewModel.isFalseValue(settingsStore.getLoginOpen());
            }

            @Override
            public void closeSession(final ApiCallback<Boolean> callback) {
                new SettingsRepository(container.getApiClientFactory().getApiRetrofit(), settingsStore)
                        .fetchConfiguration(new ApiCallback<Configuration>() {
                    @Override
                    public void onError(LoadError error) {
                        callback.onError(error);
                    }

                    @Override
                    public void onSuccess(Configuration response) {
                        callback.onSuccess(LoginViewModel.isFalseValue(settingsStore.getLoginOpen()));
                    }
                });
            }
        };
    }
}
