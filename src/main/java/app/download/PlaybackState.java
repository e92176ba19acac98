/*
 * Holds the sheet's inputs (links state, downloaded ids, latest download, the user's profile pick)
 * and derives profiles and rows from them in rebuild, which every input setter calls. The profile
 * is chosen in order: the user's pick while it is still offered, an exact match for the
 * representative link, the latest download's resolution, then LinkSelector.pickProfile. Toggling
 * and select-all do not rebuild; instead each rebuild prunes the selection to the rows still
 * available and selects the current link's episode once.
 */
package app.download;

import app.links.LinkItem;
import app.links.StreamSelector;

import com.zenledor.android.feature.links.LinkFilterSelection;
import com.zenledor.android.models.links.EpisodeDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * State of the season download sheet: the links loaded so far, the quality profiles they offer,
 * the chosen profile, one row per episode with the link it would download, and the selected
 * episodes. Rebuilt whenever links arrive or a choice changes.
 */
final class PlaybackState {
    /**
     * The link picked on the links screen, or null when the sheet opened without one; when present
     * it is the representative link and overrides the latest download.
     */
    private final LinkItem currentLink;
    private final LinkFilterSelection filter;
    private final StreamSelector.RankLookup ranks;

    /**
     * Null until links arrive; while it is null, rebuild leaves profiles and rows empty.
     */
    private EpisodeLinksState linksState;
    private List<LinkSelector.LinkProfile> profiles = Collections.emptyList();
    private LinkSelector.LinkProfile selectedProfile;
    /** Set once the user picked a profile; it is then kept while it is offered. */
    private boolean userPicked;
    private List<EpisodeRowBuilder.EpisodeRow> rows = Collections.emptyList();
    /**
     * A LinkedHashSet keeps the ids in the order the episodes were selected.
     */
    private final Set<Long> selectedIds = new LinkedHashSet<>();
    private Set<Long> downloadedIds = Collections.emptySet();
    /** The current link's episode is selected once, as soon as it can be downloaded. */
    private boolean currentEpisodeSelected;
    /** Link id and resolution of the series' latest download, preferred when nothing else decides. */
    private long lastLinkId = -1L;
    /**
     * Compared with profile labels only when there is no current link and no exact profile was
     * found.
     */
    private String lastResolution;

    PlaybackState(LinkItem currentLink, LinkFilterSelection filter, StreamSelector.RankLookup ranks) {
        this.currentLink = currentLink;
        this.filter = filter;
        this.ranks = ranks;
    }

    void setLinksState(EpisodeLinksState state) {
        linksState = state;
        // Each setter rebuilds at once, so the getters called right after already see profiles and
        // rows for the new input.
        rebuild();
    }

    EpisodeLinksState getLinksState() {
        return linksState;
    }

    void selectProfile(LinkSelector.LinkProfile profile) {
        selectedProfile = profile;
        // From now on chooseProfile keeps this profile for as long as a rebuild still offers it.
        userPicked = true;
        rebuild();
    }

    LinkSelector.LinkProfile getSelectedProfile() {
        return selectedProfile;
    }

    List<LinkSelector.LinkProfile> getProfiles() {
        return profiles;
    }

    /** Episodes that already have a download; their rows cannot be selected. */
    void setDownloadedIds(Set<Long> ids) {
        // Copied into a new HashSet, so later changes to the caller's set cannot alter the rows
        // without a rebuild; null counts as nothing downloaded.
        downloadedIds = ids == null ? Collections.<Long>emptySet() : new HashSet<>(ids);
        rebuild();
    }

    /** Remembers the latest download of the series, so its quality is offered first. */
    void applyDownload(long linkId, String resolution) {
        lastLinkId = linkId;
        lastResolution = resolution;
        // Without a user pick the automatic choice is dropped, so chooseProfile can move to the
        // latest download's profile; a user pick stays.
        if (!userPicked) {
            selectedProfile = null;
        }
        rebuild();
    }

    void toggleEpisode(long episodeId) {
        // remove returns true when the id was selected, and that alone deselects it; otherwise the
        // id is added only if its row is available, so unknown or unavailable ids never enter the
        // selection.
        if (!selectedIds.remove(episodeId) && isAvailable(episodeId)) {
            selectedIds.add(episodeId);
        }
    }

    void setAllSelected(boolean selected) {
        // Clearing first means select-all also drops ids that are no longer available, and false
        // leaves nothing selected.
        selectedIds.clear();
        if (selected) {
            for (EpisodeRowBuilder.EpisodeRow row : rows) {
                if (row.isAvailable()) selectedIds.add(row.episode.id);
            }
        }
    }

    /** True when some episode can be downloaded and every such episode is selected. */
    boolean isAllSelected() {
        // any stays false when no row is available, so a season with no downloadable episode
        // reports false instead of a vacuous true.
        boolean any = false;
        for (EpisodeRowBuilder.EpisodeRow row : rows) {
            if (!row.isAvailable()) continue;
            if (!selectedIds.contains(row.episode.id)) return false;
            any = true;
        }
        return any;
    }

    List<EpisodeRowBuilder.EpisodeRow> getRows() {
        return rows;
    }

    Set<Long> getSelectedIds() {
        // This is the live set, not a copy; a caller that changes it bypasses the availability
        // check in toggleEpisode.
        return selectedIds;
    }

    int getSelectedCount() {
        return selectedIds.size();
    }

    boolean canDownload() {
        return !selectedIds.isEmpty();
    }

    int getEpisodeCount() {
        // Counts every episode of the links state, including those with no link or an existing
        // download.
        return linksState == null ? 0 : linksState.episodes.size();
    }

    /** Summed size of the selected episodes' links, or -1 when any size is unknown. */
    long getTotalSize() {
        long total = 0L;
        for (EpisodeRowBuilder.EpisodeRow row : rows) {
            if (!row.isAvailable() || !selectedIds.contains(row.episode.id)) continue;
            // SizeParser gives -1 for a size it cannot read, and one unknown makes the whole sum
            // unknown: sizes 100 and unknown give -1, not 100.
            long size = SizeParser.parseSize(row.link.size);
            if (size == -1L) return -1L;
            total += size;
        }
        return total;
    }

    private boolean isAvailable(long episodeId) {
        for (EpisodeRowBuilder.EpisodeRow row : rows) {
            // Looks the id up among the current rows; an id with no row gives false.
            if (row.episode.id == episodeId) return row.isAvailable();
        }
        return false;
    }

    private void rebuild() {
        if (linksState == null) {
            profiles = Collections.emptyList();
            rows = Collections.emptyList();
            return;
        }
        List<Long> episodeIds = new ArrayList<>(linksState.episodes.size());
        for (EpisodeDto episode : linksState.episodes) {
            episodeIds.add(episode.id);
        }
        // Profiles are recomputed on every rebuild, so an earlier selected profile can vanish;
        // chooseProfile copes with that.
        profiles = LinkSelector.buildProfiles(linksState, episodeIds);
        selectedProfile = chooseProfile();
        // With no profile every row has no link and is either ALREADY (downloaded) or NONE, so no
        // row is available and the selection empties below.
        if (selectedProfile == null) {
            List<EpisodeRowBuilder.EpisodeRow> empty = new ArrayList<>(linksState.episodes.size());
            for (EpisodeDto episode : linksState.episodes) {
                empty.add(new EpisodeRowBuilder.EpisodeRow(episode, null, downloadedIds.contains(episode.id)
                        ? EpisodeRowBuilder.RowMatch.ALREADY : EpisodeRowBuilder.RowMatch.NONE));
            }
            rows = Collections.unmodifiableList(empty);
        } else {
            rows = EpisodeRowBuilder.buildRows(linksState, selectedProfile, representative(), downloadedIds, ranks);
        }
        // Episodes that can no longer be downloaded with this profile leave the selection.
        Set<Long> available = new HashSet<>();
        for (EpisodeRowBuilder.EpisodeRow row : rows) {
            if (row.isAvailable()) available.add(row.episode.id);
        }
        // For example, with episodes 5 and 7 selected and a new profile that has a link only for
        // 5, the selection becomes just 5.
        selectedIds.retainAll(available);
        // The flag makes this happen at most once, so a user who deselects the current episode
        // keeps it deselected through later rebuilds.
        if (!currentEpisodeSelected && currentLink != null && available.contains(currentLink.episodeId)) {
            selectedIds.add(currentLink.episodeId);
            currentEpisodeSelected = true;
        }
    }

    /** The link whose profile is preferred: the one chosen on the links screen, else the latest download's. */
    private LinkItem representative() {
        // The current link wins even when a latest download is known; with neither, the result is
        // null.
        if (currentLink != null) return currentLink;
        // Returns the first link in episode order whose id equals lastLinkId.
        for (EpisodeDto episode : linksState.episodes) {
            for (LinkItem link : linksState.linksFor(episode.id)) {
                if (link.id == lastLinkId) return link;
            }
        }
        return null;
    }

    private LinkSelector.LinkProfile chooseProfile() {
        if (profiles.isEmpty()) return null;
        // Relies on LinkProfile equality; the matching instance from the rebuilt list is returned,
        // not the old object.
        if (userPicked && profiles.contains(selectedProfile)) {
            return profiles.get(profiles.indexOf(selectedProfile));
        }
        LinkSelector.LinkProfile exact = LinkSelector.findExactProfile(profiles, representative());
        if (exact != null) return exact;
        // Resolution matching applies only without a current link, because a current link is left
        // to the exact match or pickProfile.
        if (currentLink == null && lastResolution != null) {
            for (LinkSelector.LinkProfile profile : profiles) {
                if (lastResolution.equals(profile.label)) return profile;
            }
        }
        // Last resort; the previous selectedProfile is passed along and is null after
        // applyDownload cleared an automatic choice.
        return LinkSelector.pickProfile(profiles, currentLink, filter, selectedProfile);
    }
}
