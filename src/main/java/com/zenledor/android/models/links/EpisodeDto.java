/*
 * Holds one episode from a links response as public fields that Gson sets directly; id and number
 * read 0 when absent, and subtitles may be null.
 */
package com.zenledor.android.models.links;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class EpisodeDto {
    @SerializedName("id")
    public long id;
    @SerializedName("title")
    public String title;
    @SerializedName("add_date")
    public String addDate;
    @SerializedName("number")
    public int number;
    @SerializedName("subtitles")
    public List<SubtitleDto> subtitles;
    @SerializedName("image_url")
    public String imageUrl;
}
