/*
 * Immutable value holding the checked values of each filter dimension: dub types, resolution and
 * quality ids, server regions and server ids. The server ids are kept in the seasons set. Every
 * with* method builds a new instance that copies only the changed dimension into a fresh set and
 * reuses the other, already unmodifiable, sets. EMPTY is the starting point with nothing selected.
 */
package com.zenledor.android.feature.links;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * The user's filter choices across all five filter dimensions.
 */
public final class LinkFilterSelection {

    /**
     * count() is 0 here, so isEmpty() is true.
     */
    public static final LinkFilterSelection EMPTY = new LinkFilterSelection(
            EnumSet.noneOf(DubType.class),
            Collections.emptySet(),
            Collections.emptySet(),
            EnumSet.noneOf(ServerRegion.class),
            Collections.emptySet());

    public enum DubType { PERSIAN_DUB, ORIGINAL, DUB_AUDIO }

    /** Coarse server regions. */
    public enum ServerRegion { IRAN, FOREIGN }

    public final Set<DubType> dubs;
    /**
     * Holds Integer ids parsed from "r" keys; LinkFilters tests membership with Integer.valueOf,
     * so the element type must stay Integer for options to show as checked.
     */
    public final Set resolutions;
    public final Set qualities;
    public final Set<ServerRegion> regions;
    /**
     * Despite the name, LinkFilters stores server ids parsed from "s<id>" keys here.
     */
    public final Set<Long> seasons;

    /**
     * The sets are wrapped, not copied, so each caller must pass a set that nothing else will
     * modify; the with* methods do this for the dimension they replace.
     */
    private LinkFilterSelection(Set dubs, Set resolutions, Set qualities, Set regions, Set seasons) {
        this.dubs = Collections.unmodifiableSet(dubs);
        this.resolutions = Collections.unmodifiableSet(resolutions);
        this.qualities = Collections.unmodifiableSet(qualities);
        this.regions = Collections.unmodifiableSet(regions);
        this.seasons = Collections.unmodifiableSet(seasons);
    }

    /** Total number of active restrictions across every dimension. */
    public int count() {
        // Example: dubs {ORIGINAL} and resolutions {720, 1080}, with the rest empty, give 1 + 2 =
        // 3.
        return dubs.size() + resolutions.size() + qualities.size()
                + regions.size() + seasons.size();
    }

    /** Whether any server-level restriction is set. */
    public boolean hasServerFilters() {
        // Regions and server ids together make up the SERVER dimension, matching
        // LinkFilters.countFor.
        return !regions.isEmpty() || !seasons.isEmpty();
    }

    /** Whether nothing is restricted. */
    public boolean isEmpty() {
        return count() == 0;
    }

    public LinkFilterSelection withDubs(Set dubs) {
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so an empty input
        // is given noneOf instead.
        return new LinkFilterSelection(dubs.isEmpty() ? EnumSet.noneOf(DubType.class) : EnumSet.copyOf(dubs), resolutions, qualities, regions, seasons);
    }

    public LinkFilterSelection withResolutions(Set resolutions) {
        return new LinkFilterSelection(dubs, new HashSet(resolutions), qualities, regions, seasons);
    }

    public LinkFilterSelection withQualities(Set qualities) {
        return new LinkFilterSelection(dubs, resolutions, new HashSet(qualities), regions, seasons);
    }

    public LinkFilterSelection withRegions(Set regions) {
        return new LinkFilterSelection(dubs, resolutions, qualities, regions.isEmpty() ? EnumSet.noneOf(ServerRegion.class) : EnumSet.copyOf(regions), seasons);
    }

    public LinkFilterSelection withSeasons(Set seasons) {
        return new LinkFilterSelection(dubs, resolutions, qualities, regions, new HashSet(seasons));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof LinkFilterSelection)) {
            return false;
        }

        LinkFilterSelection that = (LinkFilterSelection) o;
        // Set.equals compares contents, so an EnumSet and a HashSet holding the same elements
        // count as equal.
        return dubs.equals(that.dubs)
                && resolutions.equals(that.resolutions)
                && qualities.equals(that.qualities)
                && regions.equals(that.regions)
                && seasons.equals(that.seasons);
    }

    @Override
    public int hashCode() {
        int result = dubs.hashCode();
        result = 31 * result + resolutions.hashCode();
        result = 31 * result + qualities.hashCode();
        result = 31 * result + seasons.hashCode();
        return result;
    }
}
