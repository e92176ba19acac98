/*
 * Immutable row for the comments list; each instance is one rendered row: a comment, a reply, or a
 * status row tied to a parent comment. Rows are matched by key and compared by sameContent.
 */
package comments;

import com.zenledor.android.models.GetCommentsModel;

import java.util.Objects;

/**
 * One row directly rendered by the comments adapter. Reply thread rows are flattened into this
 * list.
 */
public final class CommentItem {
  public enum ItemType {
    COMMENT,
    REPLY,
    REPLIES_LOADING,
    REPLIES_ERROR,
    REPLY_ACTION,
    REPLY_LIMIT,
    MORE_LOADING
  }

  public final ItemType type;
  /**
   * Stable row identity built by CommentList, such as "c:<id>", "r:<parent>:<id>" or
   * "<TYPE>:<parent>"; the adapter's diff treats rows with equal keys as the same row.
   */
  public final String key;
  public final GetCommentsModel model;
  public final String parentKey;
  public final int replyCount;
  public final boolean highlighted;
  public final boolean revealed;

  CommentItem(
      ItemType type,
      String key,
      GetCommentsModel model,
      String parentKey,
      int replyCount,
      boolean highlighted,
      boolean revealed) {
    this.type = type;
    this.key = key;
    this.model = model;
    this.parentKey = parentKey;
    this.replyCount = replyCount;
    this.highlighted = highlighted;
    this.revealed = revealed;
  }

  public boolean isSpoiler() {
    return model != null && "1".equals(model.getspoil());
  }

  /**
   * Compares model by reference, so a new model object for the same comment counts as changed even
   * when its fields match.
   */
  public boolean sameContent(CommentItem other) {
    return type == other.type
        && key.equals(other.key)
        && model == other.model
        && replyCount == other.replyCount
        && highlighted == other.highlighted
        && revealed == other.revealed;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof CommentItem && sameContent((CommentItem) obj);
  }

  /**
   * Leaves out model, which stays consistent with equals because equal items always share the same
   * model reference.
   */
  @Override
  public int hashCode() {
    return Objects.hash(type, key, replyCount, highlighted, revealed);
  }
}
