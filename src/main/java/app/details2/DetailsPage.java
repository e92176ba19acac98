package app.details2;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

/**
 * Supplementary content for the Details screen: recommendations, similar
 * titles, the photo gallery and the comments preview.
 */
public final class DetailsPage {
    /** Page with all sections empty. */
    public static final DetailsPage EMPTY = new DetailsPage(
            Collections.emptyList(), Collections.emptyList(),
            Collections.emptyList(), 0, Collections.emptyList());

    public final List recommendations;
    public final List similars;
    public final List gallery;
    /**
     * Total reported by the payload, independent of comments.size().
     */
    public final int commentsCount;
    public final List<Comment> comments;

    /**
     * Lists are stored as passed, without copying. EMPTY and the mapper can hand in immutable
     * empty lists, so treat every field as read-only.
     */
    public DetailsPage(
            @NonNull
            List recommendations,
            @NonNull
            List similars,
            @NonNull
            List gallery,
            int commentsCount,
            @NonNull
            List comments) {
        this.recommendations = recommendations;
        this.similars = similars;
        this.gallery = gallery;
        this.commentsCount = commentsCount;
        this.comments = comments;
    }

    /** One comment row from the preview payload. */
    public static final class Comment {
        @NonNull
        public final String userName;
        @NonNull
        public final String text;
        @NonNull
        public final String date;
        /** True when the comment is marked as a spoiler. */
        public final boolean spoiler;
        public final int rating;

        public Comment(@NonNull String userName, @NonNull String text, @NonNull String date,
                       boolean spoiler, int rating) {
            this.userName = userName;
            this.text = text;
            this.date = date;
            this.spoiler = spoiler;
            this.rating = rating;
        }
    }
}
