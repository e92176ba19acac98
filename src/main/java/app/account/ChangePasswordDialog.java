/*
 * Builds a password-change bottom sheet that checks its three fields with AuthInputValidator
 * before calling AuthRepository.setPassword with the current and new password. A tap on the footer
 * runs submit, which hides the old banner, maps the check result onto at most one field error
 * through showFieldError, then puts the sheet into its loading state with setLoading. The loading
 * flag blocks repeated submits. The finished flag, set by the dismiss listener, is combined with
 * the activity's state to decide whether a late callback may still touch the views. A failed
 * request restores the form and shows a banner, while success shows a toast and dismisses the
 * sheet.
 */
package app.account;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.api.AuthRepository;
import app.network.ApiCallback;
import app.network.LoadError;
import app.ui2.TextDrawables;
import login.AuthInputValidator;

import com.zenledor.android.R;
import com.zenledor.android.network.model.ResponseStatus;
import com.zenledor.android.utils.ToastHelper;

import ui.dialog.BottomSheetDialogBuilder;

/**
 * Bottom sheet that checks the three password fields locally, then calls setPassword, ignoring
 * callbacks that arrive after the sheet or activity is gone.
 */
public final class ChangePasswordDialog {

    @NonNull private final Activity activity;
    @NonNull private final AuthRepository presenter;
    @NonNull private final BottomSheetDialogBuilder dialog;

    @NonNull private final com.google.android.material.textfield.TextInputLayout currentPasswordLayout;
    @NonNull private final com.google.android.material.textfield.TextInputLayout newPasswordLayout;
    @NonNull private final com.google.android.material.textfield.TextInputLayout confirmPasswordLayout;
    @NonNull private final EditText currentPasswordField;
    @NonNull private final EditText newPasswordField;
    @NonNull private final EditText confirmPasswordField;
    @NonNull private final TextView errorView;
    @NonNull private final View submitButton;
    @NonNull private final View submitLabel;
    @NonNull private final View progressView;

    /**
     * True from a passing check until onError resets it; onSuccess leaves it set because the sheet
     * is dismissed right after.
     */
    private boolean loading;
    /**
     * Set only by the dismiss listener and never cleared, so once the sheet is gone every later
     * callback is ignored.
     */
    private boolean finished;

    private ChangePasswordDialog(@NonNull Activity activity, @NonNull AuthRepository presenter) {
        this.activity = activity;
        this.presenter = presenter;

        this.dialog = BottomSheetDialogBuilder.create(activity, activity.getString(R.string.change_password_title))
                .setAdjustResize();

        View formView = dialog.inflateCustom(R.layout.sheet_change_password);
        currentPasswordLayout = formView.findViewById(R.id.change_password_current_input);
        newPasswordLayout = formView.findViewById(R.id.change_password_new_input);
        confirmPasswordLayout = formView.findViewById(R.id.change_password_confirm_input);
        currentPasswordField = formView.findViewById(R.id.change_password_current);
        newPasswordField = formView.findViewById(R.id.change_password_new);
        confirmPasswordField = formView.findViewById(R.id.change_password_confirm);
        errorView = formView.findViewById(R.id.change_password_error);

        // The footer's root view is the submit button; its label and spinner are looked up inside
        // it so setLoading can swap them.
        submitButton = dialog.inflateBottom(R.layout.view_sheet_footer);
        submitLabel = submitButton.findViewById(R.id.sheet_action_label);
        progressView = submitButton.findViewById(R.id.sheet_action_progress);

        TextDrawables.setStartDrawable((TextView) submitLabel, R.drawable.ic_btn_fingerprint, 16, R.color.white);

        submitButton.setOnClickListener(v -> onSubmitClick(v));

        // Each field drops its own error on the first edit after a failed check, so a stale
        // message does not stay while the user types.
        bindErrorClearing(currentPasswordField, currentPasswordLayout);
        bindErrorClearing(newPasswordField, newPasswordLayout);
        bindErrorClearing(confirmPasswordField, confirmPasswordLayout);

        // Once the sheet is dismissed, late callbacks must not touch it anymore.
        dialog.setDismissListener(() -> markFinished());

        currentPasswordField.requestFocus();
    }

    private static void bindErrorClearing(@NonNull EditText field,
                                          @NonNull com.google.android.material.textfield.TextInputLayout layout) {
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears only when an error is present, so ordinary typing does not reset the
                // layout on every keystroke.
                if (layout.getError() != null) {
                    layout.setError(null);
                }
            }
        });
    }

    private boolean isFinished() {
        // Callbacks return early when this is true, which covers both a dismissed sheet and an
        // activity that is finishing or destroyed.
        return finished || activity.isFinishing() || activity.isDestroyed();
    }

    private void onSubmitClick(@NonNull View view) {
        submit();
    }

    private void markFinished() {
        finished = true;
    }

    private void setLoading(boolean loading) {
        this.loading = loading;

        // Cancelling is blocked while a request runs, so the sheet stays open until a callback
        // either restores it or dismisses it.
        dialog.setCancelable(!loading);

        // INVISIBLE rather than GONE keeps the label's space, so the button keeps its size while
        // the spinner shows.
        submitLabel.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        submitButton.setEnabled(!loading);

        currentPasswordLayout.setEnabled(!loading);
        newPasswordLayout.setEnabled(!loading);
        confirmPasswordLayout.setEnabled(!loading);
    }

    public static void show(@NonNull Activity activity, @NonNull AuthRepository presenter) {
        // After this returns, the instance is reachable only through the listeners and the request
        // callback it registered.
        new ChangePasswordDialog(activity, presenter).dialog.show();
    }

    private void showFieldError(@Nullable AuthInputValidator.PasswordCheck error) {
        // NONE gives a null message, so all three layouts are cleared; any other result sets the
        // text on the matching layout only. For example, CONFIRM puts the message on the confirm
        // layout, clears the other two and moves focus to the confirm field.
        String message = error == AuthInputValidator.PasswordCheck.NONE
                ? null : activity.getString(AuthInputValidator.errorResourceFor(error));
        currentPasswordLayout.setError(error == AuthInputValidator.PasswordCheck.CURRENT ? message : null);
        newPasswordLayout.setError(error == AuthInputValidator.PasswordCheck.NEW ? message : null);
        confirmPasswordLayout.setError(error == AuthInputValidator.PasswordCheck.CONFIRM ? message : null);

        View target = null;
        if (error == AuthInputValidator.PasswordCheck.CURRENT) {
            target = currentPasswordField;
        } else if (error == AuthInputValidator.PasswordCheck.NEW) {
            target = newPasswordField;
        } else if (error == AuthInputValidator.PasswordCheck.CONFIRM) {
            target = confirmPasswordField;
        }

        if (target != null) {
            target.requestFocus();
        }
    }

    private void submit() {
        // Ignores taps while a request is in flight, even though the button is also disabled.
        if (loading) return;

        final String currentPassword = textOf(currentPasswordField);
        final String newPassword = textOf(newPasswordField);
        final String confirmPassword = textOf(confirmPasswordField);

        // Hides the banner left by a previous failed request before the new check runs.
        errorView.setVisibility(View.GONE);

        AuthInputValidator.PasswordCheck error =
                AuthInputValidator.validatePasswordChange(currentPassword, newPassword, confirmPassword);
        showFieldError(error);
        if (error != AuthInputValidator.PasswordCheck.NONE) return;

        setLoading(true);

        // Both passwords are sent exactly as typed, untrimmed; the confirmation is used only in
        // the local check.
        presenter.setPassword(currentPassword, newPassword, new ApiCallback<ResponseStatus>() {
            @Override
            public void onError(LoadError error) {
                if (isFinished()) return;
                setLoading(false);

                // Only SERVER_MESSAGE errors show the server's text; every other type, and a null
                // or empty message, falls back to generic_error.
                String message = error.getType() == LoadError.ErrorType.SERVER_MESSAGE
                        ? error.getMessage() : null;
                errorView.setText(message == null || message.isEmpty()
                        ? activity.getString(R.string.generic_error) : message);
                errorView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(ResponseStatus response) {
                if (isFinished()) return;
                new ToastHelper(activity).showSuccess(activity.getString(R.string.change_password_success));
                // Dismissing fires the dismiss listener, which sets finished.
                dialog.dismiss();
            }
        });
    }

    @NonNull
    private static String textOf(@Nullable EditText field) {
        // A null field or a null Editable becomes "", so the validator always receives non-null
        // strings.
        Editable editable = field == null ? null : field.getText();
        return editable == null ? "" : editable.toString();
    }
}
