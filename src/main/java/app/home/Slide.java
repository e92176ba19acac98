package app.home;

import java.util.Collections;
import java.util.List;

import r6.c_2;

/** Hero/banner slide record. */
public class Slide {
    /**
     * Defaults are empty strings, not null, because BannerRow calls equals and isEmpty on these
     * fields without null checks.
     */
    @c_2("id")
    public String id = "";
    @c_2("title")
    public String title = "";
    @c_2("description")
    public String description = "";
    @c_2("image_link")
    public String imageLink = "";
    @c_2("action_type")
    public String actionType = "";
    @c_2("action_id")
    public String actionId = "";
    @c_2("action_url")
    public String actionUrl = "";
    @c_2("action_btn_text")
    public String actionButtonText = "";
    @c_2("imdb")
    public String imdb = "";
    @c_2("year")
    public String year = "";
    @c_2("quality")
    public String quality = "";
    @c_2("poster_link")
    public String posterLink = "";
    @c_2("genres")
    public List<String> genres;
    @c_2("dubbed")
    public boolean dubbed;

    /**
     * Prefers posterLink, and falls back to imageLink when posterLink is null or empty.
     */
    public String getImageUrl() {
        return posterLink != null && !posterLink.isEmpty() ? posterLink : imageLink;
    }

    public List<String> getGenres() {
        return genres == null ? Collections.emptyList() : genres;
    }

    /** True when the slide's action opens a movie or a series. */
    public boolean isPlayable() {
        // Only these two action types count as playable. Any other value, including null, does
        // not.
        return "movie".equals(actionType) || "tvseries".equals(actionType);
    }
}
