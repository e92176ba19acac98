package app.links;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenledor.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Links page selected data used to start playback
 *
 */
public final class PlaybackOption implements Parcelable {

    public final long startPosition;
    public final long resumePosition;
    public final int index;
    public final String title;
    public final String kind;
    public final String provider;
    public final int quality;
    public final long size;
    public final long linkId;
    public final List<SubtitleItem> tags;
    public final String subtitle;

    public final String label;

    public PlaybackOption(final long linkId, final long episodeId, final int episodeNumber,
                          final String fileUrl, final String label, final String linkKind,
                          final int resolutionId, final long serverId, final long websiteId,
                          final List<SubtitleItem> subtitles, final String resolution) {
        // The link title defaults to empty text.
        this(linkId, episodeId, episodeNumber, fileUrl, label, linkKind, resolutionId, serverId, websiteId, subtitles, resolution, "");
    }

    public PlaybackOption(final long linkId, final long episodeId, final int episodeNumber,
                          final String fileUrl, final String label, final String linkKind,
                          final int resolutionId, final long serverId, final long websiteId,
                          final List<SubtitleItem> subtitles, final String resolution, final String linkTitle) {
        this.startPosition = linkId;
        this.resumePosition = episodeId;
        this.index = episodeNumber;
        this.title = fileUrl;
        this.kind = label;
        this.provider = linkKind;
        this.quality = resolutionId;
        this.size = serverId;
        this.linkId = websiteId;
        this.tags = subtitles;
        // subtitle and label are never null; tags is stored as given.
        this.subtitle = (resolution == null) ? "" : resolution;
        this.label = (linkTitle != null) ? linkTitle : "";
    }

    /**
     * {@link #resumePosition} as text when it is set, else {@link #startPosition}
     *
     * @return the value as text
     */
    public String getPositionText() {
        // e.g. resumePosition 0 and startPosition 42 give "42".
        return String.valueOf(hasResumePosition() ? resumePosition : startPosition);
    }

    public boolean hasResumePosition() {
        // 0 means there is no resume position.
        return resumePosition != 0;
    }

    public static PlaybackOption create(final LinkItem link, final int index,
                                        final List tags, final String label) {
        // Field mapping: id to startPosition, episodeId to resumePosition, fileUrl to title, label
        // to kind, kind name to provider, resolutionId to quality, serverId to size, websiteId to
        // linkId, resolution to subtitle, link title to label. StreamSelector.Query.fromSelection
        // and PlaybackLauncher read these fields back.
        return new PlaybackOption(link.id, link.episodeId, index,
                                link.fileUrl, label, link.kind.name(), link.resolutionId, link.serverId, link.websiteId,
                                SubtitleItem.fromDtos(tags), link.resolution, link.title);
    }

    public static String formatLabel(final Context context, final LinkItem link) {
        // The server id is passed as text; trim drops spaces at either end of the result.
        return context.getString(R.string.playbackOptionLabel, link.resolution, link.quality, String.valueOf(link.serverId)).trim();
    }

    public static PlaybackOption fromLink(final Context context, final LinkItem link, final int index,
                                        final List tags) {
        return create(link, index, tags, formatLabel(context, link));
    }

    private PlaybackOption(final Parcel parcel) {
        // Read order must match writeToParcel field for field; adding a field means changing both.
        this.startPosition = parcel.readLong();
        this.resumePosition = parcel.readLong();
        this.index = parcel.readInt();
        this.title = parcel.readString();
        this.kind = parcel.readString();
        this.provider = parcel.readString();
        this.quality = parcel.readInt();
        this.size = parcel.readLong();
        this.linkId = parcel.readLong();
        // tags is rebuilt as a new ArrayList filled from the parcel.
        this.tags = new ArrayList<>();
        parcel.readTypedList(this.tags, SubtitleItem.CREATOR);
        this.subtitle = parcel.readString();
        final String parsedLabel = parcel.readString();
        // A null label from the parcel becomes empty text, as in the constructor.
        this.label = (parsedLabel == null) ? "" : parsedLabel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeLong(startPosition);
        out.writeLong(resumePosition);
        out.writeInt(index);
        out.writeString(title);
        out.writeString(kind);
        out.writeString(provider);
        out.writeInt(quality);
        out.writeLong(size);
        out.writeLong(linkId);
        out.writeTypedList(tags);
        out.writeString(subtitle);
        out.writeString(label);
    }

    public static final Creator<PlaybackOption> CREATOR = new Creator<PlaybackOption>() {

        @Override
        public PlaybackOption createFromParcel(final Parcel source) {
            return new PlaybackOption(source);
        }

        @Override
        public PlaybackOption[] newArray(final int size) {
            return new PlaybackOption[size];
        }
    };
}
