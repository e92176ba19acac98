/*
 * Loads a post's comments page by page and the replies under one comment, and posts new comments
 * or replies, each through a proxy built by the factory. Fetched lists go to the caller
 * unfiltered, while a post goes through reasonedResponse so that a flagged error reaches onError.
 */
package app.api;

import app.network.ApiCallback;
import app.network.ApiClientFactory;

import com.zenledor.android.models.GetCommentsModel;
import com.zenledor.android.network.apis.CommentsApi;

import java.util.List;

public class CommentsRepository {
    private final ApiClientFactory serviceLocator;

    public CommentsRepository(ApiClientFactory serviceLocator) {
        this.serviceLocator = serviceLocator;
    }

    /**
     * Raw callback: the caller receives the list of comments for the given page as sent.
     */
    public retrofit2.Call fetchComments(String postId, int page, ApiCallback callback) {
        retrofit2.Call<List<GetCommentsModel>> call = serviceLocator.createApi(CommentsApi.class).comments(postId, page);
        call.enqueue(callback);
        return call;
    }

    /**
     * Replies are fetched all at once by their parent's key, with no page number.
     */
    public retrofit2.Call fetchReplies(String parentKey, ApiCallback callback) {
        retrofit2.Call<List<GetCommentsModel>> call = serviceLocator.createApi(CommentsApi.class).replies(parentKey);
        call.enqueue(callback);
        return call;
    }

    /** Posts a comment (parent "0") or a reply; a server-flagged error reaches onError. */
    public retrofit2.Call postComment(String postId, String text, String parentKey, boolean spoiler, ApiCallback callback) {
        retrofit2.Call call = serviceLocator.createApi(CommentsApi.class)
                .add(postId, text, parentKey == null ? "0" : parentKey, spoiler ? "1" : "0");
        call.enqueue(ApiCallback.reasonedResponse(callback));
        return call;
    }
}
