/*
 * Carries what EpisodesActivity needs across an Intent as a Parcelable: the series slug and title,
 * its TitleInfo, the starting season and episode ids, and the mode. writeToParcel and the private
 * Parcel constructor must handle the fields in the same order. The mode travels as its enum name
 * and is restored with valueOf, so an unknown name throws on reading.
 */
package com.zenledor.android.feature.series;

import app.model.parcel.TitleInfo;

import android.os.Parcel;
import android.os.Parcelable;

public final class EpisodesArgs implements Parcelable {

    public enum EpisodesMode {
        BROWSE,
        PICK
    }

    public final String seriesSlug;

    public final String seriesTitle;

    public final TitleInfo seasonInfo;

    public final long seasonId;

    public final long episodeId;

    public final EpisodesMode mode;

    public EpisodesArgs(
            String seriesSlug,
            String seriesTitle,
            TitleInfo seasonInfo,
            long seasonId,
            long episodeId,
            EpisodesMode mode
    ) {
        this.seriesSlug = seriesSlug;
        // A null title becomes an empty string so headers can use it directly; the slug is stored
        // exactly as given.
        this.seriesTitle = seriesTitle == null ? "" : seriesTitle;
        this.seasonInfo = seasonInfo;
        this.seasonId = seasonId;
        this.episodeId = episodeId;
        this.mode = mode;
    }

    private EpisodesArgs(Parcel parcel) {
        this(
                parcel.readString(),
                parcel.readString(),
                parcel.readParcelable(TitleInfo.class.getClassLoader()),
                parcel.readLong(),
                parcel.readLong(),
                EpisodesMode.valueOf(parcel.readString())
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(seriesSlug);
        dest.writeString(seriesTitle);
        dest.writeParcelable(seasonInfo, flags);
        dest.writeLong(seasonId);
        dest.writeLong(episodeId);
        // name() is called on the mode here, so it must not be null when the object is parcelled.
        dest.writeString(mode.name());
    }

    public static final Creator<EpisodesArgs> CREATOR = new Creator<EpisodesArgs>() {
        @Override
        public EpisodesArgs createFromParcel(Parcel in) {
            return new EpisodesArgs(in);
        }

        @Override
        public EpisodesArgs[] newArray(int size) {
            return new EpisodesArgs[size];
        }
    };
}
