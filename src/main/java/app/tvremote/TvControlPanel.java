/*
 * Shows a bottom-sheet remote for TV playback and redraws it from each state the shared
 * TvRemoteController publishes. Each button and bar goes through sendControl. sendControl first
 * pushes a predicted report from TvPlaybackHelper.applyControl into the controller, then sends the
 * command and shows a toast if it fails. Callers must use show, which builds the panel, subscribes
 * with observeForever, marks the controller active and opens the dialog. Dismissing the dialog
 * undoes the subscription and the active flag. The seeking and adjustingVolume flags stop incoming
 * state from moving a bar while the user drags it.
 */
package app.tvremote;

import app.deeplink.Navigator;
import app.network.ApiCallback;
import app.network.LoadError;
import app.util.TextFormatter;

import ui.dialog.BottomSheetDialogBuilder;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.zenledor.android.R;
import com.zenledor.android.network.model.tv.TvControlResponse;
import com.zenledor.android.network.model.tv.TvReport;
import com.zenledor.android.network.model.tv.TvTrack;
import com.zenledor.android.utils.ToastHelper;

import java.util.List;

import container.AppContainer;

public final class TvControlPanel {

    private final Activity activity;
    private final TvRemoteController repository;
    private final BottomSheetDialogBuilder dialog;
    private final View rootView;
    private final TextView titleText;
    private final TextView deviceText;
    private final View errorRow;
    private final TextView errorText;
    private final TextView retryText;
    private final TextView positionText;
    private final TextView durationText;
    private final SeekBar seekBar;
    private final ImageButton playButton;
    private final View prevButton;
    private final View nextButton;
    private final ImageButton muteButton;
    private final SeekBar volumeBar;
    private final TextView volumeText;
    private final TextView subtitleButton;
    private final TextView audioButton;
    private final TextView fillButton;
    /**
     * Last report applied, null until the first ready state arrives. Click handlers read it to
     * pick toggle values, and applyState uses it to decide whether losing state should close the
     * dialog.
     */
    private TvReport report;
    /**
     * True while the user drags the position bar, so applyState leaves its progress and label
     * alone and a server update cannot jump the thumb under the finger.
     */
    private boolean seeking;
    private boolean adjustingVolume;
    /**
     * Kept in a field so unsubscribeState can pass this exact instance to removeObserver; a new
     * lambda there would not match the registered one.
     */
    private final Observer<TvRemoteState> stateObserver = state -> applyState(state);

    private TvControlPanel(Activity activity) {
        this.activity = activity;
        repository = AppContainer.getInstance().getTvRemoteController();
        dialog = BottomSheetDialogBuilder.create(activity,
                activity.getString(R.string.tv_remote_title));
        rootView = dialog.inflateCustom(R.layout.dialog_tv_control);

        titleText = rootView.findViewById(R.id.tv_control_title);
        deviceText = rootView.findViewById(R.id.tv_control_device);
        errorRow = rootView.findViewById(R.id.tv_control_error_row);
        errorText = rootView.findViewById(R.id.tv_control_error);
        retryText = rootView.findViewById(R.id.tv_control_retry);
        positionText = rootView.findViewById(R.id.tv_control_position);
        durationText = rootView.findViewById(R.id.tv_control_duration);
        seekBar = rootView.findViewById(R.id.tv_control_seekbar);
        playButton = rootView.findViewById(R.id.tv_control_play_pause);
        prevButton = rootView.findViewById(R.id.tv_control_prev);
        nextButton = rootView.findViewById(R.id.tv_control_next);
        muteButton = rootView.findViewById(R.id.tv_control_mute);
        volumeBar = rootView.findViewById(R.id.tv_control_volume);
        volumeText = rootView.findViewById(R.id.tv_control_volume_value);
        subtitleButton = rootView.findViewById(R.id.tv_control_subtitles);
        audioButton = rootView.findViewById(R.id.tv_control_audio);
        fillButton = rootView.findViewById(R.id.tv_control_fill);

        bindListeners();
        // observeForever is not tied to any lifecycle, so without this unsubscribe the panel would
        // keep receiving state and the controller would stay active after the sheet closes.
        dialog.setDismissListener(this::unsubscribeState);
    }

    public static void show(Activity activity) {
        TvControlPanel panel = new TvControlPanel(activity);
        // Subscribing before setActive(true) means the observer is already in place when the
        // controller starts producing state for the now-active session.
        panel.repository.getStateLiveData().observeForever(panel.stateObserver);
        panel.repository.setActive(true);
        panel.dialog.show();
    }

    private void bindListeners() {
        playButton.setOnClickListener(v -> sendControl("toggle", null));
        rootView.findViewById(R.id.tv_control_seek_back).setOnClickListener(
                v -> sendControl("seek_by", String.valueOf(-TvPlaybackHelper.SEEK_STEP)));
        rootView.findViewById(R.id.tv_control_seek_forward).setOnClickListener(
                v -> sendControl("seek_by", String.valueOf(TvPlaybackHelper.SEEK_STEP)));
        prevButton.setOnClickListener(v -> sendControl("prev", null));
        nextButton.setOnClickListener(v -> sendControl("next", null));
        // The value is chosen from the report at click time: a report that says muted sends "0" to
        // unmute, otherwise "1" is sent, including when no report has arrived yet.
        muteButton.setOnClickListener(v -> sendControl("mute",
                report != null && report.muted ? "0" : "1"));
        fillButton.setOnClickListener(v -> sendControl("fill",
                report != null && report.fill ? "0" : "1"));
        // Stop closes the sheet right after sending, without waiting for the response; dismissing
        // also unsubscribes.
        rootView.findViewById(R.id.tv_control_stop).setOnClickListener(v -> {
            sendControl("stop", null);
            dialog.dismiss();
        });
        subtitleButton.setOnClickListener(v -> showTrackPicker(true));
        audioButton.setOnClickListener(v -> showTrackPicker(false));
        // The retry link does not resend a command; it opens the details screen for the media in
        // the report.
        retryText.setOnClickListener(v -> openDetails());

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label here, because applyState sets the label itself
                // when it moves the bar.
                if (fromUser) {
                    positionText.setText(TvPlaybackHelper.formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The command is sent once, on release, with the final progress. Progress is in
                // whole seconds because applyState sets it from report.pos.
                seeking = false;
                sendControl("seek_to", String.valueOf(seekBar.getProgress()));
            }
        });

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    volumeText.setText(TextFormatter.formatNumber(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                adjustingVolume = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                adjustingVolume = false;
                // Progress here is a 0 to 100 percentage set from volumePercent; applyControl
                // divides it by 100 for the local report.
                sendControl("volume", String.valueOf(seekBar.getProgress()));
            }
        });
    }

    private void applyState(TvRemoteState state) {
        // A panel that never got a report stays open while waiting. Once a report has been shown,
        // a not-ready or report-less state closes the sheet, and that dismiss also unsubscribes.
        if (state == null || !state.isReady() || state.report == null) {
            if (report != null) {
                dialog.dismiss();
            }
            return;
        }

        report = state.report;
        titleText.setText(TvReportFormatter.titleOf(report));
        deviceText.setText(TvReportFormatter.formatDevice(
                activity.getString(R.string.tv_remote_device_prefix), report));

        // errorMessageRes returns 0 when the playback state is not an error, which hides the row.
        int errorRes = TvPlaybackHelper.errorMessageRes(report);
        errorRow.setVisibility(errorRes != 0 ? View.VISIBLE : View.GONE);
        if (errorRes != 0) {
            errorText.setText(errorRes);
            // The retry link appears only for the generic error and only when the report names
            // media, since openDetails needs report.media.
            retryText.setVisibility(errorRes == R.string.tv_remote_error
                    && report.media != null ? View.VISIBLE : View.GONE);
        }

        // A negative duration is shown as 0:00 rather than a negative time.
        int duration = (int) Math.max(0, report.dur);
        // seekMax is floor(dur) minus one, at least 1: a duration of 125.7 gives a bar maximum of
        // 124.
        seekBar.setMax(TvPlaybackHelper.seekMax(report));
        if (!seeking) {
            // The cast truncates to whole seconds, so a position of 42.9 puts the thumb at 42.
            seekBar.setProgress((int) report.pos);
            positionText.setText(TvPlaybackHelper.formatTime(report.pos));
        }
        durationText.setText(TvPlaybackHelper.formatTime(duration));

        playButton.setImageResource(TvReportFormatter.isPaused(report)
                ? R.drawable.ic_play : R.drawable.ic_pause);

        // Previous and next buttons are shown only for series.
        boolean isSeries = TvPlaybackHelper.isSeries(report);
        prevButton.setVisibility(isSeries ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(isSeries ? View.VISIBLE : View.GONE);

        // A muted report dims the mute button instead of swapping its icon.
        muteButton.setAlpha(report.muted ? 0.45f : 1f);
        if (!adjustingVolume) {
            int volumePct = TvPlaybackHelper.volumePercent(report.vol);
            volumeBar.setProgress(volumePct);
            volumeText.setText(TextFormatter.formatNumber(volumePct));
        }

        // Each label reads "<name>: <value>", where the value is the active track's label, the off
        // text or the unavailable text; see trackLabelFor.
        subtitleButton.setText(trackLabelFor(R.string.tv_remote_subtitles, getTracks(true),
                report.tracks == null ? null : report.tracks.textActive));
        audioButton.setText(trackLabelFor(R.string.tv_remote_audio, getTracks(false),
                report.tracks == null ? null : report.tracks.audioActive));
        // The audio button is enabled only with more than one audio track. The subtitle button
        // stays enabled, because showTrackPicker returns early on an empty list.
        audioButton.setEnabled(getTracks(false) != null && getTracks(false).size() > 1);
        audioButton.setAlpha(audioButton.isEnabled() ? 1f : 0.5f);

        fillButton.setSelected(report.fill);
        fillButton.setAlpha(report.fill ? 1f : 0.75f);
    }

    /**
     * Opens a second bottom sheet with one row per track. Subtitles get an extra off row first, so
     * they can be turned off even with a single track.
     */
    private void showTrackPicker(boolean isSubtitle) {
        List<TvTrack> tracks = getTracks(isSubtitle);
        if (tracks == null || tracks.isEmpty()) {
            return;
        }

        BottomSheetDialogBuilder picker = BottomSheetDialogBuilder.create(activity,
                activity.getString(isSubtitle ? R.string.tv_remote_subtitles
                        : R.string.tv_remote_audio));
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);

        if (isSubtitle) {
            list.addView(createTrackRow(picker, activity.getString(R.string.tv_remote_off),
                    () -> disableSubtitles()));
        }
        for (TvTrack track : tracks) {
            // A blank or missing label falls back to the track id, so every row has text.
            String label = track.label != null && !track.label.trim().isEmpty()
                    ? track.label.trim() : track.id;
            list.addView(createTrackRow(picker, label, () -> selectTrack(isSubtitle, track)));
        }

        picker.setCustomView(list);
        picker.show();
    }

    /**
     * Rows are plain TextViews from item_dialog_option, sized full width by wrap height. On click
     * a row dismisses the picker first, then runs its action.
     */
    private View createTrackRow(BottomSheetDialogBuilder picker, String label, Runnable action) {
        TextView row = (TextView) activity.getLayoutInflater()
                .inflate(R.layout.item_dialog_option, null, false);
        row.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setText(label);
        row.setOnClickListener(v -> {
            picker.dismiss();
            action.run();
        });
        return row;
    }

    /**
     * Returns null when there is no report or no tracks object; callers treat null like an empty
     * list.
     */
    private List<TvTrack> getTracks(boolean isSubtitle) {
        if (report == null || report.tracks == null) {
            return null;
        }
        return isSubtitle ? report.tracks.text : report.tracks.audio;
    }

    /**
     * The value starts as the unavailable text for a null or empty list and as the off text
     * otherwise. A track whose id matches and whose label is not blank then replaces it with the
     * trimmed label. For example, tracks [{id "2", label " English "}] with id "2" give "<name>:
     * English". The loop keeps going, so the last match wins.
     */
    private String trackLabelFor(int labelRes, List<TvTrack> tracks, String id) {
        String value = activity.getString((tracks == null || tracks.isEmpty())
                ? R.string.tv_remote_unavailable : R.string.tv_remote_off);
        if (tracks != null && id != null) {
            for (TvTrack track : tracks) {
                if (id.equals(track.id) && track.label != null && !track.label.trim().isEmpty()) {
                    value = track.label.trim();
                }
            }
        }
        return activity.getString(labelRes) + ": " + value;
    }

    private void disableSubtitles() {
        // applyControl maps "off" to a null active text track in the predicted report.
        sendControl("subtitle", "off");
    }

    private void selectTrack(boolean isSubtitle, TvTrack track) {
        sendControl(isSubtitle ? "subtitle" : "audio", track.id);
    }

    private void openDetails() {
        if (report == null || report.media == null) {
            return;
        }
        // The details screen is chosen by report.isSeries: "tvseries" for series, otherwise
        // "movie".
        String mediaType = report.isSeries() ? "tvseries" : "movie";
        // Dismissing before navigating also unsubscribes and marks the controller inactive.
        dialog.dismiss();
        Navigator.openDetails(activity, mediaType, String.valueOf(report.media.mediaId));
    }

    private void sendControl(String action, String value) {
        // The predicted report is pushed first, so the UI reflects the action at once. With no
        // report yet, the command is still sent but nothing local changes. The error path below
        // only shows a toast.
        if (report != null) {
            repository.updateReport(TvPlaybackHelper.applyControl(report, action, value));
        }
        repository.sendRemoteControl(action, value,
                new ApiCallback<TvControlResponse>() {
                    @Override
                    public void onSuccess(TvControlResponse body) {
                    }

                    @Override
                    public void onError(LoadError error) {
                        // No toast is shown for an activity that is already finishing.
                        if (activity.isFinishing()) {
                            return;
                        }
                        String message = error.getMessage();
                        // The server message is shown when present; a null or empty message falls
                        // back to the generic command error text.
                        new ToastHelper(activity).showError(message == null || message.isEmpty()
                                ? activity.getString(R.string.tv_remote_command_error) : message);
                    }
                });
    }

    private void unsubscribeState() {
        repository.getStateLiveData().removeObserver(stateObserver);
        // Pairs with setActive(true) in show.
        repository.setActive(false);
    }
}
