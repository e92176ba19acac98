/*
 * Describes one file link with its server, quality, resolution, size and subtitle or dub flags,
 * filled by Gson into public fields with no getters.
 */
package com.zenledor.android.models.links;

import com.google.gson.annotations.SerializedName;

public class LinkDto {
    @SerializedName("id")
    public long id;
    @SerializedName("website_id")
    public long websiteId;
    /**
     * Boxed Long, unlike the other ids, so it can hold null when the key is absent or null, where
     * a primitive long would read 0; unboxing it then throws NullPointerException.
     */
    @SerializedName("episode_id")
    public Long episodeId;
    @SerializedName("server_id")
    public long serverId;
    @SerializedName("slug")
    public String slug;
    @SerializedName("file_url")
    public String fileUrl;
    @SerializedName("quality")
    public String quality;
    @SerializedName("description")
    public String description;
    @SerializedName("size")
    public String size;
    @SerializedName("size_type")
    public String sizeType;
    @SerializedName("quality_id")
    public int qualityId;
    @SerializedName("hardsub")
    public boolean hardsub;
    @SerializedName("softsub")
    public boolean softsub;
    @SerializedName("dubbed")
    public boolean dubbed;
    @SerializedName("dub_audio")
    public boolean dubAudio;
    @SerializedName("clicks")
    public int clicks;
    @SerializedName("resolution")
    public String resolution;
    @SerializedName("resolution_id")
    public int resolutionId;
}
