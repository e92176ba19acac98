package app.links;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenledor.android.models.SubtitleModel;
import com.zenledor.android.models.links.SubtitleDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable subtitle entry. {@link #fromDtos(List)} builds items from the server
 * {@link SubtitleDto} list and {@link #toModels(List)} converts items into
 * {@code SubtitleModel}s.
 *
 * <p>Every field is {@code final}. {@code CREATOR.createFromParcel} reconstructs
 * through the private {@link #SubtitleItem(android.os.Parcel)} constructor.
 */
public final class SubtitleItem implements Parcelable {

    public final long id;

    /** Language id. */
    public final long languageId;

    /** Display language label. Never null. */
    @NonNull
    public final String languageName;

    /** Subtitle file URL. Never null. */
    @NonNull
    public final String url;

    /** Optional name. Empty when absent. */
    @NonNull
    public final String name;

    /** Optional quality label; may be null. */
    @Nullable
    public final String quality;

    public final boolean dubbed;

    /** Subtitle file format; may be null. */
    @Nullable
    public final String format;

    /**
     * Full-arg constructor. {@code languageName}, {@code url} and {@code name}
     * are null-coalesced to {@code ""}.
     *
     * @param id           subtitle id
     * @param languageId   language id
     * @param languageName display label; null becomes {@code ""}
     * @param url          file URL; null becomes {@code ""}
     * @param name         optional name; null becomes {@code ""}
     * @param quality      optional quality label (nullable, no coalesce)
     * @param dubbed       dubbed flag
     * @param format       file format (nullable, no coalesce)
     */
    public SubtitleItem(long id, long languageId,
                        @Nullable String languageName, @Nullable String url,
                        @Nullable String name, @Nullable String quality,
                        boolean dubbed, @Nullable String format) {
        this.id = id;
        this.languageId = languageId;
        // Coalesced here, so items read back from a Parcel also hold "" rather than null.
        this.languageName = languageName == null ? "" : languageName;
        this.url = url == null ? "" : url;
        this.name = name == null ? "" : name;
        this.quality = quality;
        this.dubbed = dubbed;
        this.format = format;
    }

    /**
     * Typed batch transform from {@link SubtitleDto}. An empty input list yields
     * an empty output list.
     *
     * @param src DTO list (must not be null)
     * @return typed Parcelable list; same length as {@code src}
     */
    @NonNull
    public static ArrayList<SubtitleItem> fromDtos(@NonNull List<SubtitleDto> src) {
        // Output keeps input order and length; no entry is skipped or merged.
        ArrayList<SubtitleItem> out = new ArrayList<>(src.size());
        for (SubtitleDto s : src) {
            out.add(new SubtitleItem(
                    s.id,
                    s.languageId,
                    s.languageName,
                    s.url,
                    s.name,
                    s.quality,
                    s.dubbed,
                    s.format));
        }
        return out;
    }

    /**
     * Converts a {@code List<SubtitleItem>} to a list of {@link SubtitleModel}
     * carrying the id, language, language id and URL. Never returns null.
     *
     * @param src typed list (must not be null)
     * @return parallel list of {@code SubtitleModel} instances
     */
    @SuppressWarnings("rawtypes")
    @NonNull
    public static List toModels(
            @NonNull List<SubtitleItem> src) {
        // Only id, language name, language id and URL carry over; name, quality, dubbed and format
        // are dropped.
        List<SubtitleModel> out = new ArrayList<>(src.size());
        for (SubtitleItem s : src) {
            SubtitleModel m = new SubtitleModel();
            // The long id is stored as its decimal string.
            m.setSubtitleId(String.valueOf(s.id));
            m.setLanguage(s.languageName);
            m.setLanguageId(s.languageId);
            m.setUrl(s.url);
            out.add(m);
        }
        return out;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must exactly match the read order in the Parcel constructor, or
        // fields land in the wrong slots.
        dest.writeLong(id);
        dest.writeLong(languageId);
        dest.writeString(languageName);
        dest.writeString(url);
        dest.writeString(name);
        dest.writeString(quality);
        // The boolean is written as 1 or 0; any other int reads back as false.
        dest.writeInt(dubbed ? 1 : 0);
        dest.writeString(format);
    }

    public static final Creator<SubtitleItem> CREATOR =
            new Creator<SubtitleItem>() {
                @Override
                public SubtitleItem createFromParcel(Parcel in) {
                    return new SubtitleItem(in);
                }

                @Override
                public SubtitleItem[] newArray(int size) {
                    return new SubtitleItem[size];
                }
            };

    private SubtitleItem(@NonNull Parcel in) {
        // Java evaluates arguments left to right, so these reads run in the same order as
        // writeToParcel.
        this(in.readLong(),
                in.readLong(),
                in.readString(),
                in.readString(),
                in.readString(),
                in.readString(),
                in.readInt() == 1,
                in.readString());
    }
}
