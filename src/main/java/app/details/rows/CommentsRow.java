/*
 * Builds the comments section from three parts: a SectionHeaderView titled from the comment count,
 * a LinearLayout filled with one inflated row per comment, and an expand button. The expand,
 * header and rating clicks change no views here. They only report through
 * host.callbacks.setCommentsExpanded with true or false. Spoiler comments start as a colored label
 * and reveal their text locally when clicked.
 */
package app.details.rows;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.details2.DetailsPage;
import app.ui2.Initials;
import app.ui2.TextDrawables;
import app.ui2.TextStyler;
import app.util.TextFormatter;

import androidx.appcompat.content.res.AppCompatResources;

import com.zenledor.android.R;
import com.zenledor.android.feature.home.SectionHeaderView;

/** Comments row: header with the comment count, the comment list and an expand button. */
final class CommentsRow extends LayoutRow {

    CommentsRow(RowContext ctx) {
        super(ctx, R.layout.fragment_detailsnew_comments_section);
    }

    @Override
    public SectionItem.SectionType getSectionType() {
        return SectionItem.SectionType.COMMENTS;
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, SectionItem item) {
        bindComments((CommentsHolder) holder, item);
    }

    @Override
    CommentsHolder newHolder(View itemView) {
        CommentsHolder holder = new CommentsHolder(itemView);

        holder.expandButton.setOnClickListener(this::onExpandClick);

        Context ctx = itemView.getContext();
        // Icons are 18 dp converted to pixels. For example, density 2.625 gives 47.25, which
        // buildIcon rounds to 47. setCompoundDrawablesRelative uses each drawable's own bounds, so
        // buildIcon must set them.
        float density = ctx.getResources().getDisplayMetrics().density;
        float size = 18 * density;
        holder.expandButton.setCompoundDrawablesRelative(
                buildIcon(ctx, R.drawable.ic_review, R.color.foundation_12_accent, size),
                null,
                buildIcon(ctx, R.drawable.ic_in_cinema, R.color.foundation_12_primary, size),
                null);

        return holder;
    }

    public void bindComments(CommentsHolder h, SectionItem item) {
        DetailsPage d = item.details;
        // A missing details page counts as zero comments, which selects the empty-feedback header.
        int commentsCount = d == null ? 0 : d.commentsCount;
        Context ctx = h.itemView.getContext();

        String headerText;
        View.OnClickListener headerClick;

        // With at least one comment, the header shows the formatted count and collapses on click.
        // Otherwise it shows the empty text and gets a null listener.
        if (commentsCount > 0) {
            headerText = ctx.getString(R.string.details_view_comments,
                    TextFormatter.formatCount(commentsCount));
            headerClick = this::onCollapseClick;
        } else {
            headerText = ctx.getString(R.string.details_feedback_empty);
            headerClick = null;
        }

        h.header.setHeader(R.drawable.ic_review, headerText, headerClick);

        // Rows are rebuilt on every bind. Clearing first keeps a rebound or recycled holder from
        // stacking duplicate rows.
        h.commentList.removeAllViews();
        // The list is hidden when there is no page or no comments. The null return that follows
        // keeps the loop from reading d.
        h.commentList.setVisibility(d != null && !d.comments.isEmpty() ? View.VISIBLE : View.GONE);

        if (d == null) return;

        LayoutInflater inflater = LayoutInflater.from(ctx);
        for (DetailsPage.Comment comment : d.comments) {
            View row = inflater.inflate(R.layout.fragment_detailsnew_cm_row,
                    h.commentList, false);

            // The initials drive both the avatar's style and its text.
            Initials initials = Initials.fromName(comment.userName);

            TextView reviewAuthorImage = row.findViewById(R.id.details_comment_avatar);
            TextStyler.applyStyle(reviewAuthorImage, initials);
            reviewAuthorImage.setText(initials.getInitials());

            ((TextView) row.findViewById(R.id.details_comment_author)).setText(comment.userName);
            ((TextView) row.findViewById(R.id.details_c_date)).setText(comment.date);

            TextView reviewTextTitle = row.findViewById(R.id.details_comment_spoiler_btn);
            // Spoiler rows show an accent-colored label until clicked. Each row is freshly
            // inflated, so the non-spoiler branch needs no color or listener reset.
            if (comment.spoiler) {
                reviewTextTitle.setText(R.string.details_spoiler_view);
                reviewTextTitle.setTextColor(ContextCompat.getColor(ctx, R.color.foundation_12_accent));
                reviewTextTitle.setOnClickListener(v -> resetReplyLabel(reviewTextTitle, comment, ctx, v));
            } else {
                reviewTextTitle.setText(comment.text);
            }

            TextView reviewRating = row.findViewById(R.id.details_comment_rate_btn);
            reviewRating.setText(ctx.getString(R.string.details_rating,
                    TextFormatter.formatRating(comment.rating)));
            TextDrawables.setStartDrawable(reviewRating, R.drawable.ic_review, 13, R.color.foundation_10_primary);
            reviewRating.setOnClickListener(this::onRetractClick);

            h.commentList.addView(row);
        }
    }

    // ---- Click handlers ----

    /** Reveals the text hidden behind a spoiler label. */
    private static void resetReplyLabel(TextView btn, DetailsPage.Comment comment,
                                        Context ctx, View v) {
        // The spoiler is revealed once. The text and the normal color are restored, and the
        // listener is removed so later clicks do nothing.
        btn.setText(comment.text);
        btn.setTextColor(ContextCompat.getColor(ctx, R.color.foundation_12_text));
        btn.setOnClickListener(null);
    }

    private void onExpandClick(View v) {
        host.callbacks.setCommentsExpanded(true);
    }

    private void onCollapseClick(View v) {
        host.callbacks.setCommentsExpanded(false);
    }

    private void onRetractClick(View v) {
        host.callbacks.setCommentsExpanded(false);
    }

    // ---- Helpers ----

    private static Drawable buildIcon(Context ctx, int res, int colorRes, float size) {
        // mutate() gives this drawable its own state, so tinting it leaves other users of the same
        // resource unchanged. The drawable is wrapped so DrawableCompat can tint it.
        Drawable drawable = AppCompatResources.getDrawable(ctx, res).mutate();
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, ContextCompat.getColor(ctx, colorRes));
        // The bounds form a square of the rounded pixel size, which setCompoundDrawablesRelative
        // requires.
        drawable.setBounds(0, 0, Math.round(size), Math.round(size));
        return drawable;
    }

    // ---- ViewHolder ----

    static final class CommentsHolder extends RecyclerView.ViewHolder {
        final SectionHeaderView header;
        final LinearLayout commentList;
        final TextView expandButton;

        CommentsHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.details_comments_header);
            commentList = itemView.findViewById(R.id.details_comments_list);
            expandButton = itemView.findViewById(R.id.details_expand_rate_btn);
        }
    }
}
