/*
 * Renders a season's episodes as cards: number and title, a watch-progress badge, minutes
 * remaining, a progress bar made of two weighted views, and a highlighted style for the current
 * episode. Item lists arrive through ListAdapter and DIFF_CALLBACK. Progress and the current
 * episode id are held here and pushed to rows with progressPayload, so those changes rebind only
 * the progress part and skip the title and thumbnail. Card and download-icon taps look up the
 * episode from the holder's current position and forward it to EpisodeClickListener.
 */
package com.zenledor.android.feature.series;

import app.util.TextFormatter;
import app.ui.binding.CardBinding;
import app.watch.EpisodeProgress;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.zenledor.android.R;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class EpisodeAdapter extends ListAdapter<com.zenledor.android.models.links.EpisodeDto, EpisodeAdapter.EpisodeViewHolder> {

    /**
     * Computes pixel sizes once per holder from the display density and splits binding into a
     * title part and a progress part, so payload updates can run the progress part alone.
     */
    final class EpisodeViewHolder extends RecyclerView.ViewHolder {
        // Card elevation in dp while the card is the current episode
        private static final float CARD_ELEVATION_DP = 8f;

        final CardBinding binding;
        private final int strokeWidth;
        private final int selectedStrokeWidth;
        private final float selectedElevation;

        EpisodeViewHolder(CardBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            float density = binding.getRoot().getResources().getDisplayMetrics().density;
            // At density 2.0 the normal stroke is 2 px, the selected stroke round(3.0) = 3 px and
            // the selected elevation 16 px; at 2.625 they are 3 px, 4 px and 21 px.
            strokeWidth = Math.round(density);
            selectedStrokeWidth = Math.round(1.5f * density);
            selectedElevation = CARD_ELEVATION_DP * density;
        }

        void bindTitle(com.zenledor.android.models.links.EpisodeDto episode) {
            Context context = itemView.getContext();
            binding.actionText.setText(context.getString(R.string.episode_card_title, TextFormatter.formatNumber(episode.number)));
            // A null or blank title hides the footer line instead of leaving an empty gap.
            String episodeTitle = episode.title == null ? "" : episode.title.trim();
            binding.footerText.setText(episodeTitle);
            binding.footerText.setVisibility(episodeTitle.isEmpty() ? View.GONE : View.VISIBLE);
            // The content description reuses the numbered title text set just above.
            binding.getRoot().setContentDescription(binding.actionText.getText());
        }

        void bindProgress(com.zenledor.android.models.links.EpisodeDto episode, EpisodeProgress progress, boolean current) {
            Context context = itemView.getContext();
            EpisodeProgressUtils.ProgressStatus status = EpisodeProgressUtils.progressStatus(progress);
            bindProgressStatus(context, status);

            long remainingMinutes = EpisodeProgressUtils.remainingMinutes(progress);
            // Zero remaining minutes, as with no progress or a finished episode, hides the
            // subtitle.
            binding.subtitleView.setText(remainingMinutes > 0
                    ? context.getString(R.string.episode_card_minutes, TextFormatter.formatNumber(remainingMinutes))
                    : "");
            binding.subtitleView.setVisibility(remainingMinutes > 0 ? View.VISIBLE : View.GONE);

            float progressFraction = EpisodeProgressUtils.progressFraction(progress);
            // The bar is two weighted siblings: with fraction 0.3, the top divider gets weight 0.3
            // and the bottom 0.7, so the filled part takes 30% of the bar; a fraction of 0 hides
            // the bar entirely.
            binding.contentLayout.setVisibility(progressFraction > 0f ? View.VISIBLE : View.GONE);
            setWeight(binding.topDivider, progressFraction);
            setWeight(binding.bottomDivider, 1f - progressFraction);
            applySelectionStyle(context, current);
        }

        private void bindProgressStatus(Context context, EpisodeProgressUtils.ProgressStatus status) {
            // With no progress status the badge is hidden, and its text, background and colour are
            // left untouched.
            if (status == EpisodeProgressUtils.ProgressStatus.NONE) {
                binding.titleView.setVisibility(View.GONE);
                return;
            }

            boolean completed = status == EpisodeProgressUtils.ProgressStatus.COMPLETED;
            binding.titleView.setVisibility(View.VISIBLE);
            binding.titleView.setText(completed ? R.string.episode_card_completed : R.string.episode_card_in_progress);
            binding.titleView.setBackgroundResource(
                    completed ? R.drawable.bg_episode_progress_completed : R.drawable.bg_episode_progress_in_progress);
            binding.titleView.setTextColor(ContextCompat.getColor(
                    context,
                    completed ? R.color.netflix_green : R.color.netflix_blue));
        }

        private void applySelectionStyle(Context context, boolean current) {
            binding.getRoot().setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(
                    context,
                    current ? R.color.card_stroke_selected : R.color.card_stroke)));
            binding.getRoot().setStrokeWidth(current ? selectedStrokeWidth : strokeWidth);
            binding.getRoot().setCardBackgroundColor(ContextCompat.getColor(
                    context,
                    current ? R.color.netflix_surface_dark : R.color.netflix_surface));
            // The coloured shadow calls need API 28, so the raised elevation is only used there
            // and only for the current card; every other card, and every card on older versions,
            // gets elevation 0.
            boolean selectionShadow = current && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int shadowColor = ContextCompat.getColor(context, R.color.black_25);
                binding.getRoot().setOutlineSpotShadowColor(shadowColor);
                binding.getRoot().setOutlineAmbientShadowColor(shadowColor);
            }
            binding.getRoot().setCardElevation(selectionShadow ? selectedElevation : 0f);
        }

        private void setWeight(View child, float weight) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            // Skips setLayoutParams when the weight is unchanged, which avoids a layout request on
            // every rebind.
            if (params.weight != weight) {
                params.weight = weight;
                child.setLayoutParams(params);
            }
        }

        com.zenledor.android.models.links.EpisodeDto getEpisode() {
            // A holder whose item was removed or is not yet laid out reports NO_POSITION;
            // returning null lets the click handlers ignore such taps.
            int adapterPosition = getBindingAdapterPosition();
            return adapterPosition == RecyclerView.NO_POSITION
                    ? null
                    : EpisodeAdapter.this.getItem(adapterPosition);
        }
    }

    /**
     * This marker is compared by identity, since Object.equals is identity; the payload bind
     * checks for it with contains.
     */
    private static final Object progressPayload = new Object();

    private final RequestManager glideRequests;
    private final EpisodeClickListener listener;
    private final boolean downloadsEnabled;
    private long currentEpisodeId;
    /**
     * Starts empty, so lookups before the first setProgress return null and rows show no progress.
     */
    private Map<Long, EpisodeProgress> progressById = Collections.emptyMap();

    private static final DiffUtil.ItemCallback<com.zenledor.android.models.links.EpisodeDto> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<com.zenledor.android.models.links.EpisodeDto>() {
                @Override
                public boolean areContentsTheSame(com.zenledor.android.models.links.EpisodeDto oldItem, com.zenledor.android.models.links.EpisodeDto newItem) {
                    // Content equality covers only number, title and image. Progress and the
                    // current state are not part of the item and reach rows through payloads
                    // instead.
                    return oldItem.number == newItem.number
                            && Objects.equals(oldItem.title, newItem.title)
                            && Objects.equals(oldItem.imageUrl, newItem.imageUrl);
                }

                @Override
                public boolean areItemsTheSame(com.zenledor.android.models.links.EpisodeDto oldItem, com.zenledor.android.models.links.EpisodeDto newItem) {
                    // Items are matched by id, so a re-fetched list with the same ids keeps its
                    // rows in place.
                    return oldItem.id == newItem.id;
                }
            };

    public EpisodeAdapter(RequestManager glideRequests, EpisodeClickListener listener, boolean downloadsEnabled) {
        super(DIFF_CALLBACK);
        this.glideRequests = glideRequests;
        this.listener = listener;
        this.downloadsEnabled = downloadsEnabled;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        EpisodeViewHolder holder = new EpisodeViewHolder(CardBinding.inflate(
                LayoutInflater.from(parent.getContext()),
                parent,
                false));
        holder.binding.overlayLayout.setClipToOutline(true);
        // The downloads flag is final, so the icon visibility is set once per holder rather than
        // on each bind.
        holder.binding.iconView.setVisibility(downloadsEnabled ? View.VISIBLE : View.GONE);
        // Listeners are attached once per holder and read the episode at tap time, so a recycled
        // holder reports the item it currently shows.
        holder.binding.getRoot().setOnClickListener(view -> onCardClick(holder, view));
        holder.binding.iconView.setOnClickListener(view -> onDownloadClick(holder, view));
        return holder;
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        com.zenledor.android.models.links.EpisodeDto episode = getItem(position);
        holder.bindTitle(episode);
        holder.bindProgress(episode, progressById.get(episode.id), episode.id == currentEpisodeId);
        glideRequests
                .load(Objects.toString(episode.imageUrl, ""))
                .centerCrop()
                .placeholder(R.color.netflix_border)
                .into(holder.binding.actionIcon);
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position, List<Object> payloads) {
        // Only setProgress and setCurrentEpisodeId send this payload; a bind without it, such as a
        // DiffUtil content change, does the full bind, including the image.
        if (payloads.contains(progressPayload)) {
            com.zenledor.android.models.links.EpisodeDto episode = getItem(position);
            holder.bindProgress(episode, progressById.get(episode.id), episode.id == currentEpisodeId);
        } else {
            onBindViewHolder(holder, position);
        }
    }

    public void setCurrentEpisodeId(long currentEpisodeId) {
        // Only an actual change of id refreshes the rows, because the highlight of every row may
        // depend on it.
        if (this.currentEpisodeId != currentEpisodeId) {
            this.currentEpisodeId = currentEpisodeId;
            notifyItemRangeChanged(0, getItemCount(), progressPayload);
        }
    }

    public void setProgress(Map<Long, EpisodeProgress> progressById) {
        this.progressById = progressById;
        // Refreshes every row without comparing maps, since any episode's progress may have
        // changed.
        notifyItemRangeChanged(0, getItemCount(), progressPayload);
    }

    private void onCardClick(EpisodeViewHolder holder, View view) {
        com.zenledor.android.models.links.EpisodeDto episode = holder.getEpisode();
        if (episode != null) {
            listener.onEpisodeClick(episode);
        }
    }

    private void onDownloadClick(EpisodeViewHolder holder, View view) {
        com.zenledor.android.models.links.EpisodeDto episode = holder.getEpisode();
        if (episode != null) {
            listener.onDownloadClick(episode);
        }
    }

    public interface EpisodeClickListener {
        void onEpisodeClick(com.zenledor.android.models.links.EpisodeDto episode);

        void onDownloadClick(com.zenledor.android.models.links.EpisodeDto episode);
    }
}
