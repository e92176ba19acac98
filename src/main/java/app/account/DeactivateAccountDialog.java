/*
 * Shows a centered dialog that deactivates the account after asking for the password and a reason,
 * but only when the DEACTIVATE entitlement is enabled; otherwise show hands off to
 * TvHandoffLauncher and builds nothing. Confirm runs submit, which checks the input with
 * DeactivationValidator and marks the matching field. It then sends the password and the trimmed
 * reason to AuthRepository.deactivateAccount while setLoading disables the inputs and cancelling.
 * Callbacks consult isGone, which is based on the activity's state and whether the dialog is still
 * showing, before touching any view. On success the user is logged out, the dialog is dismissed,
 * and navigateToLogin restarts the app in a new task at the login screen or the main screen.
 */
package app.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.api.AuthRepository;
import app.deeplink.Navigator;
import app.network.ApiCallback;
import app.network.LoadError;
import app.tv.handoff.HandoffPurpose;
import app.tv.handoff.TvHandoffLauncher;
import app.ui2.DialogFactory;
import app.ui2.TextDrawables;

import com.zenledor.android.R;
import com.zenledor.android.network.model.ResponseStatus;
import com.zenledor.android.utils.ToastHelper;
import com.google.android.material.textfield.TextInputLayout;

import container.AppContainer;

import entitlements.Entitlements;

public final class DeactivateAccountDialog {

    @NonNull private final Activity activity;
    @NonNull private final AuthRepository presenter;
    @NonNull private final Dialog dialog;

    @NonNull private final TextInputLayout passwordLayout;
    @NonNull private final TextInputLayout reasonLayout;
    @NonNull private final EditText passwordField;
    @NonNull private final EditText reasonField;
    @NonNull private final TextView errorView;
    @NonNull private final View confirmButton;
    @NonNull private final View confirmLabel;
    @NonNull private final View progressView;
    @NonNull private final View cancelButton;

    /**
     * Guards submit and the close button; true from a passing check until onError resets it.
     */
    private boolean loading;

    private DeactivateAccountDialog(@NonNull Activity activity, @NonNull AuthRepository presenter) {
        this.activity = activity;
        this.presenter = presenter;

        this.dialog = DialogFactory.createCenteredDialog(activity, R.style.CleanCutDialogBusy, R.layout.dialog_deactivate_account, true);

        passwordLayout = dialog.findViewById(R.id.deactivate_password_input);
        reasonLayout = dialog.findViewById(R.id.deactivate_reason_input);
        passwordField = dialog.findViewById(R.id.deactivate_password);
        reasonField = dialog.findViewById(R.id.deactivate_reason);
        errorView = dialog.findViewById(R.id.deactivate_error);

        confirmButton = dialog.findViewById(R.id.deactivate_confirm_btn);
        confirmLabel = dialog.findViewById(R.id.deactivate_confirm_label);
        progressView = dialog.findViewById(R.id.deactivate_confirm_progress);
        cancelButton = dialog.findViewById(R.id.deactivate_cancel_btn);

        TextDrawables.setStartDrawable((TextView) confirmLabel, R.drawable.ic_btn_person_off, 16, R.color.white);

        // The reason is capped at 300 characters while typing; the validator only checks that it
        // is not blank.
        reasonField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});

        // The close button checks loading itself, whereas the cancel button relies on being
        // disabled by setLoading.
        dialog.findViewById(R.id.deactivate_close_btn).setOnClickListener(v -> onCloseClick(v));
        cancelButton.setOnClickListener(v -> onBackClick(v));
        confirmButton.setOnClickListener(v -> onConfirmClick(v));

        bindErrorClearing(passwordField, passwordLayout);
        bindErrorClearing(reasonField, reasonLayout);

        Window window = dialog.getWindow();
        if (window != null) {
            // Shows the keyboard when the dialog opens and resizes the window for it, matching the
            // focus request on the password field below.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        passwordField.requestFocus();
    }

    private static void bindErrorClearing(@NonNull EditText field,
                                          @NonNull com.google.android.material.textfield.TextInputLayout layout) {
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (layout.getError() != null) {
                    layout.setError(null);
                }
            }
        });
    }

    private boolean isGone() {
        // No flag is kept here: once the dialog is dismissed or cancelled, isShowing turns false
        // and any later callback is dropped.
        return activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing();
    }

    private void onCloseClick(@NonNull View view) {
        if (!loading) {
            dialog.cancel();
        }
    }

    private void onBackClick(@NonNull View view) {
        dialog.cancel();
    }

    private void onConfirmClick(@NonNull View view) {
        submit();
    }

    private void navigateToLogin(@NonNull ResponseStatus response) {
        new ToastHelper(activity).showSuccess(response.getData());

        Class<?> nextScreen;
        // Mandatory login sends the user to the login screen; otherwise the app goes to the main
        // screen. Either screen is chosen for the current device type.
        if (AppContainer.getInstance().getAppSettings().isMandatoryLogin()) {
            nextScreen = Navigator.loginActivityFor(AppContainer.getInstance().getDeviceType());
        } else {
            nextScreen = Navigator.mainActivityFor(AppContainer.getInstance().getDeviceType());
        }

        // Start a fresh task so the deactivated session cannot be navigated back to.
        Intent intent = new Intent(activity, nextScreen);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);

        // finishAffinity closes the activities remaining in this task, and the transition set
        // after it gives this finish its slide-down exit.
        activity.finishAffinity();
        activity.overridePendingTransition(R.anim.animation_none, R.anim.animation_slide_out_down);
    }

    @NonNull
    private String errorMessageOf(@NonNull LoadError error) {
        // NETWORK maps to the no-network string, and SERVER_MESSAGE with non-empty text shows that
        // text. Everything else, including a null or empty server message, falls back to
        // server_error.
        if (error.getType() == LoadError.ErrorType.NETWORK) {
            return activity.getString(R.string.connection_error_no_network);
        }
        String serverMessage = error.getType() == LoadError.ErrorType.SERVER_MESSAGE
                ? error.getMessage() : null;
        if (serverMessage != null && !serverMessage.isEmpty()) {
            return serverMessage;
        }
        return activity.getString(R.string.server_error);
    }

    private void setLoading(boolean loading) {
        this.loading = loading;

        dialog.setCancelable(!loading);

        confirmLabel.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        confirmButton.setEnabled(!loading);
        cancelButton.setEnabled(!loading);
        // Besides being disabled, the cancel button is dimmed to half opacity so the busy state is
        // visible.
        cancelButton.setAlpha(loading ? 0.5f : 1f);

        passwordLayout.setEnabled(!loading);
        reasonLayout.setEnabled(!loading);
    }

    public static void show(@NonNull Activity activity, @NonNull AuthRepository presenter) {
        // The entitlement is checked before any dialog is built, so without it no views are
        // inflated at all.
        if (!AppContainer.getInstance().getEntitlements().isEnabled(Entitlements.Feature.DEACTIVATE)) {
            TvHandoffLauncher.launchHandoff(activity, HandoffPurpose.DEACTIVATE, null);
            return;
        }
        Dialog dialog = new DeactivateAccountDialog(activity, presenter).dialog;
        DialogFactory.showDialogWithLifecycle(activity, dialog);
    }

    private void submit() {
        if (loading) return;

        final String password = textOf(passwordField);
        final String reason = textOf(reasonField);

        errorView.setVisibility(View.GONE);

        DeactivationValidator.DeactivationError error = DeactivationValidator.validate(password, reason);
        // Both layouts are set on every submit; the validator reports at most one field, so the
        // other layout is cleared.
        passwordLayout.setError(error == DeactivationValidator.DeactivationError.PASSWORD
                ? activity.getString(R.string.validation_password_required) : null);
        reasonLayout.setError(error == DeactivationValidator.DeactivationError.REASON
                ? activity.getString(R.string.deactivate_reason_required) : null);

        if (error != DeactivationValidator.DeactivationError.NONE) {
            // Any non-NONE result other than PASSWORD can only be REASON, so focus goes to the
            // reason field in that case.
            View focusTarget = error == DeactivationValidator.DeactivationError.PASSWORD ? passwordField : reasonField;
            focusTarget.requestFocus();
            return;
        }

        setLoading(true);

        // Only the reason is trimmed; the password is sent as typed.
        presenter.deactivateAccount(password, reason.trim(), new ApiCallback<ResponseStatus>() {
            @Override
            public void onError(LoadError error) {
                if (isGone()) return;
                setLoading(false);
                errorView.setText(errorMessageOf(error));
                errorView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(ResponseStatus response) {
                // Logout runs before the isGone check, so the local session ends even if the
                // dialog or activity is already gone.
                presenter.logout();
                if (isGone()) return;
                dialog.dismiss();
                navigateToLogin(response);
            }
        });
    }

    @NonNull
    private static String textOf(@Nullable EditText field) {
        // A null field or a null Editable becomes "", so the validator receives a non-null string.
        Editable editable = field == null ? null : field.getText();
        return editable == null ? "" : editable.toString();
    }
}
