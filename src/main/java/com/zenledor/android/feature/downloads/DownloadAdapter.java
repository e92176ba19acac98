/*
 * Shows download entries as cards in a RecyclerView. Submitted lists are diffed by id and by the
 * fields the card displays, so only changed cards rebind. On each bind, DownloadRowState supplies
 * the buttons, tone, tint and percent. The shared ListState supplies the per-id progress-map
 * value, subtitle availability, the active count and the network flags. The holder keeps the last
 * bound entity and row state, so its click listeners report the entity and action currently shown
 * to DownloadActions. Static helpers turn actions, tints, byte counts, queue positions and
 * remaining seconds into resources and text.
 */
package com.zenledor.android.feature.downloads;

import com.zenledor.android.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.download2.DownloadEntity;
import app.ui.binding.DownloadCardBinding;
import app.util.TextFormatter;

import schedule.WaitFormatter;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class DownloadAdapter extends ListAdapter<DownloadEntity, DownloadAdapter.DownloadViewHolder> {
    /**
     * Rows match by id alone, so a status change rebinds the same row rather than removing and
     * inserting one. Contents are compared field by field over everything the card shows, and the
     * String fields are compared with equals, so they must be non-null. Values in the ListState
     * progress map are not part of this comparison.
     */
    private static final DiffUtil.ItemCallback<DownloadEntity> DIFF_CALLBACK = new DiffUtil.ItemCallback<DownloadEntity>() {
        @Override
        public boolean areItemsTheSame(DownloadEntity oldItem, DownloadEntity newItem) {
            return oldItem.id == newItem.id;
        }

        @Override
        public boolean areContentsTheSame(DownloadEntity oldItem, DownloadEntity newItem) {
            return oldItem.status.equals(newItem.status)
                    && oldItem.downloadedBytes == newItem.downloadedBytes
                    && oldItem.totalBytes == newItem.totalBytes
                    && oldItem.errorCode == newItem.errorCode
                    && oldItem.title.equals(newItem.title)
                    && oldItem.subtitleLine.equals(newItem.subtitleLine)
                    && oldItem.posterUrl.equals(newItem.posterUrl)
                    && oldItem.resolution.equals(newItem.resolution)
                    && oldItem.quality.equals(newItem.quality)
                    && oldItem.subtitlesJson.equals(newItem.subtitlesJson)
                    && oldItem.scheduled == newItem.scheduled
                    && oldItem.rangeless == newItem.rangeless;
        }
    };

    /**
     * Receives every click from every holder; it is never replaced after construction.
     */
    private final DownloadActions actions;
    /**
     * Read at bind time rather than cached, so a change in these values appears only when a row is
     * bound again.
     */
    private final ListState state;

    /**
     * Queried by the holders during bindItem and describeStatus; the progress-map values are used
     * as bytes per second.
     */
    interface ListState {
        Map<Long, Long> getProgressMap();

        Set<Long> getAvailableSubtitleIds();

        int getActiveCount();

        boolean isWifiOnly();

        boolean isMobileAllowed();
    }

    interface DownloadActions {
        void onActionClick(DownloadEntity item, DownloadRowState.ButtonAction action);

        void onRowClick(DownloadEntity item);
    }

    DownloadAdapter(@NonNull DownloadActions actions, @NonNull ListState state) {
        super(DIFF_CALLBACK);
        this.actions = actions;
        this.state = state;
    }

    @NonNull
    @Override
    public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToParent is false because RecyclerView adds the item view itself.
        DownloadCardBinding binding = DownloadCardBinding.inflate(
                LayoutInflater.from(parent.getContext()),
                parent,
                false
        );
        return new DownloadViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull DownloadViewHolder holder, int position) {
        DownloadEntity item = getItem(position);
        holder.bindItem(item);
    }

    final class DownloadViewHolder extends RecyclerView.ViewHolder {
        private final DownloadCardBinding binding;
        /**
         * Set by bindItem before anything else; the click handlers read these two fields, so they
         * act on whatever item the recycled holder shows now.
         */
        private DownloadEntity entity;
        private DownloadRowState rowState;

        DownloadViewHolder(@NonNull DownloadCardBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            // Listeners are attached once per holder, not per bind, because they read the current
            // entity and rowState when fired.
            binding.primaryActionButton.setOnClickListener(this::onPrimaryClick);
            binding.secondaryActionButton.setOnClickListener(this::onSecondaryClick);
            binding.getRoot().setOnClickListener(this::onRowClick);
            binding.getRoot().setOnLongClickListener(this::onRowLongClick);
        }

        /**
         * enabled only picks the background and icon tint; the button stays clickable either way.
         */
        private void bindActionButton(
                @NonNull ImageView button,
                @NonNull DownloadRowState.ButtonAction action,
                boolean enabled
        ) {
            button.setImageResource(DownloadAdapter.actionIcon(action));
            button.setContentDescription(button.getContext().getString(DownloadAdapter.actionLabel(action)));
            button.setBackgroundResource(enabled ? R.drawable.bg_download_button_enabled : R.drawable.bg_download_button_disabled);
            ImageViewCompat.setImageTintList(
                    button,
                    ColorStateList.valueOf(ContextCompat.getColor(button.getContext(), enabled ? R.color.icon_on_dark : R.color.list_text_unchecked))
            );
        }

        private void onPrimaryClick(View view) {
            DownloadAdapter.getCallbacks(DownloadAdapter.this).onActionClick(entity, rowState.primaryAction);
        }

        private void onSecondaryClick(View view) {
            DownloadAdapter.getCallbacks(DownloadAdapter.this).onActionClick(entity, rowState.secondaryAction);
        }

        private void onRowClick(View view) {
            DownloadAdapter.getCallbacks(DownloadAdapter.this).onRowClick(entity);
        }

        /**
         * A long press reports the same row click, and returning true consumes the press so no
         * plain click follows it.
         */
        private boolean onRowLongClick(View view) {
            DownloadAdapter.getCallbacks(DownloadAdapter.this).onRowClick(entity);
            return true;
        }

        /**
         * DownloadDisplayState is built from the item, from whether a live rate is present, from
         * whether the id is in the subtitle set, from the active count and from the mobile flag.
         * Its kind is checked first, and every kind not named below falls back to the entity
         * status.
         */
        private String describeStatus(
                Context context,
                DownloadEntity item,
                DownloadState status,
                long progress
        ) {
            DownloadDisplayState display = DownloadDisplayState.forDownload(
                    item,
                    progress > 0L,
                    DownloadAdapter.getState(DownloadAdapter.this).getAvailableSubtitleIds().contains(item.id),
                    DownloadAdapter.getState(DownloadAdapter.this).getActiveCount(),
                    DownloadAdapter.getState(DownloadAdapter.this).isMobileAllowed()
            );

            switch (display.kind) {
                case FROM_SITE:
                    return context.getString(R.string.download_state_waiting);
                case WAITING_WINDOW:
                    // The queued-at text shows the display position run through WaitFormatter.
                    return context.getString(R.string.download_state_queued_at, WaitFormatter.format(display.position));
                case BACKGROUND:
                    return DownloadAdapter.formatQueueLabel(context, rowState.progress, context.getString(R.string.download_state_queued));
                case RUNNING:
                    // With 10,000,000 total, 4,000,000 done and a rate of 1,000,000 this is 6, so
                    // the label uses the seconds string; a result of -1 (unknown total or no rate)
                    // passes null and the label keeps only its queue part.
                    long remainingSeconds = DownloadRowState.estimateRemainingSeconds(item.downloadedBytes, item.totalBytes, progress);
                    return DownloadAdapter.formatQueueLabel(context, rowState.progress, remainingSeconds < 0L ? null : DownloadAdapter.formatRemaining(context, remainingSeconds));
                default:
                    switch (status) {
                        case RUNNING:
                            return DownloadAdapter.formatQueueLabel(context, rowState.progress, context.getString(R.string.download_state_waiting_network));
                        case QUEUED:
                            return context.getString(R.string.download_state_done);
                        case PAUSED:
                            return context.getString(R.string.download_state_stopped);
                        case FAILED:
                            // The failure text is chosen from errorCode.
                            return DownloadMessages.describe(context, item.errorCode);
                        case DONE:
                        default:
                            // DONE and any other status show the subtitle count parsed from
                            // subtitlesJson. Unparsable JSON counts as zero.
                            int subtitleCount = SubtitleFetcher.parseSubtitles(item.subtitlesJson).size();
                            return subtitleCount > 0
                                    ? context.getString(R.string.download_subtitles_count, TextFormatter.formatNumber(subtitleCount))
                                    : context.getString(R.string.download_subtitles_failed);
                    }
            }
        }

        /**
         * entity and rowState must be assigned before describeStatus runs, because it reads
         * rowState.progress.
         */
        void bindItem(@NonNull DownloadEntity item) {
            entity = item;
            Context context = binding.getRoot().getContext();
            DownloadState state = DownloadController.statusOf(item);
            rowState = DownloadRowState.forItem(
                    item,
                    state,
                    DownloadAdapter.getState(DownloadAdapter.this).isWifiOnly()
            );

            binding.titleView.setText(DownloadRowState.titleLine(item));
            // An empty posterUrl is passed as null rather than as an empty string; loading into
            // the same view also replaces any request left from the item this recycled view showed
            // before.
            Glide.with(binding.posterImage)
                    .load(item.posterUrl.isEmpty() ? null : item.posterUrl)
                    .into(binding.posterImage);

            boolean completed = state == DownloadState.DONE;
            // The larger of total and downloaded is used so a finished file with an unknown total
            // of 0 still shows its real size; the size appears only when completed.
            String size = SizeFormatter.formatBytes(
                    Math.max(item.totalBytes, item.downloadedBytes)
            );
            // Empty parts are skipped, so "1080p", "HD" and "" give "1080p · HD"; the meta view is
            // hidden when all three are empty.
            String meta = DownloadRowState.joinParts(
                    item.resolution,
                    item.quality,
                    completed ? size : ""
            );

            binding.subtitleView.setText(meta);
            binding.subtitleView.setVisibility(meta.isEmpty() ? View.GONE : View.VISIBLE);

            // An id missing from the map counts as 0, meaning no live rate: no speed suffix and no
            // remaining-time estimate.
            Long progressValue = DownloadAdapter.getState(DownloadAdapter.this).getProgressMap().get(item.id);
            long progress = progressValue == null ? 0L : progressValue;

            binding.statusView.setTextColor(
                    ContextCompat.getColor(
                            context,
                            DownloadAdapter.tintColor(rowState.tint)
                    )
            );
            // Failure text may need a second line; every other status uses one.
            binding.statusView.setMaxLines(state == DownloadState.FAILED ? 2 : 1);
            binding.statusView.setText(describeStatus(context, item, state, progress));

            String progressText = DownloadAdapter.formatProgressLine(item, state, progress);
            binding.progressTextView.setText(progressText);
            binding.progressTextView.setVisibility(progressText.isEmpty() ? View.GONE : View.VISIBLE);

            binding.cardView.setStrokeColor(
                    ContextCompat.getColor(
                            context,
                            rowState.tone == DownloadRowState.StatusTone.RUNNING
                                    ? R.color.download_status_ok
                                    : rowState.tone == DownloadRowState.StatusTone.FAILED ? R.color.download_status_failed : R.color.download_status_neutral
                    )
            );

            // Only the primary button can look enabled, and only when isTappable is true; the
            // secondary button is always drawn in the disabled style.
            bindActionButton(binding.primaryActionButton, rowState.primaryAction, rowState.isTappable());
            bindActionButton(binding.secondaryActionButton, rowState.secondaryAction, false);

            binding.loadingBar.setVisibility(rowState.showProgress ? View.VISIBLE : View.GONE);
            if (rowState.showProgress) {
                // The value is clamped at 0 because percentOf returns -1 for an unknown total.
                binding.loadingBar.setProgress(Math.max(0, rowState.progress));
            }
        }
    }

    /**
     * Static accessors that the inner holder uses to reach the adapter's fields.
     */
    static DownloadActions getCallbacks(DownloadAdapter adapter) {
        return adapter.actions;
    }

    static ListState getState(DownloadAdapter adapter) {
        return adapter.state;
    }

    /**
     * Returns "" for DONE and FAILED, which hides the progress line. Otherwise, with a known total
     * it shows "done / total" once bytes exist or while RUNNING, and the bare total before that.
     * With an unknown total it shows only the downloaded size. A RUNNING row with a positive speed
     * gets " · speed" appended. Example: 52,428,800 of 209,715,200 bytes at 1,572,864 bytes per
     * second gives "50 / 200 MB · 1.5 MB/s".
     */
    static String formatProgressLine(
            @NonNull DownloadEntity item,
            @NonNull DownloadState state,
            long liveSpeedBytesPerSecond
    ) {
        String counter = "";

        if (state != DownloadState.DONE && state != DownloadState.FAILED) {
            if (item.totalBytes > 0L) {
                counter = item.downloadedBytes > 0L || state == DownloadState.RUNNING
                        ? SizeFormatter.formatProgress(item.downloadedBytes, item.totalBytes)
                        : SizeFormatter.formatBytes(item.totalBytes);
            } else if (item.downloadedBytes > 0L) {
                counter = SizeFormatter.formatBytes(item.downloadedBytes);
            }

            if (state == DownloadState.RUNNING && liveSpeedBytesPerSecond > 0L) {
                return counter.isEmpty()
                        ? SizeFormatter.formatSpeed(liveSpeedBytesPerSecond)
                        : counter + " \u00B7 " + SizeFormatter.formatSpeed(liveSpeedBytesPerSecond);
            }
        }

        return counter;
    }

    /**
     * RESUME and any unlisted action reuse the play icon.
     */
    @DrawableRes
    private static int actionIconRes(@NonNull DownloadRowState.ButtonAction action) {
        switch (action) {
            case START:
                return R.drawable.ic_start_now;
            case PAUSE:
                return R.drawable.ic_pause_0280;
            case RETRY:
                return R.drawable.ic_retry;
            case PLAY:
                return R.drawable.ic_play_0285;
            case BUY:
                return R.drawable.ic_download_buy;
            case MORE:
                return R.drawable.ic_download_more;
            case CANCEL:
                return R.drawable.ic_unschedule;
            case DELETE:
                return R.drawable.ic_delete_02ae;
            case RESUME:
                return R.drawable.ic_play_0285;
            default:
                return R.drawable.ic_play_0285;
        }
    }

    /**
     * Any unlisted action falls back to the play label.
     */
    @StringRes
    private static int actionLabelRes(@NonNull DownloadRowState.ButtonAction action) {
        switch (action) {
            case START:
                return R.string.download_action_start;
            case PAUSE:
                return R.string.download_action_pause;
            case RESUME:
                return R.string.download_action_resume;
            case RETRY:
                return R.string.download_action_retry;
            case PLAY:
                return R.string.download_action_play;
            case BUY:
                return R.string.download_action_buy;
            case MORE:
                return R.string.download_action_more;
            case CANCEL:
                return R.string.download_action_cancel;
            case DELETE:
                return R.string.download_action_delete;
            default:
                return R.string.download_action_play;
        }
    }

    static int actionIcon(@NonNull DownloadRowState.ButtonAction action) {
        return actionIconRes(action);
    }

    static int actionLabel(@NonNull DownloadRowState.ButtonAction action) {
        return actionLabelRes(action);
    }

    /**
     * Under 60 seconds gives the seconds string. Under an hour gives minutes rounded up, so 61
     * becomes 2. From an hour up gives hours:minutes, truncated, so 3725 becomes "1:02". The clock
     * is built with Locale.US to get ASCII digits before formatDigits localises them.
     */
    private static String formatDuration(Context context, long seconds) {
        if (seconds < 60L) {
            return context.getString(R.string.download_starts_in_seconds, TextFormatter.formatNumber(seconds));
        } else if (seconds < 3600L) {
            long minutes = (seconds + 59L) / 60L;
            return context.getString(R.string.download_starts_in_minutes, TextFormatter.formatNumber(minutes));
        } else {
            long hours = seconds / 3600L;
            long minutes = seconds % 3600L / 60L;
            String clock = String.format(Locale.US, "%d:%02d", hours, minutes);
            return context.getString(R.string.download_starts_at_clock, TextFormatter.formatDigits(clock));
        }
    }

    /**
     * MUTED and any unlisted role share one colour.
     */
    @ColorRes
    private static int tintColorRes(@NonNull DownloadRowState.TintRole tint) {
        switch (tint) {
            case ACCENT:
                return R.color.accent_0019;
            case SUCCESS:
                return R.color.status_success;
            case ERROR:
                return R.color.status_error;
            case MUTED:
                return R.color.rating_logo_text_light;
            default:
                return R.color.rating_logo_text_light;
        }
    }

    @ColorRes
    static int tintColor(@NonNull DownloadRowState.TintRole tint) {
        return tintColorRes(tint);
    }

    /**
     * A negative position yields rest, or the plain queue label when rest is null. Otherwise the
     * position text is shown alone or, when rest is present, combined with it through the
     * with-rest format.
     */
    private static String buildQueueLabel(
            @NonNull Context context,
            int position,
            @Nullable String rest
    ) {
        if (position < 0) {
            return rest == null ? context.getString(R.string.download_queue_plain) : rest;
        }

        String queueText = context.getString(R.string.download_queue_position, TextFormatter.formatNumber(position));
        return rest != null ? context.getString(R.string.download_queue_with_rest, queueText, rest) : queueText;
    }

    static String formatQueueLabel(
            Context context,
            int position,
            @Nullable String rest
    ) {
        return buildQueueLabel(context, position, rest);
    }

    static String formatRemaining(Context context, long seconds) {
        return formatDuration(context, seconds);
    }
}
