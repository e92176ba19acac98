/*
 * Wraps a links reply on top of ReasonedResponse, carrying links, subtitles, servers keyed by
 * string, episodes and a mode string. Each collection getter substitutes an empty immutable
 * collection for a missing one, so callers can loop without null checks but must not add to the
 * result.
 */
package com.zenledor.android.models.links;

import com.zenledor.android.models.ReasonedResponse;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class LinksResponse extends ReasonedResponse {
    public static final String MODE_SEASON = "season";

    @SerializedName("links")
    public List<LinkDto> links;
    @SerializedName("subtitles")
    public List<SubtitleDto> subtitles;
    @SerializedName("servers")
    public Map<String, ServerDto> servers;
    @SerializedName("episodes")
    public List<EpisodeDto> episodes;
    @SerializedName("mode")
    public String mode;

    public boolean isSeasonMode() {
        // Calling equals on the constant keeps a null mode from throwing; it simply yields false.
        return MODE_SEASON.equals(mode);
    }

    public List<EpisodeDto> getEpisodes() {
        return episodes == null ? Collections.<EpisodeDto>emptyList() : episodes;
    }

    public List<LinkDto> getLinks() {
        return links == null ? Collections.<LinkDto>emptyList() : links;
    }

    public Map<String, ServerDto> getServers() {
        return servers == null ? Collections.<String, ServerDto>emptyMap() : servers;
    }

    public List<SubtitleDto> getSubtitles() {
        return subtitles == null ? Collections.<SubtitleDto>emptyList() : subtitles;
    }
}
