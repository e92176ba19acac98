/*
 * Holds the loaded top-level comments and the per-comment reply thread state, and flattens both
 * into adapter rows. addComments appends pages and drops duplicate ids. toggleReplies opens or
 * closes a thread, and markRepliesLoading, setReplies and markRepliesError move an open thread
 * through its load states. buildItems turns it all into a fresh CommentItem list. setReplies and
 * markRepliesError change only threads that are currently open, so a response that arrives after
 * its thread was closed is dropped.
 */
package comments;

import com.zenledor.android.models.GetCommentsModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CommentList {
  enum LoadState {LOADING, READY, ERROR}

  private final List items = new ArrayList<>();
  /**
   * Comment ids already added. A comment with a null id maps to the empty key, so only the first
   * such comment is kept.
   */
  private final Set seenKeys = new HashSet<>();
  /**
   * Open reply threads keyed by comment id; an entry means the thread is open, and buildItems then
   * highlights its comment row.
   */
  private final Map repliesStates = new HashMap<>();
  /**
   * Row keys whose spoiler was revealed, checked against the "c:" and "r:" keys that buildItems
   * creates.
   */
  private final Set revealedKeys = new HashSet<>();
  private final int replyLimit;

  public CommentList(int replyLimit) {
    this.replyLimit = replyLimit;
  }

  public void addComments(List comments) {
    for (GetCommentsModel comment : (List<GetCommentsModel>) comments) {
      if (comment != null && seenKeys.add(commentKey(comment))) {
        items.add(comment);
      }
    }
  }

  public void clear() {
    items.clear();
    seenKeys.clear();
    repliesStates.clear();
  }

  public boolean isEmpty() {
    return items.isEmpty();
  }

  /**
   * Creates the thread state if it is missing, or resets an existing one to LOADING while keeping
   * its earlier replies until setReplies replaces them.
   */
  public void markRepliesLoading(String parentKey) {
    RepliesState state = (RepliesState) repliesStates.get(parentKey);

    if (state == null) {
      state = new RepliesState();
      repliesStates.put(parentKey, state);
    }

    state.state = LoadState.LOADING;
  }

  public void markRepliesError(String parentKey) {
    RepliesState state = (RepliesState) repliesStates.get(parentKey);

    if (state != null) {
      state.state = LoadState.ERROR;
    }
  }

  public void setReplies(String parentKey, List replies) {
    RepliesState state = (RepliesState) repliesStates.get(parentKey);

    if (state != null) {
      state.state = LoadState.READY;
      state.replies = new ArrayList<>(replies);
    }
  }

  public void markRevealed(String key) {
    revealedKeys.add(key);
  }

  public List buildItems(boolean loadingMore) {
    List result = new ArrayList<>();

    for (GetCommentsModel comment : (List<GetCommentsModel>) items) {
      String commentKey = commentKey(comment);
      RepliesState repliesState = (RepliesState) repliesStates.get(commentKey);
      // Uses the larger of the loaded reply count and the parsed reply id. For example, reply id
      // "3" with 5 loaded replies gives 5, and before the replies are READY it is just 3.
      int replyCount = repliesState != null && repliesState.state == LoadState.READY
          ? Math.max(repliesState.replies.size(), parseReplyId(comment)) : parseReplyId(comment);
      String key = "c:" + commentKey;
      result.add(new CommentItem(
          CommentItem.ItemType.COMMENT,
          key,
          comment,
          commentKey,
          replyCount,
          repliesState != null,
          revealedKeys.contains(key)));

      if (repliesState != null) {
        appendReplies(result, comment, commentKey, repliesState);
      }
    }

    if (loadingMore) {
      result.add(
          new CommentItem(
              CommentItem.ItemType.MORE_LOADING, "more", null, "", 0, false, false));
    }

    return result;
  }

  private void appendReplies(
      List result, GetCommentsModel comment, String parentKey, RepliesState state) {
    if (state.state == LoadState.LOADING) {
      result.add(buildStatusItem(CommentItem.ItemType.REPLIES_LOADING, comment, parentKey));
      return;
    }

    if (state.state == LoadState.ERROR) {
      result.add(buildStatusItem(CommentItem.ItemType.REPLIES_ERROR, comment, parentKey));
      return;
    }

    for (Iterator it = state.replies.iterator(); it.hasNext(); ) {
      GetCommentsModel reply = (GetCommentsModel) it.next();
      String key = "r:" + parentKey + ":" + commentKey(reply);
      result.add(
          new CommentItem(
              CommentItem.ItemType.REPLY, key, reply, parentKey, 0, false, revealedKeys.contains(key)));
    }

    // Once the loaded replies reach replyLimit, the footer row becomes REPLY_LIMIT instead of
    // REPLY_ACTION; with a limit of 10, ten or more replies give REPLY_LIMIT.
    CommentItem.ItemType actionType = state.replies.size() >= replyLimit
        ? CommentItem.ItemType.REPLY_LIMIT : CommentItem.ItemType.REPLY_ACTION;
    result.add(buildStatusItem(actionType, comment, parentKey));
  }

  static String commentKey(GetCommentsModel model) {
    return model.getCommentsId() == null ? "" : model.getCommentsId();
  }

  /**
   * Trims and parses the reply id as a count. Null counts as 0, and values that cannot be parsed
   * or are negative also give 0; for example " 7 " gives 7 and "-2" gives 0.
   */
  public static int parseReplyId(GetCommentsModel model) {
    try {
      return Math.max(0,
          Integer.parseInt(model.getReplyId() == null ? "0" : model.getReplyId().trim()));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static CommentItem buildStatusItem(
      CommentItem.ItemType type, GetCommentsModel model, String parentKey) {
    return new CommentItem(
        type, type.name() + ':' + parentKey, model, parentKey, 0, true, false);
  }

  /**
   * Returns true when it opened the thread with a new LOADING state, and false when it closed the
   * thread and discarded any loaded replies.
   */
  public boolean toggleReplies(String commentKey) {
    if (repliesStates.remove(commentKey) != null) {
      return false;
    } else {
      repliesStates.put(commentKey, new RepliesState());
      return true;
    }
  }

  private static final class RepliesState {
    LoadState state = LoadState.LOADING;
    List replies = Collections.emptyList();
  }
}
