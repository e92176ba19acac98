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

    public final long linkId;
    public final long episodeId;
    public final int episodeNumber;
    public final String fileUrl;
    public final String label;
    public final String linkKind;
    public final int resolutionId;
    public final long serverId;
    public final long websiteId;
    public final List<SubtitleItem> subtitles;
    public final String resolution;

    public final String linkTitle;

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
        this.linkId = linkId;
        this.episodeId = episodeId;
        this.episodeNumber = episodeNumber;
        this.fileUrl = fileUrl;
        this.label = label;
        this.linkKind = linkKind;
        this.resolutionId = resolutionId;
        this.serverId = serverId;
        this.websiteId = websiteId;
        this.subtitles = subtitles;
        // resolution and linkTitle are never null; subtitles is stored as given.
        this.resolution = (resolution == null) ? "" : resolution;
        this.linkTitle = (linkTitle != null) ? linkTitle : "";
    }

    /**
     * {@link #episodeId} as text when it is set, else {@link #linkId}
     *
     * @return the value as text
     */
    public String getEpisodeOrLinkIdText() {
        // e.g. episodeId 0 and linkId 42 give "42".
        return String.valueOf(hasEpisodeId() ? episodeId : linkId);
    }

    public boolean hasEpisodeId() {
        // 0 means there is no episode id.
        return episodeId != 0;
    }

    public static PlaybackOption create(final LinkItem link, final int episodeNumber,
                                        final List subtitles, final String label) {
        // Field mapping: id to linkId, episodeId to episodeId, fileUrl to fileUrl, label
        // to label, kind name to linkKind, resolutionId to resolutionId, serverId to serverId, websiteId to
        // websiteId, resolution to resolution, link title to linkTitle. StreamSelector.Query.fromSelection
        // and PlaybackLauncher read these fields back.
        return new PlaybackOption(link.id, link.episodeId, episodeNumber,
                                link.fileUrl, label, link.kind.name(), link.resolutionId, link.serverId, link.websiteId,
                                SubtitleItem.fromDtos(subtitles), link.resolution, link.title);
    }

    public static String formatLabel(final Context context, final LinkItem link) {
        // The server id is passed as text; trim drops spaces at either end of the result.
        return context.getString(R.string.playbackOptionLabel, link.resolution, link.quality, String.valueOf(link.serverId)).trim();
    }

    public static PlaybackOption fromLink(final Context context, final LinkItem link, final int episodeNumber,
                                        final List subtitles) {
        return create(link, episodeNumber, subtitles, formatLabel(context, link));
    }

    private PlaybackOption(final Parcel parcel) {
        // Read order must match writeToParcel field for field; adding a field means changing both.
        this.linkId = parcel.readLong();
        this.episodeId = parcel.readLong();
        this.episodeNumber = parcel.readInt();
        this.fileUrl = parcel.readString();
        this.label = parcel.readString();
        this.linkKind = parcel.readString();
        this.resolutionId = parcel.readInt();
        this.serverId = parcel.readLong();
        this.websiteId = parcel.readLong();
        // subtitles is rebuilt as a new ArrayList filled from the parcel.
        this.subtitles = new ArrayList<>();
        parcel.readTypedList(this.subtitles, SubtitleItem.CREATOR);
        this.resolution = parcel.readString();
        final String parsedLinkTitle = parcel.readString();
        // A null link title from the parcel becomes empty text, as in the constructor.
        this.linkTitle = (parsedLinkTitle == null) ? "" : parsedLinkTitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeLong(linkId);
        out.writeLong(episodeId);
        out.writeInt(episodeNumber);
        out.writeString(fileUrl);
        out.writeString(label);
        out.writeString(linkKind);
        out.writeInt(resolutionId);
        out.writeLong(serverId);
        out.writeLong(websiteId);
        out.writeTypedList(subtitles);
        out.writeString(resolution);
        out.writeString(linkTitle);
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
