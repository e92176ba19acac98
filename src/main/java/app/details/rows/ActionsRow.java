/*
 * Binds the details-page row that holds the play area, the status lines and the share and
 * watchlist buttons, using a SectionItem's data and its play-state extras. newHolder looks up the
 * views once through ActionsHolder and wires each click to the shared DetailsCallbacks on the
 * RowContext host. Because of that, bindActions only sets text, visibility and icons. Status text
 * comes from host.metadataStore. A preview country code, checked through AccessChecker, replaces
 * the status with an unlock-subscription title and blanks the resume and series lines.
 */
package app.details.rows;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import access.AccessChecker;

import app.details2.ItemDetails;
import app.details2.PlayState;
import app.ui2.TextDrawables;

import com.zenledor.android.R;

/** Row with the play status and the action buttons. */
final class ActionsRow extends LayoutRow {

    ActionsRow(RowContext ctx) {
        super(ctx, R.layout.fragment_detailsnew_actions_row);
    }

    @Override
    public SectionItem.SectionType getSectionType() {
        return SectionItem.SectionType.ACTIONS;
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, SectionItem item) {
        bindActions((ActionsHolder) holder, item);
    }

    @Override
    ActionsHolder newHolder(View itemView) {
        ActionsHolder holder = new ActionsHolder(itemView);
        // Listeners are attached once per holder, not on each bind. They call the host callbacks
        // with no item argument, so the host side has to know which item is being shown.
        holder.playContainer.setOnClickListener(this::onPlayClick);
        holder.shareButton.setOnClickListener(this::onShareClick);
        holder.watchlistButton.setOnClickListener(this::onWatchlistClick);
        // The series icon is the same for every item, so it is set here once rather than on each
        // bind.
        TextDrawables.setStartDrawable(holder.tertiaryLabel, R.drawable.ic_series, 13, R.color.foundation_12_accent);
        return holder;
    }

    public void bindActions(ActionsHolder h, SectionItem item) {
        ItemDetails d = item.data;
        PlayState playState = item.extras.playState;

        boolean isPreview = AccessChecker.isPreview(d.countryCode);
        boolean isUnavailable = playState.kind == PlayState.PlayStateKind.UNAVAILABLE;
        // The play area is hidden only when the item is unavailable and not a preview. A preview
        // item that is UNAVAILABLE stays visible so that the unlock title can show.
        h.playContainer.setVisibility(isUnavailable && !isPreview ? View.GONE : View.VISIBLE);

        h.primaryLabel.setText(isPreview
                ? h.itemView.getContext().getString(R.string.details_unlock_subscription_title)
                : host.metadataStore.getStatusText(playState));

        // An empty string also hides its label below, so preview items always collapse the resume
        // line and the series line.
        String resumePart = isPreview ? "" : host.metadataStore.getResumeText(playState);
        h.secondaryLabel.setText(resumePart);
        h.secondaryLabel.setVisibility(resumePart.isEmpty() ? View.GONE : View.VISIBLE);

        String seriesPart = isPreview ? "" : host.metadataStore.getSeriesProgressText(playState);
        h.tertiaryLabel.setText(seriesPart);
        h.tertiaryLabel.setVisibility(seriesPart.isEmpty() ? View.GONE : View.VISIBLE);

        // The share button shows only for available, non-preview items that are series or
        // have downloads enabled.
        boolean showShareButton = !isPreview && !isUnavailable && (d.isTvSeries() || d.downloadEnabled);
        h.shareButton.setVisibility(showShareButton ? View.VISIBLE : View.GONE);

        // The icon and the content description both follow isFavorite, so the accessibility label
        // always matches the pictured action.
        h.actionIcon.setImageResource(item.extras.isFavorite ? R.drawable.ic_delete : R.drawable.ic_add);
        h.watchlistButton.setContentDescription(h.itemView.getContext().getString(
                item.extras.isFavorite ? R.string.details_remove_watchlist : R.string.details_add_watchlist));
    }

    private void onPlayClick(View v) {
        host.callbacks.onPlayClick();
    }

    private void onShareClick(View v) {
        host.callbacks.onShareClick();
    }

    private void onWatchlistClick(View v) {
        host.callbacks.onWatchlistClick();
    }

    // ---- ViewHolder ----

    static final class ActionsHolder extends RecyclerView.ViewHolder {
        final View playContainer;
        final TextView primaryLabel;
        final TextView secondaryLabel;
        final TextView tertiaryLabel;
        final View shareButton;
        final View watchlistButton;
        final ImageView actionIcon;

        ActionsHolder(View itemView) {
            super(itemView);
            playContainer = itemView.findViewById(R.id.details_actions_container);
            primaryLabel = itemView.findViewById(R.id.details_summary_title);
            secondaryLabel = itemView.findViewById(R.id.details_summary_subtitle);
            tertiaryLabel = itemView.findViewById(R.id.details_summary_series);
            shareButton = itemView.findViewById(R.id.mangoDetailActionWatchListBtn);
            watchlistButton = itemView.findViewById(R.id.detailsvc_share);
            actionIcon = itemView.findViewById(R.id.details_watchlist_icon);
        }
    }
}
