/*
 * Shows a bottom sheet for reporting playback problems and sends the report through the reports
 * repository. show builds the sheet and wires its buttons. onSubmitClicked checks that each of the
 * three radio groups has a choice, switches the submit button to its spinner and calls
 * submitReport. submitReport's callback either closes the sheet and notifies the listener, or
 * restores the button and shows an error toast. The instance holds the dialog, the pending
 * Retrofit call and a cancelled flag. Dismissing the sheet sets the flag and cancels the call, and
 * isClosed turns any later callback into a no-op. show must run before any handler, because the
 * handlers use the dialog it stores.
 */
package app.details2;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import app.network.ApiCallback;
import app.network.LoadError;
import app.ui2.TextDrawables;

import com.zenledor.android.R;
import com.zenledor.android.utils.ToastHelper;
import com.google.android.material.textfield.TextInputEditText;

import container.AppContainer;

import ui.dialog.BottomSheetDialogBuilder;

/**
 * The "Report a problem" bottom sheet.
 *
 * <p>It collects three radio-group ratings (all required) and an optional
 * comment, sends them through the feature controller and closes on success.
 * The sheet is capped at 62% of the screen height.
 *
 * <p>While the request is in flight (and when it fails) the submit button
 * flips between its label and an inline spinner.
 */
public final class ReportDialog {

    /** Called after a report was sent successfully. */
    public interface DismissListener {
        /**
         * Called only from the success path, after the sheet is dismissed. Closing the sheet with
         * cancel or by dismissing it does not call this.
         */
        void onDismiss();
    }

    @NonNull
    private final Activity activity;
    @NonNull
    private final String mediaId;
    @NonNull
    private final String mediaType;
    @NonNull
    private final DismissListener listener;

    /**
     * Assigned in show and used by every handler afterwards. It is null until show runs.
     */
    private BottomSheetDialogBuilder dialog;
    /**
     * Holds the in-flight report request so that dismissal can cancel it. It is set to null when
     * cancelled.
     */
    @Nullable
    private retrofit2.Call pendingCall;
    /**
     * Set on dismissal. Response callbacks read it through isClosed.
     */
    private boolean cancelled;

    public ReportDialog(@NonNull Activity activity, @NonNull String mediaId,
                        @NonNull String mediaType, @NonNull DismissListener listener) {
        this.activity = activity;
        this.mediaId = mediaId;
        this.mediaType = mediaType;
        this.listener = listener;
    }

    /**
     * Shows the bottom sheet.
     *
     * @param name header name inserted into the title.
     * @param series true shows the series copy, false the movie copy.
     */
    public void show(@NonNull String name, boolean series) {
        dialog = BottomSheetDialogBuilder.create(activity,
                activity.getString(R.string.text_report_issue_title, name));
        View sheet = dialog.inflateCustom(R.layout.dlg_bs_report);
        View posButtons = dialog.inflateBottom(R.layout.dlg_pos_bt_report);

        ((TextView) sheet.findViewById(R.id.dlg_message))
                .setText(series ? R.string.msg_report_series : R.string.msg_report_movie);

        RadioGroup rgSound = sheet.findViewById(R.id.dlg_rg_sound);
        RadioGroup rgQuality = sheet.findViewById(R.id.dlg_rg_quality);
        RadioGroup rgSubtitle = sheet.findViewById(R.id.dlg_rg_subtitle);
        TextInputEditText etComment = sheet.findViewById(R.id.dlg_et_comment);
        // The fixed order is sound, quality, subtitle. Both the index that validation reports and
        // the order of the submitted values rely on it.
        RadioGroup[] ratings = {rgSound, rgQuality, rgSubtitle};

        View btnSubmit = posButtons.findViewById(R.id.dlg_pos_bt_ok);
        TextView tvSubmit = posButtons.findViewById(R.id.dlg_pos_tv_ok);
        View progress = posButtons.findViewById(R.id.dlg_pos_pb_load);
        TextDrawables.setStartDrawable(tvSubmit, R.drawable.ic_check_filled,
                16f, R.color.black_20);

        posButtons.findViewById(R.id.dlg_pos_bt_cancel)
                .setOnClickListener(v -> dismissDialog(v));
        btnSubmit.setOnClickListener(v -> onSubmitClicked(ratings, sheet, etComment,
                btnSubmit, tvSubmit, progress, v));

        // Every dismissal, including the one on the success path, runs cancelRequest.
        dialog.setDismissListener(this::cancelRequest);
        // Applied before show. SheetHeights keeps adjusting the height on later layouts.
        SheetHeights.applyHeight(sheet, 0.62f);
        dialog.show();
    }

    private void dismissDialog(View v) {
        dialog.dismiss();
    }

    private void onSubmitClicked(RadioGroup[] ratings, View sheet, TextInputEditText etComment,
            View btnSubmit, TextView tvSubmit, View progress, View v) {
        int firstUnfilled = ContentDetails.firstUncheckedIndex(
                ratings[0].getCheckedRadioButtonId(), ratings[1].getCheckedRadioButtonId(),
                ratings[2].getCheckedRadioButtonId());
        // A non-negative index names the first group without a selection. Nothing is sent in that
        // case: an error toast appears and the sheet scrolls to that group's top. This requires
        // the sheet root to be a NestedScrollView, or the cast fails.
        if (firstUnfilled >= 0) {
            new ToastHelper(activity).showError(
                    activity.getString(R.string.msg_rate_all_fields));
            ((NestedScrollView) sheet).smoothScrollTo(0, ratings[firstUnfilled].getTop());
            return;
        }
        // A null editable counts as an empty comment, and the text is trimmed before sending.
        String comment = etComment.getText() == null ? "" : etComment.getText().toString().trim();
        // The spinner is shown before the request starts, and this also disables the button so a
        // second tap cannot send again.
        setLoading(btnSubmit, tvSubmit, progress, true);
        submitReport(
                getCheckedText(ratings[0]), getCheckedText(ratings[1]), getCheckedText(ratings[2]),
                comment, btnSubmit, tvSubmit, progress);
    }

    @NonNull
    private static String getCheckedText(@NonNull RadioGroup group) {
        RadioButton selected =
                group.findViewById(group.getCheckedRadioButtonId());
        // Sends the checked button's visible label, not its id. It returns an empty string if no
        // button is found.
        return selected == null ? "" : selected.getText().toString();
    }

    private boolean isClosed() {
        // Also true once the activity is finishing or destroyed, so callbacks never touch a window
        // that is going away.
        return cancelled || activity.isFinishing() || activity.isDestroyed();
    }

    private void cancelRequest() {
        cancelled = true;
        if (pendingCall != null) {
            pendingCall.cancel();
            pendingCall = null;
        }
    }

    /** Toggles between the button label and the inline spinner. */
    private static void setLoading(@NonNull View button, @NonNull TextView label,
            @NonNull View progress, boolean loading) {
        // The label becomes INVISIBLE rather than GONE, so the button keeps its size while the
        // spinner shows.
        button.setEnabled(!loading);
        label.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void submitReport(@NonNull String sound, @NonNull String quality,
            @NonNull String subtitles, @NonNull String comment,
            @NonNull View button, @NonNull TextView label, @NonNull View progress) {
        pendingCall = AppContainer.getInstance().getReportsRepository()
                .sendReport(mediaId, mediaType, sound, quality, subtitles, comment,
                        new ApiCallback<okhttp3.ResponseBody>() {
                    @Override
                    public void onSuccess(okhttp3.ResponseBody body) {
                        // A response that arrives after dismissal or activity teardown is ignored.
                        if (isClosed()) {
                            return;
                        }
                        dialog.dismiss();
                        listener.onDismiss();
                    }

                    @Override
                    public void onError(LoadError error) {
                        if (isClosed()) {
                            return;
                        }
                        // Only the error path restores the button, because success closes the
                        // sheet instead.
                        setLoading(button, label, progress, false);
                        new ToastHelper(activity)
                                .showError(activity.getString(R.string.msg_report_failed));
                    }
                });
    }
}
