/*
 * Shows a film's comments in a focus overlay backed by a paged RecyclerView. show builds the
 * sheet, wraps its root view in a FocusOverlay whose dismissal destroys the CommentsController,
 * then asks the controller for the first page. The controller reports back through onStateChanged,
 * which toggles the loading, message and list views and submits the filtered items to the
 * ListAdapter. Focusing or binding one of the last three rows requests another page. Row clicks go
 * through onItemClicked to the controller, which retries replies, reveals a spoiler or toggles
 * replies.
 */
package app.details;

import app.ui.common.FocusOverlay;
import app.util.TextFormatter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import comments.CommentItem;
import comments.CommentsController;
import comments.CommentsState;

import com.zenledor.android.R;
import com.zenledor.android.models.GetCommentsModel;
import com.zenledor.android.utils.ToastHelper;

import container.AppContainer;

public final class CommentsSheet implements CommentsController.CommentsListener {

    /**
     * Rows count as the same item when their keys match and as unchanged when sameContent holds,
     * so ListAdapter rebinds only the rows whose content changed.
     */
    private static final DiffUtil.ItemCallback<CommentItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<CommentItem>() {

        @Override
        public boolean areContentsTheSame(CommentItem oldItem, CommentItem newItem) {
            return oldItem.sameContent(newItem);
        }

        @Override
        public boolean areItemsTheSame(CommentItem oldItem, CommentItem newItem) {
            return oldItem.key.equals(newItem.key);
        }
    };

    private final class CommentsAdapter extends ListAdapter {

        CommentsAdapter() {
            super(DIFF_CALLBACK);
        }

        /**
         * getBindingAdapterPosition returns -1 (RecyclerView.NO_POSITION) while a row is being
         * removed or its position is pending, so clicks in that window are ignored.
         */
        private void onItemClick(RecyclerView.ViewHolder holder, View view) {
            int position = holder.getBindingAdapterPosition();
            if (position != -1) {
                onItemClicked((CommentItem) getItem(position));
            }
        }

        private void onItemFocus(RecyclerView.ViewHolder holder, View view, boolean hasFocus) {
            // Focusing any of the last three rows asks for more; with 20 rows, that is positions
            // 17 to 19. This covers D-pad navigation onto rows that are already bound.
            if (hasFocus && holder.getBindingAdapterPosition() >= getItemCount() - 3) {
                loader.loadMore();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the layout resource itself, so onCreateViewHolder can inflate it
            // directly. Comments and replies use the comment layout, and every other type uses the
            // status layout.
            CommentItem.ItemType type = ((CommentItem) getItem(position)).type;
            return (type == CommentItem.ItemType.COMMENT || type == CommentItem.ItemType.REPLY)
                    ? R.layout.zenledor_item_comment_material
                    : R.layout.zenledor_item_comment_status;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CommentItem item = (CommentItem) getItem(position);
            int viewType = getItemViewType(position);
            View itemView = holder.itemView;
            if (viewType == R.layout.zenledor_item_comment_material) {
                bindCommentView(itemView, item);
            } else {
                bindLoadingState(itemView, item);
            }
            // Request the next page once the list is close to its end.
            if (position >= getItemCount() - 3) {
                // Posted rather than called directly, so that any list update the load triggers
                // happens after this bind pass and not during RecyclerView layout.
                recycler.post(loader::loadMore);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            // A bare anonymous ViewHolder is enough because binding looks views up by id each
            // time. Listeners are set once here and read the position from the holder when the
            // event fires.
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(itemView) {
            };
            itemView.setOnClickListener(view -> onItemClick(holder, view));
            itemView.setOnFocusChangeListener((view, hasFocus) -> onItemFocus(holder, view, hasFocus));
            return holder;
        }
    }

    private final FragmentActivity activity;
    private final CommentsAdapter adapter = new CommentsAdapter();
    private final CommentsController loader;
    private final View root;
    private final View loadingView;
    private final View contentView;
    private final TextView titleView;
    private final View retryView;
    private final RecyclerView recycler;
    private FocusOverlay actions;

    private CommentsSheet(FragmentActivity activity, String filmId) {
        this.activity = activity;
        // The controller calls back into this sheet through the CommentsListener methods; its
        // destroy is wired to overlay dismissal in show.
        this.loader = CommentsController.create(
                AppContainer.getInstance().getCommentsRepository(),
                filmId,
                100,
                this
        );
        // Inflated without a parent because show hands this root to FocusOverlay.
        this.root = LayoutInflater.from(activity).inflate(R.layout.zenledor_dialog_comments_material, null, false);
        this.recycler = root.findViewById(R.id.comments_list);
        this.loadingView = root.findViewById(R.id.comments_loading);
        this.contentView = root.findViewById(R.id.comments_content);
        this.titleView = root.findViewById(R.id.comments_state_title);
        this.retryView = root.findViewById(R.id.comments_retry);
        retryView.setOnClickListener(this::onRetryClick);
        root.findViewById(R.id.comments_count).setOnClickListener(this::onFooterClick);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // With the animator removed, submitted list changes appear without animations.
        recycler.setItemAnimator(null);
        recycler.setAdapter(adapter);
    }

    private void onRetryClick(View view) {
        loader.loadMore();
    }

    private void onFooterClick(View view) {
        if (actions != null) {
            actions.dismiss();
        }
    }

    /**
     * Only calls refocus on the overlay, if one exists. retryLoad posts it after a submitted list
     * has been applied, so the overlay's focus is set again once the rows change.
     */
    private void loadMore() {
        if (actions != null) {
            actions.refocus();
        }
    }

    private void retryLoad() {
        recycler.post(this::loadMore);
    }

    /**
     * Error rows reload the parent's replies, unrevealed spoilers are revealed, and top-level
     * comments with replies toggle them. The checks run in that order, so a spoiler comment with
     * replies is revealed by the first click and only a later click toggles its replies.
     */
    private void onItemClicked(CommentItem item) {
        if (item.type == CommentItem.ItemType.REPLIES_ERROR) {
            loader.loadReplies(item.parentKey);
        } else if (item.isSpoiler() && !item.revealed) {
            loader.revealSpoiler(item.key);
        } else if (item.type == CommentItem.ItemType.COMMENT && item.replyCount > 0) {
            loader.toggleReplies(item.parentKey);
        }
    }

    /**
     * Shows the load-failed toast, skipped once the activity is finishing.
     */
    @Override
    public void onPageLoaded() {
        if (!activity.isFinishing()) {
            new ToastHelper(activity).showError(activity.getString(R.string.comments_load_failed));
        }
    }

    /**
     * Binds one comment or reply row. Views are recycled, so every field is set on each bind,
     * including fields that end up hidden.
     */
    private static void bindCommentView(View root, CommentItem item) {
        Context context = root.getContext();
        GetCommentsModel comment = item.model;
        boolean isReply = item.type == CommentItem.ItemType.REPLY;
        root.findViewById(R.id.comment_reply_marker).setVisibility(isReply ? View.VISIBLE : View.GONE);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
        // Replies are indented by the m3_space_16 dimension. Layout params are replaced only when
        // the margin differs, which avoids a layout request on every rebind.
        int marginStart = isReply ? context.getResources().getDimensionPixelSize(R.dimen.m3_space_16) : 0;
        if (layoutParams.getMarginStart() != marginStart) {
            layoutParams.setMarginStart(marginStart);
            root.setLayoutParams(layoutParams);
        }
        TextView usernameView = root.findViewById(R.id.comment_username);
        // A null model or a missing field binds an empty string, so text from a recycled row does
        // not remain.
        usernameView.setText(comment != null && comment.getUserName() != null ? comment.getUserName() : "");
        TextView dateView = root.findViewById(R.id.comment_date);
        dateView.setText(comment != null && comment.getcomment_at() != null ? comment.getcomment_at() : "");
        // Unrevealed spoilers show placeholder text in the spoiler color instead of the comment
        // body.
        boolean isSpoiler = item.isSpoiler() && !item.revealed;
        TextView textView = root.findViewById(R.id.comment_text);
        String text = "";
        if (isSpoiler) {
            text = context.getString(R.string.comments_spoiler);
        } else if (comment != null) {
            text = comment.getComments();
        }
        textView.setText(text);
        textView.setTextColor(ContextCompat.getColor(context, isSpoiler ? R.color.spoiler : R.color.comment_text));
        TextView repliesIndicator = root.findViewById(R.id.comment_repplye);
        // Reply counts appear only on top-level comments with at least one reply; the text is set
        // even when the indicator is hidden.
        boolean showReplies = !isReply && item.replyCount > 0;
        repliesIndicator.setVisibility(showReplies ? View.VISIBLE : View.GONE);
        repliesIndicator.setText(context.getString(R.string.comments_reply_count, TextFormatter.formatNumber(item.replyCount)));
    }

    private static void bindLoadingState(View root, CommentItem item) {
        boolean isError = item.type == CommentItem.ItemType.REPLIES_ERROR;
        // Only error rows take focus, which lets a D-pad user click them to retry loading replies.
        // Loading rows show the spinner and are skipped by focus.
        root.setFocusable(isError);
        root.findViewById(R.id.comment_loading_indicator).setVisibility(isError ? View.GONE : View.VISIBLE);
        String text = isError
                ? root.getContext().getString(R.string.comments_replies_error)
                : item.type == CommentItem.ItemType.REPLIES_LOADING
                ? root.getContext().getString(R.string.comments_replies_loading)
                : "";
        ((TextView) root.findViewById(R.id.comment_status_text)).setText(text);
    }

    @Override
    public void onStateChanged(CommentsState state) {
        // contentView holds the state message and shows for both the error and the empty state.
        // The title uses the failure text on error and the empty text otherwise, and the retry
        // button appears only on error.
        loadingView.setVisibility(state.loading ? View.VISIBLE : View.GONE);
        contentView.setVisibility(state.error || state.empty ? View.VISIBLE : View.GONE);
        retryView.setVisibility(state.error ? View.VISIBLE : View.GONE);
        titleView.setText(state.error ? R.string.comments_load_failed : R.string.comments_empty_online);
        recycler.setVisibility(state.hasComments ? View.VISIBLE : View.GONE);
        // Reply-action and reply-limit rows are dropped before submission; retryLoad runs as the
        // commit callback once the diff has been applied.
        adapter.submitList(CommentFilter.withoutReplyActions(state.items), this::retryLoad);
    }

    public static void show(FragmentActivity activity, String filmId, String filmName, int commentsCount) {
        CommentsSheet sheet = new CommentsSheet(activity, filmId);
        // For example, 12 comments for a film named Dune give the count title followed by " ·
        // Dune"; with zero comments, the generic comments label is used instead.
        String title = commentsCount > 0
                ? activity.getString(R.string.comments_title_count, TextFormatter.formatNumber(commentsCount))
                : activity.getString(R.string.details_action_comments);
        if (filmName != null && !filmName.isEmpty()) {
            title = title + " · " + filmName;
        }
        // actions is assigned before the first load, so callbacks that dismiss or refocus the
        // overlay can find it. Dismissing the overlay destroys the controller.
        sheet.actions = FocusOverlay.createWithMessage(activity, R.drawable.ic_comments, title, sheet.root)
                .setOnDismissListener(sheet.loader::destroy);
        sheet.loader.loadMore();
    }
}
