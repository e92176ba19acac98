/*
 * Gson target for one title's detail payload: each field is filled from the JSON key in its
 * @SerializedName, and the trailer, scores, likes, availability and people objects map into the
 * static inner classes. Nothing here computes a value. Keys missing from the payload leave String,
 * object and list fields null and primitive fields at zero or false, so callers must null-check
 * before use.
 */
package com.zenledor.android.network.model.details;

import com.zenledor.android.models.single_details.Country;
import com.zenledor.android.models.single_details.Genre;
import com.zenledor.android.models.single_details.SeasonRef;

import java.util.List;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class DetailsResponse {

    @SerializedName("title")            public String title;
    @SerializedName("title_fa")         public String titleFa;
    @SerializedName("title_original")   public String titleOriginal;

    @SerializedName("poster_url")       public String posterUrl;
    @SerializedName("backdrop_url")     public String backdropUrl;
    @SerializedName("thumbnail_url")    public String thumbnailUrl;

    /**
     * Rating, view and comment counts are held as text. Gson's string reading also accepts a JSON
     * number here, so callers parse these values themselves.
     */
    @SerializedName("imdb_rating")      public String imdbRating;
    @SerializedName("total_view")       public String totalView;
    @SerializedName("comments_num")     public String commentsNum;

    @SerializedName("rated")            public String rated;
    @SerializedName("runtime")          public String runtime;
    @SerializedName("release")          public String release;
    @SerializedName("release_date")     public String releaseDate;

    @SerializedName("awards")           public String awards;
    /**
     * Key tmn_price lands in price, so the Java name differs from the wire key; trace fields by
     * their annotation, not their name.
     */
    @SerializedName("tmn_price")        public String price;
    @SerializedName("best_quality")     public String bestQuality;

    /**
     * This is the only primitive int at the top level, so a missing key reads as 0 and can't be
     * told apart from a real zero.
     */
    @SerializedName("duration_min")     public int durationMin;

    @SerializedName("description")      public String description;

    @SerializedName("play_status")      public String playStatus;

    /**
     * These flags are Strings, not booleans, so checks on them must compare text.
     */
    @SerializedName("user_bought")      public String userBought;
    @SerializedName("is_paid")          public String isPaid;
    @SerializedName("enable_download")  public String enableDownload;

    /**
     * The ad fields are renamed: preview_video_text goes to adLink and preview_video_link goes to
     * adVideo. Keep the annotations in step when renaming fields.
     */
    @SerializedName("ads_id")           public String adId;
    @SerializedName("preview_video_text")public String adLink;
    @SerializedName("preview_video_link")public String adVideo;
    @SerializedName("ads_detail_text")   public String adText;
    @SerializedName("ads_button_text")   public String adButton;

    @SerializedName("player_watermark")      public String watermark;
    @SerializedName("player_watermark_link") public String watermarkLink;

    @SerializedName("videos_id")        public String videosId;

    /**
     * These nested objects stay null when their key is absent.
     */
    @SerializedName("trailer")          public TrailerDto trailer;
    @SerializedName("scores")           public ScoresDto scores;
    @SerializedName("likes")            public LikesDto likes;
    @SerializedName("availability")     public AvailabilityDto availability;

    /**
     * Boxed, so a missing rank stays null rather than becoming 0.
     */
    @SerializedName("top250_rank")      public Integer top250Rank;

    @SerializedName("actors")              public List<PersonDto> actors;
    @SerializedName("directors")           public List<PersonDto> directors;
    /**
     * Writers are plain names, unlike actors and directors, which carry id, name and role.
     */
    @SerializedName("writers")             public List<String>    writers;

    @SerializedName("seasons")          public List<SeasonRef> seasons;

    /**
     * The singular wire keys country and genre fill the plural lists countries and genres.
     */
    @SerializedName("country")          public List<Country> countries;
    @SerializedName("genre")            public List<Genre>   genres;
    @SerializedName("languages")        public List<String>  languages;
    @SerializedName("companies")        public List<String>  companies;

    public static class TrailerDto {
        @SerializedName("provider") public String provider;
        @SerializedName("key")      public String key;
        @SerializedName("url")      public String url;
    }
    public static class ScoresDto {
        @SerializedName("imdb")          public String imdb;
        /**
         * imdbVotes is a primitive long and reads 0 when absent, while rotten and metacritic are
         * boxed and stay null.
         */
        @SerializedName("imdb_votes")    public long imdbVotes;
        @SerializedName("rotten")        public Integer rotten;
        @SerializedName("metacritic")    public Integer metacritic;
    }
    public static class LikesDto {
        @SerializedName("up")     public int up;
        @SerializedName("down")   public int down;
        /**
         * up and down default to 0; mine is boxed and is null when the key is missing.
         */
        @SerializedName("mine")   public Integer mine;
    }
    public static class AvailabilityDto {
        /**
         * Any missing flag reads as false.
         */
        @SerializedName("softsub") public boolean softsub;
        @SerializedName("hardsub") public boolean hardsub;
        @SerializedName("dubbed")  public boolean dubbed;
    }
    public static class PersonDto {
        @SerializedName("id")   public long id;
        @SerializedName("name") public String name;
        @SerializedName("role") public String role;
    }
}
