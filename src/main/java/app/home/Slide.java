/*
 * Gson target for hero and banner slides. Keys missing from the JSON keep their empty-string
 * defaults, while genres stays null until the getter replaces it.
 */
package app.home;

import java.util.Collections;
import java.util.List;

import com.google.gson.annotations.SerializedName;

/** Hero/banner slide record. */
public class Slide {
    @SerializedName("id")
    public String id = "";
    @SerializedName("title")
    public String title = "";
    @SerializedName("description")
    public String description = "";
    @SerializedName("image_link")
    public String imageLink = "";
    @SerializedName("action_type")
    public String actionType = "";
    @SerializedName("action_id")
    public String actionId = "";
    @SerializedName("action_url")
    public String actionUrl = "";
    @SerializedName("action_btn_text")
    public String actionButtonText = "";
    @SerializedName("imdb")
    public String imdb = "";
    @SerializedName("year")
    public String year = "";
    @SerializedName("quality")
    public String quality = "";
    @SerializedName("poster_link")
    public String posterLink = "";
    @SerializedName("genres")
    public List<String> genres;
    @SerializedName("dubbed")
    public boolean dubbed;

    /**
     * Prefers a non-empty poster link and otherwise falls back to the image link.
     */
    public String getImageUrl() {
        return posterLink != null && !posterLink.isEmpty() ? posterLink : imageLink;
    }

    /**
     * Returns an empty list instead of null when no genres were parsed.
     */
    public List<String> getGenres() {
        return genres == null ? Collections.emptyList() : genres;
    }

    /** True when the slide's action opens a movie or a series. */
    public boolean isPlayable() {
        return "movie".equals(actionType) || "tvseries".equals(actionType);
    }
}
