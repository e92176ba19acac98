/*
 * Immutable snapshot passed from the comments controller to the sheet, with one flag per view the
 * sheet shows plus the items handed to the adapter.
 */
package comments;

import java.util.List;

/** What the comment list shows: first-page loading, first-page error, empty, or the items. */
public final class CommentsState {

    public final boolean loading;
    public final boolean error;
    public final boolean empty;
    public final boolean hasComments;
    /**
     * Held as passed, without a copy.
     */
    public final List<CommentItem> items;

    public CommentsState(boolean loading, boolean error, boolean empty, boolean hasComments, List<CommentItem> items) {
        this.loading = loading;
        this.error = error;
        this.empty = empty;
        this.hasComments = hasComments;
        this.items = items;
    }
}
