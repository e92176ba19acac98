package app.playback;

import android.os.Parcel;
import android.os.Parcelable;

import app.links.MediaItem;

/**
 * An episode picked in a season list: the season (id, number, title) and the episode id, 0 when
 * only a season was picked. Travels as an activity result.
 */
public final class SeekTarget implements Parcelable {
    public final long seasonId;
    public final int seasonNumber;
    public final String seasonTitle;
    public final long episodeId;

    public SeekTarget(long seasonId, int seasonNumber, String seasonTitle, long episodeId) {
        this.seasonId = seasonId;
        this.seasonNumber = seasonNumber;
        this.seasonTitle = seasonTitle;
        this.episodeId = episodeId;
    }

    /** The series item positioned on this season and episode. */
    public MediaItem resolve(String seriesId, String seriesTitle) {
        return MediaItem.series(seriesId, seriesTitle, seasonId, seasonNumber, seasonTitle, episodeId);
    }

    private SeekTarget(Parcel in) {
        this(in.readLong(), in.readInt(), in.readString(), in.readLong());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(seasonId);
        out.writeInt(seasonNumber);
        out.writeString(seasonTitle);
        out.writeLong(episodeId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SeekTarget> CREATOR = new Creator<SeekTarget>() {
        @Override
        public SeekTarget createFromParcel(Parcel in) {
            return new SeekTarget(in);
        }

        @Override
        public SeekTarget[] newArray(int size) {
            return new SeekTarget[size];
        }
    };
}
