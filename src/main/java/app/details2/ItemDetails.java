/*
 * Mutable holder for one movie or series details page, filled field by field and read by the
 * formatter, info rows, share text, access checks and links navigator. The type string decides
 * series versus movie, and normalizeType turns a URL type into that form. Score, flag, vote,
 * trailer and cast values are small immutable nested classes; the vote and score fields start with
 * zeroed defaults.
 */
package app.details2;

import app.player2.AdData;
import com.zenledor.android.models.single_details.Country;
import com.zenledor.android.models.single_details.Genre;
import com.zenledor.android.models.single_details.SeasonRef;

import java.util.Collections;
import java.util.List;

/** Mutable model holding the fields of one movie or series details page. */
public final class ItemDetails {

    public String id;
    /**
     * "tvseries" marks a series; isTvSeries compares against exactly that string.
     */
    public String type;
    public String title;
    public String description;
    public String formattedViews;
    public String thumbnailUrl;
    public String shareReleaseDate;
    public String shareOriginalTitle;
    public String shareDirectorNames;
    public String poster;
    public String posterUrl;
    /**
     * Together with isAdult, passed to the access checks that decide restriction.
     */
    public String countryCode;
    public boolean isAdult;
    public String price;
    public boolean downloadEnabled;
    public boolean showWatermark;
    public String watermarkLink;
    public List<Genre> genres;
    /**
     * Starts null, like genres and seasons, while languages, companies, writers and cast start as
     * empty lists; the metadata and info-row builders iterate countries, so it must be set before
     * they run.
     */
    public List<Country> countries;
    /** Country names joined for display. */
    public String countriesText = "";
    public String genreNames;
    public String releaseYear;
    /**
     * Iterated by the season lookup in the links navigator, which returns the first season when no
     * id matches.
     */
    public List<SeasonRef> seasons;
    public String ratingInfo;
    /** The video ad shown before playback, or null. */
    public AdData ad;
    public String originalTitleText = "";
    public String originalTitle = "";
    public String playStatus = "";
    /**
     * Minutes; the formatter splits it into hours and minutes and shows nothing for zero or less,
     * so 95 gives 1 hour and 35 minutes.
     */
    public int runtime;
    /** Runtime and view count as the server sends them. */
    public String runtimeText = "";
    public String totalViews = "";
    /**
     * Expected to start with YYYY-MM-DD; any other shape formats to an empty release row.
     */
    public String releaseDateText = "";
    public String rated = "";
    public List<String> languages = Collections.emptyList();
    public List<String> companies = Collections.emptyList();
    public List<String> writers = Collections.emptyList();
    /**
     * May stay null; the info-row builder skips null or blank values.
     */
    public String awards;
    public Integer rating;
    public List<CastMember> cast = Collections.emptyList();
    /**
     * The default scores have an empty IMDb score, 0 IMDb votes and no Metacritic or Rotten score.
     */
    public WatchProgress scores = new WatchProgress("", 0L, null, null);
    public Trailer trailer;
    public ViewFlags flags = new ViewFlags(false, false, false);
    /**
     * The default votes are zero likes and zero dislikes, with no vote of the user's own.
     */
    public SeasonCounts votes = new SeasonCounts(0, 0, null);
    public String backdropUrl = "";
    public int commentsCount;

    /** Maps "series" to "tvseries"; any other value is returned unchanged. */
    public static String normalizeType(String urlType) {
        // For example "series" gives "tvseries", while "movie" and null come back unchanged.
        return "series".equals(urlType) ? "tvseries" : urlType;
    }

    public boolean isTvSeries() {
        return "tvseries".equals(type);
    }

    public static final class WatchProgress {
        public final String imdbScore;
        public final long imdbVotes;
        public final Integer metacriticScore;
        public final Integer rottenScore;

        public WatchProgress(String imdbScore, long imdbVotes, Integer metacriticScore, Integer rottenScore) {
            this.imdbScore = imdbScore;
            this.imdbVotes = imdbVotes;
            this.metacriticScore = metacriticScore;
            this.rottenScore = rottenScore;
        }
    }

    public static final class ViewFlags {
        public final boolean primary;
        public final boolean secondary;
        public final boolean tertiary;
        public final String note;

        public ViewFlags(boolean primary, boolean secondary, boolean tertiary) {
            this(primary, secondary, tertiary, "");
        }

        public ViewFlags(boolean primary, boolean secondary, boolean tertiary, String note) {
            this.primary = primary;
            this.secondary = secondary;
            this.tertiary = tertiary;
            // A null note becomes empty and others are trimmed, so "  x " is stored as "x".
            this.note = note == null ? "" : note.trim();
        }
    }

    public static final class SeasonCounts {
        public final int likes;
        public final int dislikes;
        public final Integer myVote;

        public SeasonCounts(int likes, int dislikes, Integer myVote) {
            this.likes = likes;
            this.dislikes = dislikes;
            this.myVote = myVote;
        }
    }

    public static final class Trailer {
        public final String url;
        public final String thumbnail;

        public Trailer(String url, String thumbnail) {
            this.url = url;
            this.thumbnail = thumbnail;
        }
    }

    public static final class CastMember {
        public enum Role {DIRECTOR, ACTOR}

        public final long personId;
        public final String name;

        public final Role role;

        public CastMember(long personId, String name, Role role) {
            this.personId = personId;
            this.name = name;
            this.role = role;
        }
    }
}
