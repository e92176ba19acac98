/*
 * Drives comment loading for one post. loadMore fetches pages of top-level comments through a
 * Paginator, and toggleReplies and loadReplies fetch reply threads. Each change is stored in a
 * CommentList and published as a freshly built CommentsState. Network calls are tracked so destroy
 * can cancel them. Every callback checks the destroyed flag, and page callbacks also check the
 * paginator epoch, so late responses after destroy, or page responses after a refresh, are
 * dropped.
 */
package comments;

import app.api.CommentsRepository;

import app.network.ApiCallback;
import app.network.LoadError;

import retrofit2.Call;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CommentsController {

  public interface CommentsSource {
    Call fetchComments(String parentKey, ApiCallback callback);

    Call fetchReplyPage(String parentKey, int page, ApiCallback callback);
  }

  public interface CommentsListener {
    void onPageLoaded();

    void onStateChanged(CommentsState state);
  }

  private final CommentsSource source;
  private final String postId;
  private final CommentsListener listener;
  private final List pendingCalls = new ArrayList<>();
  private final Paginator paginator;
  private final CommentList commentList;
  private boolean destroyed;

  public CommentsController(
      CommentsSource source,
      String postId,
      int pageSize,
      int replyLimit,
      CommentsListener listener) {
    this.source = source;
    this.postId = postId;
    this.listener = listener;
    this.paginator = new Paginator(pageSize);
    this.commentList = new CommentList(replyLimit);
  }

  /**
   * Uses a page size of 20. Page loads for the post go to repository.fetchComments, and reply
   * loads for a comment go to repository.fetchReplies.
   */
  public static CommentsController create(
      final CommentsRepository repository,
      String postId,
      int replyLimit,
      CommentsListener listener) {
    return new CommentsController(new CommentsSource() {
      @Override
      public Call fetchComments(String parentKey, ApiCallback callback) {
        return repository.fetchReplies(parentKey, callback);
      }

      @Override
      public Call fetchReplyPage(String postIdValue, int page, ApiCallback callback) {
        return repository.fetchComments(postIdValue, page, callback);
      }
    }, postId, 20, replyLimit, listener);
  }

  private void publishState() {
    listener.onStateChanged(buildState());
  }

  public void destroy() {
    destroyed = true;
    for (Iterator it = pendingCalls.iterator(); it.hasNext(); ) {
      Call call = (Call) it.next();
      call.cancel();
    }
    pendingCalls.clear();
  }

  public boolean isDestroyed() {
    return destroyed;
  }

  public void loadMore() {
    if (destroyed) {
      return;
    }

    // startRequest returns null while a page is in flight, or after a short page has ended the
    // list, so extra calls do nothing. Publishing right after this shows the request as in flight.
    Paginator.PageRequest request = paginator.startRequest();
    if (request == null) {
      return;
    }
    publishState();

    trackCall(
        source.fetchReplyPage(
            postId,
            request.page,
            new ApiCallback() {
              public void onPage(List page) {
                // completeRequest rejects responses to requests made before the last reset, so a
                // refresh discards pages from the old epoch.
                if (destroyed || !paginator.completeRequest(request, page.size())) {
                  return;
                }
                commentList.addComments(page);
                publishState();
              }

              @Override
              public void onSuccess(Object result) {
                onPage((List) result);
              }

              @Override
              public void onError(LoadError error) {
                if (destroyed || !paginator.failRequest(request)) {
                  return;
                }
                publishState();
                // onPageLoaded is reported after a failure only when at least one page has already
                // loaded.
                if (!paginator.isFirstPage()) {
                  listener.onPageLoaded();
                }
              }
            }));
  }

  public void loadReplies(String commentKey) {
    if (destroyed) {
      return;
    }
    // Putting the thread into LOADING first, and creating it if needed, lets the later setReplies
    // or markRepliesError take effect.
    commentList.markRepliesLoading(commentKey);
    publishState();
    fetchReplies(commentKey);
  }

  public void refresh() {
    // Resetting the paginator first bumps its epoch, so responses to any earlier page request are
    // ignored and loadMore starts again from page 1.
    paginator.reset();
    commentList.clear();
    loadMore();
  }

  public void revealSpoiler(String commentKey) {
    commentList.markRevealed(commentKey);
    publishState();
  }

  public CommentsState buildState() {
    // During the first load, firstPage and inFlight are both true, so only the first flag is set
    // and no footer row is added. While a later page loads, buildItems appends the MORE_LOADING
    // row instead.
    boolean firstPage = paginator.isFirstPage();
    boolean inFlight = paginator.isInFlight();

    return new CommentsState(
        firstPage && inFlight,
        firstPage && !inFlight,
        !firstPage && commentList.isEmpty(),
        !commentList.isEmpty(),
        commentList.buildItems(!firstPage && inFlight));
  }

  public void toggleReplies(String commentKey) {
    if (destroyed) {
      return;
    }
    // Closing a thread removes its state, so setReplies ignores a reply response that is still in
    // flight for it.
    boolean opened = commentList.toggleReplies(commentKey);
    if (opened) {
      fetchReplies(commentKey);
    }
    publishState();
  }

  private void fetchReplies(final String commentKey) {
    trackCall(
        source.fetchComments(
            commentKey,
            new ApiCallback() {
              public void onReplies(List replies) {
                if (destroyed) {
                  return;
                }
                commentList.setReplies(commentKey, replies);
                publishState();
              }

              @Override
              public void onSuccess(Object result) {
                onReplies((List) result);
              }

              @Override
              public void onError(LoadError error) {
                if (destroyed) {
                  return;
                }
                commentList.markRepliesError(commentKey);
                publishState();
              }
            }));
  }

  /**
   * Null calls are skipped; tracked calls are only cancelled in destroy.
   */
  public void trackCall(Call call) {
    if (call != null) {
      pendingCalls.add(call);
    }
  }
}
