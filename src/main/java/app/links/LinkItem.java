package app.links;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Immutable item describing a single playable link.
 *
 * <p>Built via the nested {@link LinkItemBuilder}. {@link #id} identifies the
 * link; {@link #serverId} identifies the server it is hosted on.
 *
 * <p>{@link #equals(Object)} compares {@link #id}, {@link #fileUrl}, the display
 * text fields and the audio-track flags; {@link #hashCode()} uses only {@link #id}.
 */
public final class LinkItem {

    /** Kind derived from the audio-track flags, checked in declaration order. */
    public enum LinkKind {
        /** The {@link #dubAudio} flag is set. */
        DUB_AUDIO,
        /** The {@link #dubbed} flag is set. */
        DUBBED,
        /** The {@link #hardsub} flag is set. */
        HARDSUB,
        /** The {@link #softsub} flag is set. */
        SOFTSUB,
        /** Fallback: no audio-track flags set. */
        RAW
    }

    /** Link id; also the hash key. */
    public final long id;

    /** Title slug the link belongs to. */
    @NonNull
    public final String title;

    /** Episode id if this link targets a single episode, 0 otherwise. */
    public final long episodeId;

    /** Resolution id. 0 if unspecified. */
    public final int resolutionId;

    /** Display resolution label. */
    @NonNull
    public final String resolution;

    /** Quality id. 0 if unspecified. */
    public final int qualityId;

    /** Display quality label. */
    @NonNull
    public final String quality;

    public final boolean dubbed;

    /** Dubbed audio track flag. */
    public final boolean dubAudio;

    /** Hardcoded subtitles burned into the picture. */
    public final boolean hardsub;

    /** Separate subtitle track. */
    public final boolean softsub;

    /** Optional release notes. */
    @NonNull
    public final String description;

    /** Pre-formatted file size string; {@code "-"} when unknown. */
    @NonNull
    public final String size;

    /** Server id. 0 when unknown. */
    public final long serverId;

    /** Website id. 0 when unknown. */
    public final long websiteId;

    /** Country code of the server. Empty when none. */
    @NonNull
    public final String country;

    /** Full country name (display label). Empty when none. */
    @NonNull
    public final String countryName;

    /** Click count. */
    public final int clicks;

    /** The playable / downloadable file URL. Empty when none. */
    @NonNull
    public final String fileUrl;

    /** Kind enum derived from the audio-track flags. RAW when none are set. */
    @NonNull
    public final LinkKind kind;

    private LinkItem(@NonNull LinkItemBuilder builder) {
        this.id = builder.id;
        this.title = builder.title;
        this.episodeId = builder.episodeId;
        this.resolutionId = builder.resolutionId;
        this.resolution = builder.resolution;
        this.qualityId = builder.qualityId;
        this.quality = builder.quality;
        this.dubbed = builder.dubbed;
        this.dubAudio = builder.dubAudio;
        this.hardsub = builder.hardsub;
        this.softsub = builder.softsub;
        this.description = builder.description;
        this.size = builder.size;
        this.serverId = builder.serverId;
        this.websiteId = builder.websiteId;
        this.country = builder.country;
        this.countryName = builder.countryName;
        this.clicks = builder.clicks;
        this.fileUrl = builder.fileUrl;
        // The first set flag wins in declaration order, e.g. dubbed and softsub both set gives
        // DUBBED, and dubAudio beats all others.
        this.kind = dubAudio ? LinkKind.DUB_AUDIO
                : dubbed ? LinkKind.DUBBED
                : hardsub ? LinkKind.HARDSUB
                : softsub ? LinkKind.SOFTSUB
                : LinkKind.RAW;
    }

    /** {@code true} when a file URL is present for this link. */
    public boolean hasFileUrl() {
        return !fileUrl.isEmpty();
    }

    public boolean isIranian() {
        // Case-insensitive, so "ir" matches; an empty country never matches.
        return "IR".equalsIgnoreCase(country);
    }

    public boolean isNotDubAudio() {
        return !dubAudio;
    }

    /**
     * Title, episode, resolution and quality ids, server, website, country code and clicks are not
     * compared, so items differing only there are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LinkItem)) return false;
        LinkItem e = (LinkItem) o;
        return id == e.id
                && fileUrl.equals(e.fileUrl)
                && resolution.equals(e.resolution)
                && quality.equals(e.quality)
                && size.equals(e.size)
                && description.equals(e.description)
                && countryName.equals(e.countryName)
                && dubbed == e.dubbed
                && dubAudio == e.dubAudio
                && hardsub == e.hardsub
                && softsub == e.softsub;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits; items equal under equals share an id and so share a
        // hash.
        return (int) (id ^ (id >>> 32));
    }

    @NonNull
    @Override
    public String toString() {
        return "LinkItem{" + id + ", " + resolution + ", server " + serverId + "}";
    }

    /** Mutable staging builder for {@link LinkItem}. */
    public static final class LinkItemBuilder {

        /**
         * Defaults keep every String field non-null: "" everywhere except size, which starts as
         * the "-" placeholder.
         */
        private final long id;
        private String title = "";
        private long episodeId;
        private int resolutionId;
        private String resolution = "";
        private int qualityId;
        private String quality = "";
        private boolean dubbed;
        private boolean dubAudio;
        private boolean hardsub;
        private boolean softsub;
        private String description = "";
        private String size = "-";
        private long serverId;
        private long websiteId;
        private String country = "";
        private String countryName = "";
        private int clicks;
        private String fileUrl = "";

        public LinkItemBuilder(long id) {
            this.id = id;
        }

        /**
         * @return a new {@code LinkItem} carrying the builder's current values
         */
        @NonNull
        public LinkItem build() {
            // Each call makes a new item from the current values, so one builder can produce
            // several items.
            return new LinkItem(this);
        }

        @NonNull
        private static String orEmpty(@Nullable String value) {
            return value == null ? "" : value;
        }

        @NonNull
        public LinkItemBuilder withTitle(@Nullable String title) {
            this.title = orEmpty(title);
            return this;
        }

        @NonNull
        public LinkItemBuilder withEpisodeId(long episodeId) {
            this.episodeId = episodeId;
            return this;
        }

        @NonNull
        public LinkItemBuilder withResolution(int resolutionId, @Nullable String resolution) {
            this.resolutionId = resolutionId;
            this.resolution = orEmpty(resolution);
            return this;
        }

        @NonNull
        public LinkItemBuilder withQuality(int qualityId, @Nullable String quality) {
            this.qualityId = qualityId;
            this.quality = orEmpty(quality);
            return this;
        }

        @NonNull
        public LinkItemBuilder withFlags(boolean dubbed, boolean dubAudio,
                                         boolean hardsub, boolean softsub) {
            this.dubbed = dubbed;
            this.dubAudio = dubAudio;
            this.hardsub = hardsub;
            this.softsub = softsub;
            return this;
        }

        @NonNull
        public LinkItemBuilder withDescription(@Nullable String description) {
            this.description = orEmpty(description);
            return this;
        }

        /**
         * @param size pre-formatted size string; null / empty becomes {@code "-"}
         */
        @NonNull
        public LinkItemBuilder withSize(@Nullable String size) {
            // An empty size also becomes "-", which the summary line then drops.
            this.size = (size == null || size.isEmpty()) ? "-" : size;
            return this;
        }

        @NonNull
        public LinkItemBuilder withServer(long serverId,
                                          @Nullable String country,
                                          @Nullable String countryName) {
            this.serverId = serverId;
            this.country = orEmpty(country);
            this.countryName = orEmpty(countryName);
            return this;
        }

        @NonNull
        public LinkItemBuilder withWebsiteId(long websiteId) {
            this.websiteId = websiteId;
            return this;
        }

        @NonNull
        public LinkItemBuilder withClicks(int clicks) {
            this.clicks = clicks;
            return this;
        }

        @NonNull
        public LinkItemBuilder withFileUrl(@Nullable String fileUrl) {
            this.fileUrl = orEmpty(fileUrl);
            return this;
        }
    }
}
