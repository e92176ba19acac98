/*
 * Binds the thumbs-up/thumbs-down feedback row of a details item. bindFeedback reads
 * item.data.votes, derives liked and disliked from myVote, selects the matching buttons and icons,
 * and fills the label from BadgeFactory.ratingPercent. Thumb up and thumb down call
 * host.callbacks.setFavorite with true and false. Every visual state is set on each bind, so a
 * recycled holder never shows the previous item's state.
 */
package app.details.rows;

import com.zenledor.android.R;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.details2.BadgeFactory;
import app.details2.ItemDetails;

import app.util.TextFormatter;

/**
 * Thumb up/down row. Selection state and icons come from votes.myVote, and clicks report
 * back through host.callbacks.
 */
final class FeedbackRow extends LayoutRow {
    FeedbackRow(RowContext rows) {
        super(rows, R.layout.feedback_row);
    }

    private void onReportClicked(View view) {
        this.host.callbacks.onReportClick();
    }

    private void onThumbDownClicked(View view) {
        this.host.callbacks.setFavorite(false);
    }

    private void onThumbUpClicked(View view) {
        this.host.callbacks.setFavorite(true);
    }

    @Override
    public SectionItem.SectionType getSectionType() {
        return SectionItem.SectionType.FEEDBACK;
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, SectionItem item) {
        this.bindFeedback((FeedbackHolder) holder, item);
    }

    /**
     * myVote 1 means liked and 0 means disliked. Null or any other value leaves both false, so
     * neither thumb is selected, and the two can never both be true.
     */
    public void bindFeedback(FeedbackHolder holder, SectionItem item) {
        ItemDetails.SeasonCounts counts = item.data.votes;
        Integer feedback = counts.myVote;
        boolean disliked = true;
        boolean liked;
        if (feedback != null && feedback.intValue() == 1) {
            liked = true;
        } else {
            liked = false;
        }

        // Reads myVote again for the disliked test. disliked starts true and is cleared unless
        // myVote is exactly 0.
        feedback = counts.myVote;
        if (feedback == null || feedback.intValue() != 0) {
            disliked = false;
        }

        holder.thumbUp.setSelected(liked);
        holder.thumbDown.setSelected(disliked);
        // Each thumb gets one drawable when selected and another otherwise. Both icons are set on
        // every bind, so neither keeps a stale drawable.
        ImageView icon = holder.thumbUpIcon;
        int iconRes;
        if (liked) {
            iconRes = R.drawable.ic_feedback_3;
        } else {
            iconRes = R.drawable.ic_feedback_4;
        }

        icon.setImageResource(iconRes);
        icon = holder.thumbDownIcon;
        if (disliked) {
            iconRes = R.drawable.ic_feedback_1;
        } else {
            iconRes = R.drawable.ic_feedback_2;
        }

        icon.setImageResource(iconRes);
        int percent = BadgeFactory.ratingPercent(counts);
        TextView label = holder.label;
        Context context = holder.itemView.getContext();
        String text;
        // A negative percent shows the feedback_none text. Otherwise the percent, passed through
        // TextFormatter.format, fills the single placeholder of feedback_score; for example, 87
        // goes in as TextFormatter.format(87).
        if (percent < 0) {
            text = context.getString(R.string.feedback_none);
        } else {
            Object[] args = new Object[1];
            args[0] = TextFormatter.format(percent);
            text = context.getString(R.string.feedback_score, args);
        }

        label.setText(text);
    }

    /**
     * Listeners are set once when the holder is created, not in bind, so recycling does not stack
     * them. notInterested opens the report sheet.
     */
    @Override
    FeedbackHolder newHolder(View view) {
        FeedbackHolder holder = new FeedbackHolder(view);
        holder.thumbUp.setOnClickListener(clicked -> this.onThumbUpClicked(clicked));
        holder.thumbDown.setOnClickListener(clicked -> this.onThumbDownClicked(clicked));
        holder.notInterested.setOnClickListener(clicked -> this.onReportClicked(clicked));
        return holder;
    }

    /**
     * Caches the row's child views once per holder. Each field is looked up by id in the inflated
     * feedback_row layout.
     */
    static final class FeedbackHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final View notInterested;
        final View thumbDown;
        final ImageView thumbDownIcon;
        final View thumbUp;
        final ImageView thumbUpIcon;

        FeedbackHolder(View view) {
            super(view);
            this.thumbUp = view.findViewById(R.id.thumb_up);
            this.thumbDown = view.findViewById(R.id.thumb_down);
            this.thumbUpIcon = view.findViewById(R.id.thumb_up_icon);
            this.thumbDownIcon = view.findViewById(R.id.thumb_down_icon);
            this.label = view.findViewById(R.id.label_018c);
            this.notInterested = view.findViewById(R.id.not_interested);
        }
    }
}
