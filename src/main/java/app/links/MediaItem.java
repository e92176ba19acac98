package app.links;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describes the media being played, passed to the watch screen
 *
 */
final public class MediaItem implements Parcelable {

    public final String kind;
    public final String title;
    public final String subtitle;
    public final long progress;
    public final long lengthSeconds;
    public final int episodeNumber;
    public final String episodeTitle;

    public static MediaItem movie(final String title, final String subtitle) {
        // A movie has no length, episode number or progress; all are 0.
        return new MediaItem("movie", title, subtitle, 0, 0, "", 0);
    }

    public static MediaItem series(final String title, final String subtitle,
                                   final long lengthSeconds, final int episodeNumber,
                                   final String episodeTitle, final long progressTime) {
        return new MediaItem("tvseries", title, subtitle, lengthSeconds, episodeNumber, episodeTitle, progressTime);
    }

    public boolean isSeries() {
        // Kind is compared as text, so only the "tvseries" value set by series() counts.
        return "tvseries".equals(kind);
    }

    private MediaItem(final String kind, final String title, final String subtitle,
                     final long lengthSeconds, final int episodeNumber, final String episodeTitle,
                     final long progressTime) {
        this.kind = kind;
        this.title = title;
        // subtitle and episodeTitle are never null; title is stored as given.
        this.subtitle = (subtitle == null) ? "" : subtitle;
        this.progress = progressTime;
        this.lengthSeconds = lengthSeconds;
        this.episodeNumber = episodeNumber;
        this.episodeTitle = (episodeTitle == null) ? "" : episodeTitle;
    }

    private MediaItem(final Parcel in) {
        // Read order must match writeToParcel exactly: kind, title, subtitle, length, episode
        // number, episode title, progress.
        this(in.readString(), in.readString(), in.readString(), in.readLong(),
                in.readInt(), in.readString(), in.readLong());
    }

    public MediaItem withProgress(final long progress) {
        // Only progress changes; every other field is copied.
        return new MediaItem(kind, title, subtitle, lengthSeconds, episodeNumber, episodeTitle, progress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(kind);
        out.writeString(title);
        out.writeString(subtitle);
        out.writeLong(lengthSeconds);
        out.writeInt(episodeNumber);
        out.writeString(episodeTitle);
        out.writeLong(progress);
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {

        @Override
        public MediaItem createFromParcel(final Parcel source) {
            return new MediaItem(source);
        }

        @Override
        public MediaItem[] newArray(final int size) {
            return new MediaItem[size];
        }
    };
}
