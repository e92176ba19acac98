/*
 * Turns a title's scores and like/dislike counts into an ordered list of rating badges, each
 * holding a type, a display value and a caption. buildBadges adds at most one badge per type, in
 * IMDB, LIKES, METACRITIC, ROTTEN, TOP250 order, and skips any badge whose source data is missing.
 * It reads the localized vote caption and top-N templates through the injected string resolver.
 * The static ratingPercent supplies the likes percentage and needs no instance.
 */
package app.details2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.home.TimeFormatter;
import app.util.TextFormatter;

import com.zenledor.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the rating badges shown on the Details screen and computes the
 * derived likes percentage.
 */
public final class BadgeFactory {

    public enum BadgeType { IMDB, LIKES, METACRITIC, ROTTEN, TOP250 }

    /** One rating badge: a value and a caption. */
    public static final class Badge {
        @NonNull
        public final BadgeType type;
        @NonNull
        public final String value;
        @NonNull
        public final String subtitle;
        Badge(@NonNull BadgeType type, @NonNull String value, @NonNull String subtitle) {
            this.type = type;
            this.value = value;
            this.subtitle = subtitle;
        }
    }

    @NonNull
    private final TimeFormatter.StringResolver resources;

    public BadgeFactory(@NonNull TimeFormatter.StringResolver resources) {
        this.resources = resources;
    }

    /**
     * Share of the first count among both counts, scaled to 100;
     * -1 when there are no votes at all.
     */
    public static int ratingPercent(@NonNull ItemDetails.SeasonCounts counts) {
        int totalVotes = counts.likes + counts.dislikes;
        // When there are no votes the -1 sentinel is returned before dividing, so the division
        // below never divides by zero.
        if (totalVotes <= 0) {
            return -1;
        }
        // Float math avoids integer truncation. For example, 2 likes and 1 dislike give 200/3 =
        // 66.67, which rounds to 67.
        return Math.round((counts.likes * 100f) / totalVotes);
    }

    @NonNull
    private String formatVotes(long count) {
        return String.format(resources.get(R.string.label_votes_template),
                TextFormatter.formatCount(count));
    }

    @NonNull
    public List buildBadges(@NonNull ItemDetails.WatchProgress scores,
            @NonNull app.details2.ItemDetails.SeasonCounts votes,
            @Nullable Integer top250Rank) {
        // The capacity of 5 matches the five badge types, since each type adds at most one badge.
        List badges = new ArrayList<>(5);
        if (!scores.imdbScore.isEmpty()) {
            // Shown only when the IMDb score is non-empty. The votes caption stays empty unless imdbVotes
            // is positive.
            badges.add(new Badge(BadgeType.IMDB, scores.imdbScore,
                    scores.imdbVotes > 0 ?
                            formatVotes(scores.imdbVotes) : ""));
        }
        int totalVotes = votes.likes + votes.dislikes;
        // This uses the same sum as ratingPercent, so the -1 sentinel is never formatted here. The
        // caption counts likes and dislikes together: 3 likes and 1 dislike show 75 with a 4-votes
        // caption.
        if (totalVotes > 0) {
            String value = TextFormatter.formatNumber(ratingPercent(votes)) + "٪";
            badges.add(new Badge(BadgeType.LIKES, value, formatVotes(totalVotes)));
        }
        // Metacritic and Rotten Tomatoes badges get an empty caption and appear whenever their
        // score is non-null, including zero.
        if (scores.metacriticScore != null) {
            badges.add(new Badge(BadgeType.METACRITIC,
                    TextFormatter.formatNumber(scores.metacriticScore), ""));
        }
        if (scores.rottenScore != null) {
            badges.add(new Badge(BadgeType.ROTTEN,
                    TextFormatter.formatNumber(scores.rottenScore) + "٪", ""));
        }
        // A zero or negative rank is treated the same as no rank.
        if (top250Rank != null && top250Rank > 0) {
            badges.add(new Badge(BadgeType.TOP250,
                    String.format(resources.get(R.string.label_top_n), TextFormatter.formatNumber(top250Rank)), ""));
        }
        return badges;
    }
}
