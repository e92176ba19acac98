package app.links;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describes the media being played, passed to the watch screen
 *
 */
final public class MediaItem implements Parcelable {

    public final String type;
    public final String id;
    public final String title;
    public final long episodeId;
    public final long seasonId;
    public final int seasonNumber;
    public final String seasonTitle;

    public static MediaItem movie(final String id, final String title) {
        // A movie has no season id, season number or episode id; all are 0.
        return new MediaItem("movie", id, title, 0, 0, "", 0);
    }

    public static MediaItem series(final String id, final String title,
                                   final long seasonId, final int seasonNumber,
                                   final String seasonTitle, final long episodeId) {
        return new MediaItem("tvseries", id, title, seasonId, seasonNumber, seasonTitle, episodeId);
    }

    public boolean isSeries() {
        // Type is compared as text, so only the "tvseries" value set by series() counts.
        return "tvseries".equals(type);
    }

    private MediaItem(final String type, final String id, final String title,
                     final long seasonId, final int seasonNumber, final String seasonTitle,
                     final long episodeId) {
        this.type = type;
        this.id = id;
        // title and seasonTitle are never null; id is stored as given.
        this.title = (title == null) ? "" : title;
        this.episodeId = episodeId;
        this.seasonId = seasonId;
        this.seasonNumber = seasonNumber;
        this.seasonTitle = (seasonTitle == null) ? "" : seasonTitle;
    }

    private MediaItem(final Parcel in) {
        // Read order must match writeToParcel exactly: type, id, title, season id, season
        // number, season title, episode id.
        this(in.readString(), in.readString(), in.readString(), in.readLong(),
                in.readInt(), in.readString(), in.readLong());
    }

    public MediaItem withEpisodeId(final long episodeId) {
        // Only episodeId changes; every other field is copied.
        return new MediaItem(type, id, title, seasonId, seasonNumber, seasonTitle, episodeId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(type);
        out.writeString(id);
        out.writeString(title);
        out.writeLong(seasonId);
        out.writeInt(seasonNumber);
        out.writeString(seasonTitle);
        out.writeLong(episodeId);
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
