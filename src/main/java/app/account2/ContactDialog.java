/*
 * Builds a bottom sheet with name, email, subject and message fields and sends them as one contact
 * request. show creates an instance and opens the sheet. The submit button checks the fields,
 * locks the form and starts the repository call. The callback then either dismisses the sheet with
 * a success toast or unlocks it with an error toast. Each dismissal goes through onCancelled,
 * which marks the instance cancelled and cancels the pending call, so a late callback changes
 * nothing.
 */
package app.account2;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.network.ApiCallback;
import app.network.LoadError;
import app.ui2.TextDrawables;

import retrofit2.Call;

import com.zenledor.android.R;
import com.zenledor.android.utils.ToastHelper;
import com.google.android.material.textfield.TextInputLayout;

import container.AppContainer;

import okhttp3.ResponseBody;

import ui.dialog.BottomSheetDialogBuilder;

/** Four-field contact dialog. */
public final class ContactDialog {

    private final Activity activity;
    private final BottomSheetDialogBuilder dialog;
    private final TextInputLayout[] inputs;
    private final View submitButton;
    private final View submitLabel;
    private final View progress;
    private final View closeButton;
    /**
     * Kept so the dismiss listener can cancel the request; it is null until the first submit that
     * passes the field check.
     */
    private Call call;
    /**
     * Set when the sheet is dismissed and never reset; notifyResult checks it before touching any
     * view.
     */
    private boolean cancelled;

    private ContactDialog(Activity activity) {
        this.activity = activity;
        dialog = BottomSheetDialogBuilder.create(activity, activity.getString(R.string.contact_title))
                .setMessage(activity.getString(R.string.contact_subtitle))
                .setAdjustResize();
        View form = dialog.inflateCustom(R.layout.fragment_contact);
        // The order matters: submit passes the values by index, in this order, to submitContact.
        inputs = new TextInputLayout[]{
                form.findViewById(R.id.contact_name_input),
                form.findViewById(R.id.contact_email_input),
                form.findViewById(R.id.contact_subject_input),
                form.findViewById(R.id.contact_message_input)
        };
        View actions = dialog.inflateBottom(R.layout.dialog_actions_contact);
        submitButton = actions.findViewById(R.id.btn_action_primary);
        submitLabel = actions.findViewById(R.id.btn_action_label);
        progress = actions.findViewById(R.id.btn_action_progress);
        closeButton = actions.findViewById(R.id.btn_action_close);

        TextDrawables.setStartDrawable((TextView) submitLabel, R.drawable.ic_send, 16f, R.color.gold);
        submitButton.setOnClickListener(v -> submit());
        closeButton.setOnClickListener(v -> dialog.dismiss());
        // Runs on every dismissal, including the one after a successful send and the one from the
        // close button.
        dialog.setDismissListener(this::onCancelled);
    }

    public static void show(Activity activity) {
        new ContactDialog(activity).dialog.show();
    }

    private void submit() {
        String[] values = new String[inputs.length];
        boolean valid = true;
        // Walks backwards so that when several fields are empty, the last requestFocus call lands
        // on the first empty one. For example, with subject and message empty, focus goes to
        // message and then to subject. Each field's error is set or cleared on every pass, so a
        // corrected field loses its old error.
        for (int i = inputs.length - 1; i >= 0; i--) {
            values[i] = readText(inputs[i].getEditText());
            boolean empty = values[i].isEmpty();
            inputs[i].setError(empty ? activity.getString(R.string.login_error_empty) : null);
            if (empty) {
                valid = false;
                if (inputs[i].getEditText() != null) inputs[i].getEditText().requestFocus();
            }
        }
        if (!valid) return;

        // Locks the form before the call starts, so a second tap cannot send the request twice.
        setSubmitting(true);
        call = AppContainer.getInstance().getReportsRepository().submitContact(
                values[0], values[1], values[2], values[3], new ApiCallback<ResponseBody>() {
                    @Override
                    public void onSuccess(ResponseBody body) {
                        notifyResult(true);
                    }

                    @Override
                    public void onError(LoadError error) {
                        notifyResult(false);
                    }
                });
    }

    private void notifyResult(boolean success) {
        // Skips all UI work once the sheet was dismissed or the activity is finishing or
        // destroyed, since the toasts and view updates need a live activity.
        if (cancelled || activity.isFinishing() || activity.isDestroyed()) return;
        if (success) {
            new ToastHelper(activity).showSuccess(activity.getString(R.string.contact_sent));
            dialog.dismiss();
        } else {
            // On failure the typed values stay in place and the form is unlocked, so the user can
            // send again.
            setSubmitting(false);
            new ToastHelper(activity).showError(activity.getString(R.string.error_network));
        }
    }

    private void onCancelled() {
        cancelled = true;
        if (call != null) call.cancel();
    }

    private void setSubmitting(boolean submitting) {
        // Paired with disabling the close button so the user cannot leave the sheet while the
        // request runs.
        dialog.setCancelable(!submitting);
        submitButton.setEnabled(!submitting);
        closeButton.setEnabled(!submitting);
        closeButton.setAlpha(submitting ? 0.5f : 1f);
        // INVISIBLE rather than GONE keeps the label's space in the layout while the spinner
        // shows.
        submitLabel.setVisibility(submitting ? View.INVISIBLE : View.VISIBLE);
        progress.setVisibility(submitting ? View.VISIBLE : View.GONE);
        for (TextInputLayout input : inputs) input.setEnabled(!submitting);
    }

    private static String readText(@Nullable EditText field) {
        // A null field or null text gives "", and trimming makes whitespace-only input count as
        // empty in submit.
        return field == null || field.getText() == null ? "" : field.getText().toString().trim();
    }
}
