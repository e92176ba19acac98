/*
 * Carries a title's data between Android components as a Parcelable: its ids and strings, optional
 * ad data, watermark and premium flags, and seasons. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, so the two must change together. extraInfo is
 * written as a presence int followed by five strings. Seasons are flattened into three parallel
 * arrays by seasonsToArrays and rebuilt by arraysToSeasons. fromItem and toSummary convert from a
 * MediaItem and to a SectionDelegate.
 */
package app.model.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenledor.android.models.single_details.SeasonRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.links.MediaItem;

import app.player2.AdData;
import app.player2.SectionDelegate;

/**
 * Immutable title data. Null strings become "", and seasons become an unmodifiable view, or an
 * empty list when null. extraInfo and watermarkLink may stay null.
 */
public final class TitleInfo implements Parcelable {

    public final String id;
    public final String type;
    public final String title;
    public final String posterUrl;
    public final AdData extraInfo;
    public final boolean showWatermark;
    public final String watermarkLink;
    public final boolean premium;
    /**
     * Because this is a view over the list passed in, later changes to that list still show
     * through here.
     */
    public final List<SeasonRef> seasons;

    public TitleInfo(String id, String type, String title,
                     String posterUrl, AdData extraInfo, boolean showWatermark,
                     String watermarkLink, boolean premium, List<SeasonRef> seasons) {
        this.id = id != null ? id : "";
        this.type = type != null ? type : "";
        this.title = title != null ? title : "";
        this.posterUrl = posterUrl != null ? posterUrl : "";
        this.extraInfo = extraInfo;
        this.showWatermark = showWatermark;
        this.watermarkLink = watermarkLink;
        this.premium = premium;
        this.seasons = seasons != null
                ? Collections.unmodifiableList(seasons)
                : Collections.<SeasonRef>emptyList();
    }

    /** A minimal TitleInfo built from a media item, with no extra metadata. */
    public static TitleInfo fromItem(MediaItem item) {
        // The result has no extra info, shows no watermark, is not premium and has no seasons.
        return new TitleInfo(item.id, item.type, item.title, "", null, false, null, false,
                Collections.<SeasonRef>emptyList());
    }

    /**
     * The four strings passed on are never null, because the constructor replaced null with "".
     */
    public SectionDelegate toSummary() {
        return new SectionDelegate(id, type, title, posterUrl);
    }

    private TitleInfo(Parcel in) {
        // Arguments are evaluated left to right, which matches the write order; the booleans come
        // back as ints, where 1 means true.
        this(
                in.readString(),
                in.readString(),
                in.readString(),
                in.readString(),
                readExtra(in),
                in.readInt() == 1,
                in.readString(),
                in.readInt() == 1,
                readSeasons(in));
    }

    /**
     * A 0 flag means no ad data; otherwise five strings follow in the order first to fifth, as
     * writeToParcel wrote them.
     */
    private static AdData readExtra(Parcel in) {
        return in.readInt() == 0 ? null : new AdData(
                in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString());
    }

    private static List<SeasonRef> readSeasons(Parcel in) {
        // The three arrays are read in the order they were written, and their lengths are expected
        // to match.
        long[] ids = in.createLongArray();
        int[] numbers = in.createIntArray();
        String[] titles = in.createStringArray();
        return arraysToSeasons(new SeasonArrays(ids, numbers, titles));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(posterUrl);
        // The int flag lets the reader know whether five strings follow.
        if (extraInfo == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(extraInfo.first);
            dest.writeString(extraInfo.second);
            dest.writeString(extraInfo.third);
            dest.writeString(extraInfo.fourth);
            dest.writeString(extraInfo.fifth);
        }
        dest.writeInt(showWatermark ? 1 : 0);
        // watermarkLink can be null here, and Parcel stores that null as such.
        dest.writeString(watermarkLink);
        dest.writeInt(premium ? 1 : 0);
        // Two seasons {10, 1, "S1"} and {11, 2, "S2"} are written as ids [10, 11], numbers [1, 2]
        // and titles ["S1", "S2"].
        SeasonArrays parts = seasonsToArrays(seasons);
        dest.writeLongArray(parts.ids);
        dest.writeIntArray(parts.numbers);
        dest.writeStringArray(parts.titles);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this public static CREATOR to rebuild instances, and it delegates to the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<TitleInfo> CREATOR = new Parcelable.Creator<TitleInfo>() {
        @Override
        public TitleInfo createFromParcel(Parcel in) {
            return new TitleInfo(in);
        }

        @Override
        public TitleInfo[] newArray(int size) {
            return new TitleInfo[size];
        }
    };

    /**
     * The parallel arrays {@link #writeToParcel} flattens
     * {@link SeasonRef} into, one array per field.
     */
    public static final class SeasonArrays {
        final long[] ids;
        final int[] numbers;
        final String[] titles;

        SeasonArrays(long[] ids, int[] numbers, String[] titles) {
            this.ids = ids;
            this.numbers = numbers;
            this.titles = titles;
        }
    }

    /**
     * seasons is never null here, because the constructor replaced null with an empty list.
     */
    static SeasonArrays seasonsToArrays(List<SeasonRef> seasons) {
        int count = seasons.size();
        long[] ids = new long[count];
        int[] numbers = new int[count];
        String[] titles = new String[count];
        for (int i = 0; i < count; i++) {
            SeasonRef ref = seasons.get(i);
            ids[i] = ref.id;
            numbers[i] = ref.number;
            titles[i] = ref.title;
        }
        return new SeasonArrays(ids, numbers, titles);
    }

    /**
     * The element count comes from ids alone; numbers and titles must be at least as long or
     * indexing fails. Each element gets a new SeasonRef, and the constructor later wraps the
     * mutable list that is returned.
     */
    static List<SeasonRef> arraysToSeasons(SeasonArrays parts) {
        List<SeasonRef> out = new ArrayList<SeasonRef>(parts.ids.length);
        for (int i = 0; i < parts.ids.length; i++) {
            SeasonRef ref = new SeasonRef();
            ref.id = parts.ids[i];
            ref.number = parts.numbers[i];
            ref.title = parts.titles[i];
            out.add(ref);
        }
        return out;
    }
}
