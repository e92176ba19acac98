/*
 * Removes reply-action and reply-limit rows from a list of comment items and returns them in a new
 * list in the original order, leaving the input list unchanged.
 */
package app.details;

import comments.CommentItem;

import java.util.ArrayList;
import java.util.List;

public abstract class CommentFilter {

    public static List withoutReplyActions(List items) {
        List result = new ArrayList(items.size());
        for (Object object : items) {
            CommentItem item = (CommentItem) object;
            if (item.type != CommentItem.ItemType.REPLY_ACTION
                    && item.type != CommentItem.ItemType.REPLY_LIMIT) {
                result.add(item);
            }
        }
        return result;
    }
}
