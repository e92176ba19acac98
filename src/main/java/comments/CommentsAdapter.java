/*
 * Shows CommentItem rows in a RecyclerView using two layouts. Comment and reply rows use
 * CommentViewHolder; the replies loading, error, action and limit rows and the page-loading footer
 * use RepliesViewHolder. Rows are diffed by key and sameContent, and each holder remembers the
 * item it last bound. Click listeners, set once when a holder is created, read that item and
 * forward it to a CommentActionListener. The adapter never changes the list itself; clicks only
 * reach the listener.
 */
package comments;

import app.ui2.Initials;
import app.ui2.TextDrawables;
import app.ui2.TextStyler;
import app.util.TextFormatter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;
import com.zenledor.android.models.GetCommentsModel;

final class CommentsAdapter extends ListAdapter<CommentItem, RecyclerView.ViewHolder> {
  /**
   * View types are layout resource ids, so onCreateViewHolder can inflate the viewType value
   * directly.
   */
  private static final int TYPE_REPLY = R.layout.list_item_reply;
  private static final int TYPE_REPLIES = R.layout.list_item_replies;

  static final class CommentViewHolder extends RecyclerView.ViewHolder {
    final View replyContainer;
    final View indentView;
    final TextView avatarView;
    final TextView nameView;
    final ImageView badgeView;
    final TextView dateView;
    final TextView bodyView;
    final ImageView likeIcon;
    final TextView replyButton;

    /**
     * Last bound row, read by the click handlers set in onCreateViewHolder; it is null until the
     * first bind.
     */
    CommentItem item;

    CommentViewHolder(View view) {
      super(view);
      replyContainer = view.findViewById(R.id.reply_container);
      indentView = view.findViewById(R.id.indent);
      avatarView = view.findViewById(R.id.avatar);
      nameView = view.findViewById(R.id.name);
      badgeView = view.findViewById(R.id.badge);
      dateView = view.findViewById(R.id.date);
      bodyView = view.findViewById(R.id.body);
      likeIcon = view.findViewById(R.id.like_icon);
      replyButton = view.findViewById(R.id.reply_button);
    }

    void bind(CommentItem commentItem) {
      item = commentItem;
      GetCommentsModel model = commentItem.model;
      Context context = itemView.getContext();
      boolean reply = commentItem.type == CommentItem.ItemType.REPLY;

      // Comments and replies share this layout and holders are recycled, so every visual
      // difference is set again on each bind.
      replyContainer.setVisibility(reply ? View.VISIBLE : View.GONE);
      // Replies are indented by 12dp converted to pixels, which is 24px at a density of 2.0;
      // comments get 0.
      int indentPx = reply
          ? Math.round(context.getResources().getDisplayMetrics().density * 12f) : 0;
      indentView.setPaddingRelative(indentPx, 0, 0, 0);

      String userName = model != null && model.getUserName() != null ? model.getUserName() : "";
      Initials initials = Initials.fromName(userName);
      TextStyler.applyStyle(avatarView, initials);
      avatarView.setText(initials.getInitials());
      nameView.setText(userName);
      bindBadges(model);
      dateView.setText(model != null && model.getcomment_at() != null
          ? model.getcomment_at() : "");
      bindBody(context, commentItem, model);
      bindLikeIcon(model);

      // The reply-count button appears only on comment rows, and it is selected while that
      // comment's thread is open.
      replyButton.setVisibility(reply ? View.GONE : View.VISIBLE);
      replyButton.setText(context.getString(
          R.string.reply_count_format, TextFormatter.formatCount(commentItem.replyCount)));
      replyButton.setSelected(commentItem.highlighted);
    }

    private void bindBadges(GetCommentsModel model) {
      // Admin wins over creator when both flags are "1". Only the creator badge is tinted, and its
      // early return keeps that tint; every other case clears the tint so a recycled view does not
      // keep it.
      boolean admin = model != null && "1".equals(model.getis_admin());
      boolean creator = model != null && "1".equals(model.getis_subscriber());
      badgeView.setVisibility(admin || creator ? View.VISIBLE : View.GONE);
      if (admin) {
        badgeView.setImageResource(R.drawable.ic_badge_admin);
        badgeView.setContentDescription(itemView.getContext().getString(R.string.badge_admin));
      } else if (creator) {
        badgeView.setImageResource(R.drawable.ic_badge_creator);
        badgeView.setContentDescription(null);
        badgeView.setColorFilter(ContextCompat.getColor(
            itemView.getContext(), R.color.badge_tint));
        return;
      }
      badgeView.clearColorFilter();
    }

    private void bindBody(Context context, CommentItem commentItem, GetCommentsModel model) {
      // A spoiler stays hidden until its row key is revealed. While hidden, the body shows
      // placeholder text in gray and is clickable so a tap can reveal it.
      boolean spoilerHidden = commentItem.isSpoiler() && !commentItem.revealed;
      bodyView.setText(spoilerHidden ? context.getString(R.string.spoiler)
          : model == null ? "" : model.getComments());
      bodyView.setTextColor(ContextCompat.getColor(
          context, spoilerHidden ? R.color.gray_text : R.color.text));
      bodyView.setClickable(spoilerHidden);
    }

    private void bindLikeIcon(GetCommentsModel model) {
      // Only "1" and "0" show an icon; any other value, including null, hides it. Both shown paths
      // set VISIBLE again because the holder may have been hidden before recycling.
      String like = model == null ? null : model.getis_liked();
      if ("1".equals(like)) {
        likeIcon.setImageResource(R.drawable.ic_like_filled);
      } else if ("0".equals(like)) {
        likeIcon.setImageResource(R.drawable.ic_like_outline);
      } else {
        likeIcon.setVisibility(View.GONE);
        return;
      }
      likeIcon.setVisibility(View.VISIBLE);
    }
  }

  static final class RepliesViewHolder extends RecyclerView.ViewHolder {
    final View progressView;
    final View containerView;
    final TextView labelView;

    CommentItem item;

    RepliesViewHolder(View view) {
      super(view);
      progressView = view.findViewById(R.id.replies_progress);
      containerView = view.findViewById(R.id.replies_container);
      labelView = view.findViewById(R.id.replies_label);
    }

    private static String statusText(Context context, CommentItem item) {
      switch (item.type) {
        case REPLIES_LOADING:
          return context.getString(R.string.loading_replies);

        case REPLIES_ERROR:
          return context.getString(R.string.error_replies);

        case REPLY_ACTION:
          GetCommentsModel parent = item.model;
          String name = parent != null && parent.getUserName() != null ? parent.getUserName() : "";
          return context.getString(R.string.read_replies_from, name);

        case REPLY_LIMIT:
          return context.getString(R.string.continue_on_comment);

        default:
          return "";
      }
    }

    void bind(CommentItem commentItem) {
      item = commentItem;
      Context context = itemView.getContext();
      CommentItem.ItemType type = commentItem.type;
      // The progress view goes invisible, keeping its space, only for the page footer. The
      // container shows only for the page footer and for replies loading.
      boolean more = type == CommentItem.ItemType.MORE_LOADING;
      boolean replies = more || type == CommentItem.ItemType.REPLIES_LOADING;

      progressView.setVisibility(more ? View.INVISIBLE : View.VISIBLE);
      containerView.setVisibility(replies ? View.VISIBLE : View.GONE);
      labelView.setText(statusText(context, commentItem));

      // Only REPLY_ACTION and REPLIES_ERROR are blue and clickable, the same two types that
      // dispatchStatus acts on.
      boolean accent = type == CommentItem.ItemType.REPLY_ACTION
          || type == CommentItem.ItemType.REPLIES_ERROR;
      labelView.setTextColor(
          ContextCompat.getColor(context, accent ? R.color.official_blue : R.color.gray_text));
      labelView.setClickable(accent);
    }
  }

  /**
   * Rows are the same item when their keys match, and have the same contents when sameContent
   * holds, which compares models by reference.
   */
  private static final DiffUtil.ItemCallback<CommentItem> DIFF_CALLBACK =
      new DiffUtil.ItemCallback<CommentItem>() {
        @Override
        public boolean areContentsTheSame(CommentItem a, CommentItem b) {
          return a.sameContent(b);
        }

        @Override
        public boolean areItemsTheSame(CommentItem a, CommentItem b) {
          return a.key.equals(b.key);
        }
      };

  /**
   * The adapter passes comment ids for toggle and retry, the row key for a spoiler reveal, and the
   * parent model for the reply action.
   */
  interface CommentActionListener {
    void onReplyActionClick(GetCommentsModel model);

    void onRevealSpoiler(String commentKey);

    void onRetryReplies(String parentKey);

    void onToggleReplies(String parentKey);
  }

  private final CommentActionListener listener;

  CommentsAdapter(CommentActionListener listener) {
    super(DIFF_CALLBACK);
    this.listener = listener;
  }

  @Override
  public int getItemViewType(int position) {
    // COMMENT and REPLY use the comment layout; every other type, including MORE_LOADING, uses the
    // status layout.
    CommentItem.ItemType type = getItem(position).type;
    return type == CommentItem.ItemType.COMMENT || type == CommentItem.ItemType.REPLY
        ? TYPE_REPLY : TYPE_REPLIES;
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
    if (viewType == TYPE_REPLY) {
      CommentViewHolder holder = new CommentViewHolder(view);
      // The icon and listeners are set once per holder here rather than in bind. They read
      // holder.item at click time, so they act on whichever row is currently bound.
      TextDrawables.setStartDrawable(
          holder.replyButton, R.drawable.ic_reply, 13f, R.color.official_blue);
      holder.replyButton.setOnClickListener(v -> onRepliesClick(holder, v));
      holder.bodyView.setOnClickListener(v -> onSpoilerClick(holder, v));
      return holder;
    }
    RepliesViewHolder holder = new RepliesViewHolder(view);
    holder.labelView.setOnClickListener(v -> onStatusClick(holder, v));
    return holder;
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    CommentItem item = getItem(position);
    if (holder instanceof CommentViewHolder) {
      ((CommentViewHolder) holder).bind(item);
    } else {
      ((RepliesViewHolder) holder).bind(item);
    }
  }

  /**
   * Passes parentKey, which for a comment row is its own comment id rather than its "c:" row key.
   */
  private void onRepliesClick(CommentViewHolder holder, View view) {
    if (holder.item != null) {
      listener.onToggleReplies(holder.item.parentKey);
    }
  }

  private void onSpoilerClick(CommentViewHolder holder, View view) {
    // Only a spoiler that is still hidden reports a reveal, so taps on ordinary or already
    // revealed bodies do nothing.
    if (holder.item != null && holder.item.isSpoiler() && !holder.item.revealed) {
      listener.onRevealSpoiler(holder.item.key);
    }
  }

  private void onStatusClick(RepliesViewHolder holder, View view) {
    dispatchStatus(holder.item);
  }

  /**
   * An error row triggers a retry for its parent comment, and an action row passes the parent
   * model; loading and limit rows are ignored.
   */
  private void dispatchStatus(CommentItem item) {
    if (item == null) {
      return;
    }
    if (item.type == CommentItem.ItemType.REPLIES_ERROR) {
      listener.onRetryReplies(item.parentKey);
    } else if (item.type == CommentItem.ItemType.REPLY_ACTION && item.model != null) {
      listener.onReplyActionClick(item.model);
    }
  }
}
