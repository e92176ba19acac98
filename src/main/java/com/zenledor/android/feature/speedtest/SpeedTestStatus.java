/*
 * Describes how one link's speed is shown: a type, plus a tier, formatted label and color for
 * measured links, or a reason for broken ones. rank() gives statuses an order where lower is
 * better. equals and hashCode let two statuses with the same display compare equal.
 */
package com.zenledor.android.feature.speedtest;

/**
 * Display-ready speed status of one link.
 */
public final class SpeedTestStatus {


    public enum StatusType {
        MEASURED, BROKEN, DOWN, TESTING, RENEWING
    }

    // null for every non-MEASURED type
    public final SpeedTierPalette.SpeedTier tier;
    public final StatusType type;
    public final String label;
    public final String color; // hex; null unless measured
    public final String reason; // BROKEN only

    /**
     * No tier, color or reason; the label is the empty string, never null, so equals can call
     * label.equals without a null check.
     */
    static SpeedTestStatus ofType(StatusType type) {
        return new SpeedTestStatus(type, null, "", null, null);
    }

    static SpeedTestStatus broken(String reason) {
        return new SpeedTestStatus(StatusType.BROKEN, null, "", null, reason);
    }

    /**
     * E.g. 2097152 bps (2 MB/s) with the default palette is below 3 and at least 1, so T2, labeled
     * "2.0 MB/s" with color "#00897b".
     */
    static SpeedTestStatus measured(long bps, SpeedTierPalette tiers) {
        SpeedTierPalette.SpeedTier tier = tiers.tierFor(bps);
        return new SpeedTestStatus(StatusType.MEASURED, tier,
                SpeedTierPalette.formatSpeed(bps), tiers.colorFor(tier), null);
    }

    private SpeedTestStatus(StatusType type, SpeedTierPalette.SpeedTier tier, String label, String color, String reason) {
        this.type = type;
        this.tier = tier;
        this.label = label;
        this.color = color;
        this.reason = reason;
    }

    /**
     * Rank of the status: lower is better.
     *
     * @return 0=T1 1=T2 2=T3 3=T4 4=untested or other 5=down 6=broken
     */
    int rank() {
        // Tiers map to 0 through 3 by enum ordinal, so adding a tier would shift the ranks;
        // TESTING and RENEWING fall to the default 4, like untested.
        switch (type) {
            case MEASURED:
                return tier != null ? tier.ordinal() : 4;
            case DOWN:
                return 5;
            case BROKEN:
                return 6;
            default:
                return 4;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof SpeedTestStatus)) {
            return false;
        }

        SpeedTestStatus that = (SpeedTestStatus) o;
        return type == that.type
                && tier == that.tier
                && label.equals(that.label)
                && nullSafeEquals(color, that.color)
                && nullSafeEquals(reason, that.reason);
    }

    private static boolean nullSafeEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Uses only type and label, which equal statuses always share, so it stays consistent with
        // equals.
        return type.hashCode() * 31 + label.hashCode();
    }
}
