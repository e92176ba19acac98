/*
 * Drives a login and sign-up form plus a password-reset panel, passing checked input to
 * LoginViewModel and reacting to the two streams it exposes. onCreate wires click and IME
 * listeners, sets login mode, then observes login state and server status. onStateChanged runs
 * setBusy for every state and then handles success, device limit, errors and reset confirmation.
 * onCheckStateChanged swaps the visible areas based on server status. The loading flag blocks
 * submitLogin, submitReset and back navigation while a request runs, and registerMode picks which
 * fields show, what is checked and which ViewModel call is made.
 */
package com.zenledor.android;

import app.deeplink.Destination;
import app.deeplink.DestinationRouter;

import app.ui2.OrientationUtils;
import app.ui2.RtlLocale;
import app.ui2.TextDrawables;
import app.ui2.ViewMargins;

import app.ui.binding.LoginFormBinding;
import app.ui.binding.PosterGalleryBinding;

import app.util.TextFormatter;

import login.AuthInputValidator;
import login.LoginState;
import login.LoginViewModel;
import login.LoginViewModel.ServerStatus;

import com.zenledor.android.feature.devices.DeviceDialogs;
import com.zenledor.android.utils.ToastHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.text.BidiFormatter;
import androidx.core.text.TextDirectionHeuristicsCompat;
import androidx.lifecycle.ViewModelProvider;

import com.zenledor.android.network.model.devices.DeviceItem;
import com.zenledor.android.network.model.security.LoginResponse;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

/**
 * Login and sign-up screen, with a side panel for resetting the password.
 **/
public class LoginActivity extends AppCompatActivity {

    // Where to go after a successful login, if the caller passed one.
    private Destination returnTarget;
    /**
     * Root layout binding; views below points at its infoPanel sub-binding, which holds the form
     * fields, panels and buttons.
     */
    private PosterGalleryBinding binding;
    private LoginFormBinding views;
    private LoginViewModel viewModel;
    /**
     * True while the latest state is LOADING; only setBusy writes it, and submits and back presses
     * are ignored while it is set.
     */
    private boolean loading;
    /**
     * Chooses sign-up over login: it decides which layouts are visible, what submitLogin checks,
     * and whether signUp or login is called.
     */
    private boolean registerMode;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(RtlLocale.wrapWithFarsi(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that the window and the inflated views
        // use it.
        setTheme(R.style.Theme_ZenledorAndroid_TrueBlack);
        super.onCreate(savedInstanceState);
        RtlLocale.forceRtl(this);
        OrientationUtils.applyOrientation(this);

        binding = PosterGalleryBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        views = binding.infoPanel;
        // Apply default margins when the layout has no inset view.
        if (findViewById(R.id.inset) == null) {
            ViewMargins.applyDefaultMargins(binding.contentScroll);
        }
        // May be null; in that case a successful login restarts through SplashScreenActivity
        // instead of returning a result to the caller.
        returnTarget = getIntent().getParcelableExtra("return_target");

        binding.rightImage.setOnClickListener(this::onBackClicked);
        views.footerTitle.setOnClickListener(this::onLoginModeClicked);
        views.footerSubtitle.setOnClickListener(this::onRegisterModeClicked);
        views.retryFrame.setOnClickListener(this::onSubmitClicked);
        views.passwordInput.setOnEditorActionListener(this::onPasswordEditorAction);
        // nameInput supplies refCode for sign-up: typed text is uppercased and capped at 7
        // characters, and submitLogin still trims and uppercases it with Locale.ROOT.
        views.nameInput.setFilters(new InputFilter[]{
                new InputFilter.AllCaps(),
                new InputFilter.LengthFilter(7)
        });
        views.nameInput.setOnEditorActionListener(this::onCodeEditorAction);
        views.phoneInput.setOnEditorActionListener(this::onResetEditorAction);
        // A layout's error is cleared as soon as its text changes, so a validation message goes
        // away once the user edits that field.
        clearErrorOnEdit(views.emailLayout);
        clearErrorOnEdit(views.confirmLayout);
        clearErrorOnEdit(views.passwordLayout);
        clearErrorOnEdit(views.nameLayout);
        clearErrorOnEdit(views.phoneLayout);
        views.hintText.setOnClickListener(this::onOpenPanelClicked);
        views.passwordLabel.setOnClickListener(this::onClosePanelClicked);
        views.noticeFrame.setOnClickListener(this::onResetClicked);
        views.errorFrame.setOnClickListener(this::onSignupClicked);

        TextDrawables.setStartDrawable(views.errorTitle,
                R.drawable.ic_signal_disconnected, 16, R.color.color_silver_chalice);
        TextDrawables.setStartDrawable(views.noticeTitle,
                R.drawable.ic_security_authorization, 16, R.color.color_snow);
        TextDrawables.setStartDrawable(views.noticeText,
                R.drawable.ic_siren, 18, R.color.color_amaranth_pink);

        // Login mode is set before the observers attach, so labels, hints and visible layouts
        // already match registerMode being false.
        setRegisterMode(false);
        // ViewModelProvider scopes the ViewModel to this activity, so it outlives configuration
        // changes while the observers are attached again on each creation.
        viewModel = new ViewModelProvider(this).get(LoginViewModel.class);
        viewModel.getLoginState().observe(this, state -> onStateChanged(state));
        viewModel.getServerStatus().observe(this, status -> onCheckStateChanged(status));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A back press during a request is dropped, so the screen cannot close while a result is
        // pending.
        if (loading) {
            return;
        }
        // When the reset panel (secondaryRow) is open, back slides back to the button row instead
        // of leaving the screen.
        if (views.secondaryRow.getVisibility() == View.VISIBLE) {
            slidePanel(views.secondaryRow, views.buttonRow, R.anim.slide_in_right);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void onSignupClicked(View view) {
        // Only starts a server-status check; the screen changes when onCheckStateChanged receives
        // the new status.
        viewModel.checkServerStatus();
    }

    private void onLoginModeClicked(View view) {
        setRegisterMode(false);
    }

    private void onRegisterModeClicked(View view) {
        setRegisterMode(true);
    }

    private void onSubmitClicked(View view) {
        submitLogin();
    }

    // IME "done" on the password → submit login/sign-up.
    private boolean onPasswordEditorAction(TextView view, int actionId, KeyEvent event) {
        return runOnEnterKey(actionId, this::submitLogin);
    }

    // IME "done" on the invite code → submit sign-up.
    private boolean onCodeEditorAction(TextView view, int actionId, KeyEvent event) {
        return runOnEnterKey(actionId, this::submitLogin);
    }

    // IME "done" on the reset field → submit reset.
    private boolean onResetEditorAction(TextView view, int actionId, KeyEvent event) {
        return runOnEnterKey(actionId, this::submitReset);
    }

    private void onOpenPanelClicked(View view) {
        // Carry the identifier typed in the login form into the reset panel.
        views.phoneInput.setText(views.emailInput.getText());
        // Hides an earlier reset confirmation so it is not taken as the result of a new attempt.
        views.noticeText.setVisibility(View.GONE);
        slidePanel(views.buttonRow, views.secondaryRow, R.anim.slide_in_left);
    }

    private void onClosePanelClicked(View view) {
        slidePanel(views.secondaryRow, views.buttonRow, R.anim.slide_in_right);
    }

    private void onResetClicked(View view) {
        submitReset();
    }

    private void onCheckStateChanged(ServerStatus status) {
        // CHECKING and CHECK_FAILED count as not open, so both show formContainer and hide
        // leftFrame.
        boolean open = status == ServerStatus.OPEN;
        boolean checking = status == ServerStatus.CHECKING;
        views.formContainer.setVisibility(open ? View.GONE : View.VISIBLE);
        // buttonRow appears only when the status is OPEN and the reset panel is not showing, which
        // keeps buttonRow and secondaryRow from both being visible.
        views.buttonRow.setVisibility(open && views.secondaryRow.getVisibility() != View.VISIBLE
                ? View.VISIBLE : View.GONE);
        // Any status other than OPEN also closes the reset panel.
        if (!open) {
            views.secondaryRow.setVisibility(View.GONE);
        }
        binding.leftFrame.setVisibility(open ? View.VISIBLE : View.GONE);
        binding.leftImage.setImageResource(open ? R.drawable.image_login : R.drawable.image_signup);

        views.errorFrame.setEnabled(!checking);
        views.errorTitle.setVisibility(checking ? View.INVISIBLE : View.VISIBLE);
        views.loadingSpinner.setVisibility(checking ? View.VISIBLE : View.GONE);
        // Of all the statuses, only CHECK_FAILED shows a toast; CHECKING only swaps the title for
        // the spinner and disables the frame.
        if (status == ServerStatus.CHECK_FAILED) {
            new ToastHelper(this).showError(getString(R.string.action_check));
            viewModel.markServerClosed();
        }
    }

    /**
     * The active mode tab gets the filled background and bright text, and the inactive one gets no
     * background and the dimmer colour.
     */
    private void showTextStyle(TextView view, boolean active) {
        if (active) {
            view.setBackgroundResource(R.drawable.bg_cyber_grape);
            view.setTextColor(ContextCompat.getColor(this, R.color.color_snow));
        } else {
            view.setBackground(null);
            view.setTextColor(ContextCompat.getColor(this, R.color.color_silver));
        }
    }

    /**
     * Disables every interactive control and swaps both action labels for spinners while busy; the
     * loading flag set here is what submitLogin, submitReset and onBackPressed check.
     */
    private void setBusy(boolean busy) {
        loading = busy;
        togglePair(views.retryText, views.retryProgress, busy);
        togglePair(views.noticeTitle, views.noticeSpinner, busy);
        View[] lockable = {
                views.retryFrame, views.noticeFrame, views.footerTitle,
                views.footerSubtitle, views.hintText, views.passwordLabel,
                binding.rightImage, views.emailLayout, views.confirmLayout,
                views.passwordLayout, views.nameLayout, views.phoneLayout
        };
        for (View v : lockable) {
            v.setEnabled(!busy);
        }
    }

    /**
     * Switching mode clears the errors on the four login and sign-up layouts but not on
     * phoneLayout, which belongs to the reset panel.
     */
    private void setRegisterMode(boolean register) {
        registerMode = register;
        showTextStyle(views.footerTitle, !register);
        showTextStyle(views.footerSubtitle, register);
        views.emailLabel.setText(register ? R.string.reg_name : R.string.login_name);
        views.errorMessage.setText(register ? R.string.err_signup : R.string.err_login);
        views.retryText.setText(register ? R.string.action_signup : R.string.action_login);
        TextDrawables.setStartDrawable(views.retryText,
                R.drawable.ic_lock, 16, R.color.color_snow);
        views.emailLayout.setHint(getString(register ? R.string.reg_name_hint : R.string.login_name_hint));
        views.confirmLayout.setVisibility(register ? View.VISIBLE : View.GONE);
        views.nameLayout.setVisibility(register ? View.VISIBLE : View.GONE);
        views.emailLayout.setError(null);
        views.confirmLayout.setError(null);
        views.passwordLayout.setError(null);
        views.nameLayout.setError(null);
        // In sign-up mode the password's IME action is NEXT, which runOnEnterKey does not consume,
        // so only nameInput's DONE submits; in login mode DONE on the password submits.
        views.passwordInput.setImeOptions(register ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
        views.hintText.setVisibility(register ? View.GONE : View.VISIBLE);
    }

    private void onStateChanged(LoginState state) {
        // setBusy runs for every state, so any state other than LOADING unlocks the form before
        // its case is handled.
        setBusy(state.status == LoginState.Status.LOADING);
        switch (state.status) {
            case LOGGED_IN:
                onLoggedIn(state);
                break;
            case DEVICE_LIMIT:
                if (state.deviceLimit != null) {
                    showDeviceLimit(state.deviceLimit);
                }
                // Every outcome case except LOGGED_IN and LOADING ends by calling resetLoginState.
                viewModel.resetLoginState();
                break;
            case ERROR:
                // A ref_code detail in sign-up mode is shown under nameInput and focuses it; in
                // login mode the same detail falls through to the toast.
                if ("ref_code".equals(state.detail) && registerMode) {
                    views.nameLayout.setError(messageFor(state));
                    views.nameInput.requestFocus();
                    viewModel.resetLoginState();
                    break;
                }
                new ToastHelper(this).showError(messageFor(state));
                viewModel.resetLoginState();
                break;
            case RESET_SENT:
                showResetSent(state);
                viewModel.resetLoginState();
                break;
            case LOADING:
                hideKeyboard();
                break;
            default:
                break;
        }
    }

    /**
     * Prefers the server message; otherwise state.code is used as a string resource id, with 0
     * mapped to err_unknown. For example, an empty message and code 0 give the err_unknown text.
     */
    private String messageFor(LoginState state) {
        if (state.message != null && !state.message.isEmpty()) {
            return state.message;
        }
        return getString(state.code == 0 ? R.string.err_unknown : state.code);
    }

    private void onLoggedIn(LoginState state) {
        // A non-zero code is a string resource shown as a success toast; 0 shows nothing.
        if (state.code != 0) {
            new ToastHelper(this).showSuccess(getString(state.code));
        }
        // The caller gets RESULT_OK with the same target back, and it is only opened here when
        // return_open is true.
        if (returnTarget != null) {
            setResult(Activity.RESULT_OK, new Intent().putExtra("return_target", returnTarget));
            // Open the target directly only when the caller asked for it.
            if (getIntent().getBooleanExtra("return_open", false)) {
                startActivity(DestinationRouter.intentFor(this, returnTarget));
            }
            finish();
        } else {
            // No return target: restart through SplashScreenActivity.
            startActivity(new Intent(this, SplashScreenActivity.class));
            // finishAffinity finishes this activity and the ones below it in the task that share
            // its affinity, so the splash screen starts a fresh stack.
            finishAffinity();
        }
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void showDeviceLimit(LoginResponse.DeviceLimit limit) {
        // With no devices to choose from, only the message is shown, or err_unknown when it is
        // null.
        if (limit.devices.isEmpty()) {
            new ToastHelper(this).showError(limit.message != null
                    ? limit.message : getString(R.string.err_unknown));
            return;
        }
        DeviceDialogs.showDeviceChooser(this, "app",
                limit.devices, limit.message, R.string.action_remove_device,
                device -> onDeviceLimitPicked(limit, device));
    }

    private void onDeviceLimitPicked(LoginResponse.DeviceLimit limit, DeviceItem device) {
        // Retries the login with the limit's ticket and the id of the device the user picked to
        // remove.
        viewModel.loginReplacingDevice(limit.ticket, device.id);
    }

    private void showResetSent(LoginState state) {
        // A null detail becomes an empty string, so the identifier field below is cleared and
        // maskMobileNumber always gets a non-null argument.
        String detail = state.detail != null ? state.detail : "";
        String mobile = AuthInputValidator.maskMobileNumber(detail);
        String message;
        // Message priority is the masked mobile formatted into reset_sent, then the server
        // message, then reset_done. The mobile is wrapped as LTR so its digits keep their order
        // inside RTL text.
        if (mobile != null) {
            message = getString(R.string.reset_sent, BidiFormatter.getInstance(true)
                    .unicodeWrap(TextFormatter.wrapLtr(mobile), TextDirectionHeuristicsCompat.LTR));
        } else if (state.message != null && !state.message.isEmpty()) {
            message = state.message;
        } else {
            message = getString(R.string.reset_done);
        }
        views.noticeText.setText(message);
        views.noticeText.setVisibility(View.VISIBLE);
        // The identifier is pre-filled with detail and the password is cleared, then the form
        // returns to login mode.
        views.emailInput.setText(detail);
        views.passwordInput.setText("");
        setRegisterMode(false);
    }

    private void submitLogin() {
        if (loading) {
            return;
        }
        // confirmInput holds the mobile number; it is read and normalized in both modes and passed
        // with registerMode to loginErrorResource.
        String nameOrMobile = AuthInputValidator.normalizeIdentifier(textOf(views.emailInput));
        String password = textOf(views.passwordInput);
        String mobile = AuthInputValidator.normalizeIdentifier(textOf(views.confirmInput));
        // A non-null result is a string resource id, and inputTypeFor maps it to the field that
        // should show it.
        Integer error = AuthInputValidator.loginErrorResource(
                registerMode, nameOrMobile, password, mobile);
        if (error != null) {
            showFieldError(AuthInputValidator.inputTypeFor(error), error);
            return;
        }
        if (registerMode) {
            String refCode = textOf(views.nameInput).trim().toUpperCase(Locale.ROOT);
            viewModel.signUp(nameOrMobile, mobile, password, refCode);
        } else {
            viewModel.login(nameOrMobile, password);
        }
    }

    private void submitReset() {
        if (loading) {
            return;
        }
        String nameOrMobile = AuthInputValidator.normalizeIdentifier(textOf(views.phoneInput));
        // An identifier that is empty after normalization is rejected here and resetPassword is
        // not called.
        if (nameOrMobile.isEmpty()) {
            views.phoneLayout.setError(getString(R.string.err_mobile));
            views.phoneInput.requestFocus();
            return;
        }
        views.noticeText.setVisibility(View.GONE);
        viewModel.resetPassword(nameOrMobile);
    }

    private void slidePanel(View from, View to, int animation) {
        hideKeyboard();
        from.setVisibility(View.GONE);
        to.setVisibility(View.VISIBLE);
        to.startAnimation(AnimationUtils.loadAnimation(this, animation));
    }

    private void showFieldError(AuthInputValidator.InputType inputType, int error) {
        // err_password is the only message given a format argument, the number 4 formatted by
        // TextFormatter.formatNumber.
        String message = error == R.string.err_password
                ? getString(error, TextFormatter.formatNumber(4L))
                : getString(error);
        TextInputLayout layout;
        // MOBILE errors go under confirmLayout, PASSWORD errors under passwordLayout, and every
        // other type under emailLayout.
        switch (inputType) {
            case MOBILE:
                layout = views.confirmLayout;
                break;
            case PASSWORD:
                layout = views.passwordLayout;
                break;
            default:
                layout = views.emailLayout;
        }
        layout.setError(message);
        if (layout.getEditText() != null) {
            layout.getEditText().requestFocus();
        }
    }

    /**
     * Returns an empty string for null text so callers can trim and normalize without checking for
     * null.
     */
    private static String textOf(TextView field) {
        return field.getText() == null ? "" : field.getText().toString();
    }

    // Run the action and consume the key event only for IME action "done".
    private static boolean runOnEnterKey(int actionId, Runnable action) {
        // Returning false for any other action lets the system handle it, such as moving focus on
        // NEXT.
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        action.run();
        return true;
    }

    /**
     * A layout without an EditText has nothing to watch, so no listener is added.
     */
    private static void clearErrorOnEdit(TextInputLayout layout) {
        if (layout.getEditText() == null) {
            return;
        }
        layout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (layout.getError() != null) {
                    layout.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * INVISIBLE keeps the control's space, so the layout does not shift while the spinner is
     * shown.
     */
    private static void togglePair(View control, View spinner, boolean busy) {
        control.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
        spinner.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing when no view has focus, because the window token is taken from the focused
     * view.
     */
    private void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
