package com.zenledor.android.network.model.details;

import com.zenledor.android.models.single_details.Country;
import com.zenledor.android.models.single_details.Genre;
import com.zenledor.android.models.single_details.SeasonRef;

import java.util.List;

import r6.c_2;

/**
 * Kept as a plain field bag. Most ratings, counts and flags are strings rather than numbers or
 * booleans, so callers parse or compare the text themselves.
 */
@SuppressWarnings("unused")
public class DetailsResponse {

    @c_2("title")            public String title;
    @c_2("title_fa")         public String titleFa;
    @c_2("title_original")   public String titleOriginal;

    @c_2("poster_url")       public String posterUrl;
    @c_2("backdrop_url")     public String backdropUrl;
    @c_2("thumbnail_url")    public String thumbnailUrl;

    @c_2("imdb_rating")      public String imdbRating;
    @c_2("total_view")       public String totalView;
    @c_2("comments_num")     public String commentsNum;

    @c_2("rated")            public String rated;
    @c_2("runtime")          public String runtime;
    @c_2("release")          public String release;
    @c_2("release_date")     public String releaseDate;

    @c_2("awards")           public String awards;
    /**
     * The key is tmn_price, but the field is named price.
     */
    @c_2("tmn_price")        public String price;
    @c_2("best_quality")     public String bestQuality;

    /**
     * This is a primitive, so it reads 0 when never set. By contrast, top250Rank is boxed and
     * stays null.
     */
    @c_2("duration_min")     public int durationMin;

    @c_2("description")      public String description;

    @c_2("play_status")      public String playStatus;

    /**
     * These flags are strings, not booleans; compare their text.
     */
    @c_2("user_bought")      public String userBought;
    @c_2("is_paid")          public String isPaid;
    @c_2("enable_download")  public String enableDownload;

    @c_2("ads_id")           public String adId;
    /**
     * Field names and keys cross over here. adLink holds preview_video_text and adVideo holds
     * preview_video_link.
     */
    @c_2("preview_video_text")public String adLink;
    @c_2("preview_video_link")public String adVideo;
    @c_2("ads_detail_text")   public String adText;
    @c_2("ads_button_text")   public String adButton;

    @c_2("player_watermark")      public String watermark;
    @c_2("player_watermark_link") public String watermarkLink;

    @c_2("videos_id")        public String videosId;

    @c_2("trailer")          public TrailerDto trailer;
    @c_2("scores")           public ScoresDto scores;
    @c_2("likes")            public LikesDto likes;
    @c_2("availability")     public AvailabilityDto availability;

    /**
     * Boxed so a missing rank stays null rather than reading as 0.
     */
    @c_2("top250_rank")      public Integer top250Rank;

    @c_2("actors")              public List<PersonDto> actors;
    @c_2("directors")           public List<PersonDto> directors;
    @c_2("writers")             public List<String>    writers;

    @c_2("seasons")          public List<SeasonRef> seasons;

    @c_2("country")          public List<Country> countries;
    @c_2("genre")            public List<Genre>   genres;
    @c_2("languages")        public List<String>  languages;
    @c_2("companies")        public List<String>  companies;

    public static class TrailerDto {
        @c_2("provider") public String provider;
        @c_2("key")      public String key;
        @c_2("url")      public String url;
    }
    public static class ScoresDto {
        @c_2("imdb")          public String imdb;
        /**
         * imdbVotes is a primitive long and reads 0 when unset. rotten and metacritic are boxed
         * and may be null.
         */
        @c_2("imdb_votes")    public long imdbVotes;
        @c_2("rotten")        public Integer rotten;
        @c_2("metacritic")    public Integer metacritic;
    }
    public static class LikesDto {
        @c_2("up")     public int up;
        @c_2("down")   public int down;
        /**
         * mine is boxed and may be null, while up and down read 0 when unset.
         */
        @c_2("mine")   public Integer mine;
    }
    public static class AvailabilityDto {
        @c_2("softsub") public boolean softsub;
        @c_2("hardsub") public boolean hardsub;
        @c_2("dubbed")  public boolean dubbed;
    }
    public static class PersonDto {
        @c_2("id")   public long id;
        @c_2("name") public String name;
        @c_2("role") public String role;
    }
}
