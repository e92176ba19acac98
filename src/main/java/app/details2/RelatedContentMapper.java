/*
 * Converts a nullable related-content response into a DetailsPage, filtering unusable entries out
 * of every list. A null response maps to the shared empty page. Otherwise recommendations and
 * similars go through mapVideos, which turns each usable video into a card through the injected
 * VideoMapper. The gallery keeps only non-empty strings, and the comment preview becomes Comment
 * rows plus a count. Each helper returns an empty list for a null source and a new list otherwise.
 */
package app.details2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.browse.VideoMapper;

import comments.CommentList;

import com.zenledor.android.models.GetCommentsModel;
import com.zenledor.android.models.home_content.Video;
import com.zenledor.android.network.model.details.RelatedResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Converts the related-content payload into the display-ready
 * {@link DetailsPage} lists.
 */
public final class RelatedContentMapper {

    @NonNull
    private final VideoMapper videoMapper;

    public RelatedContentMapper(@NonNull VideoMapper videoMapper) {
        this.videoMapper = videoMapper;
    }

    @NonNull
    private List mapVideos(@Nullable
            List source) {
        if (source == null) {
            return Collections.emptyList();
        }
        List result = new ArrayList<>(source.size());
        Iterator it = source.iterator();
        while (it.hasNext()) {
            Video video = (Video) it.next();
            // Null entries and videos whose id is null or empty are dropped rather than mapped.
            if (video != null && video.getVideosId() != null
                    && !video.getVideosId().isEmpty()) {
                result.add(videoMapper.toVideoCard(video));
            }
        }
        return result;
    }

    @NonNull
    private static String trimOrEmpty(@Nullable String value) {
        return value == null ? "" : value.trim();
    }

    @NonNull
    private static List mapComments(@Nullable
            List source) {
        if (source == null) {
            return Collections.emptyList();
        }
        List out = new ArrayList<>(source.size());
        Iterator it = source.iterator();
        while (it.hasNext()) {
            GetCommentsModel comment = (GetCommentsModel) it.next();
            // Comments whose text is null or only whitespace are skipped. The name and date fields
            // fall back to empty strings through trimOrEmpty.
            if (comment == null || comment.getComments() == null
                    || comment.getComments().trim().isEmpty()) {
                continue;
            }
            // The spoiler flag is true only for the exact string "1". The last constructor
            // argument comes from CommentList.parseReplyId.
            out.add(new DetailsPage.Comment(
                    trimOrEmpty(comment.getUserName()),
                    comment.getComments().trim(),
                    trimOrEmpty(comment.getcomment_at()),
                    "1".equals(comment.getspoil()),
                    CommentList.parseReplyId(comment)));
        }
        return out;
    }

    @NonNull
    private static List nonBlankStrings(@Nullable
            List source) {
        if (source == null) {
            return Collections.emptyList();
        }
        List out = new ArrayList<>(source.size());
        Iterator it = source.iterator();
        while (it.hasNext()) {
            String item = (String) it.next();
            // Unlike comment text, gallery items are not trimmed, so a whitespace-only string is
            // kept.
            if (item != null && !item.isEmpty()) {
                out.add(item);
            }
        }
        return out;
    }

    @NonNull
    public DetailsPage map(@Nullable
            RelatedResponse response) {
        if (response == null) {
            return DetailsPage.EMPTY;
        }
        RelatedResponse.CommentsPreview preview = response.commentsPreview;
        // A negative server count is clamped to 0, and a missing preview yields a count of 0 with
        // no comments.
        int commentsCount = preview == null ? 0 : Math.max(0, preview.count);
        List comments = mapComments(preview == null ? null : preview.items);
        return new DetailsPage(mapVideos(response.recommendations),
                mapVideos(response.similars), nonBlankStrings(response.gallery),
                commentsCount, comments);
    }
}
