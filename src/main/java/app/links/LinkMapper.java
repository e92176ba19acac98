package app.links;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenledor.android.models.links.LinkDto;
import com.zenledor.android.models.links.LinksResponse;
import com.zenledor.android.models.links.ServerDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Pure mapping step that turns the server {@link LinksResponse} into the typed
 * {@link LinkItem} list — one item per link.
 *
 * <p>Each link's server is looked up by its server id; a missing server entry
 * leaves the country code and country name empty.
 */
public abstract class LinkMapper {

    /**
     * Maps a server links response into the typed list. Links pass through in
     * response order.
     *
     * @param response      decoded links payload, or {@code null} / error
     * @param episodeFilter episode id to keep, or 0 to keep every link in the payload
     * @return ordered, non-null list of {@link LinkItem}s (empty when
     * {@code response} is null or an error)
     */
    @NonNull
    public static List<LinkItem> mapLinks(@Nullable LinksResponse response, long episodeFilter) {
        // A null or error response yields an immutable empty list, so callers must not add to it.
        if (response == null || response.isError()) {
            return Collections.emptyList();
        }
        Map<String, ServerDto> servers = response.getServers();

        // The size is only a capacity hint; the episode filter can drop entries.
        List<LinkItem> links = new ArrayList<>(response.getLinks().size());
        for (LinkDto o : response.getLinks()) {
            // A missing episode id maps to 0, so such links are dropped whenever a non-zero filter
            // is given.
            long linkEpisode = o.episodeId == null ? 0L : o.episodeId;
            if (episodeFilter != 0L && linkEpisode != episodeFilter) continue;
            // Servers are keyed by the decimal string of the server id; a missing entry leaves
            // country code and name empty.
            ServerDto serverDto = servers.get(String.valueOf(o.serverId));
            LinkItem.LinkItemBuilder builder = new LinkItem.LinkItemBuilder(o.id)
                    .withTitle(o.slug)
                    .withEpisodeId(linkEpisode)
                    .withResolution(o.resolutionId, o.resolution)
                    .withQuality(o.qualityId, o.quality)
                    .withFlags(o.dubbed, o.dubAudio, o.hardsub, o.softsub)
                    .withDescription(o.description)
                    .withSize(joinNonEmpty(o.size, o.sizeType))
                    .withServer(o.serverId,
                            serverDto == null ? "" : serverDto.country,
                            serverDto == null ? "" : serverDto.countryName)
                    .withWebsiteId(o.websiteId)
                    .withClicks(o.clicks)
                    .withFileUrl(o.fileUrl);
            links.add(builder.build());
        }
        return links;
    }

    /**
     * Joins {@code size} and {@code sizeType} with a single space. Returns an
     * empty string when {@code size} is blank and {@code size} alone when
     * {@code sizeType} is blank.
     *
     * @param size     the size value (may be null / blank)
     * @param sizeType the size-type label (may be null / blank)
     * @return the joined string; never null
     */
    @NonNull
    static String joinNonEmpty(@Nullable String size, @Nullable String sizeType) {
        // Only null or empty counts as blank here; a whitespace-only size passes through
        // unchanged.
        if (size == null || size.isEmpty()) return "";
        if (sizeType == null || sizeType.isEmpty()) return size;
        return size + ' ' + sizeType;
    }
}
