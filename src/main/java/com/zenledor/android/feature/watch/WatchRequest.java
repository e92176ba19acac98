/*
 * Carries what the watch screen needs to open (item, playback option, title details and mode)
 * across an Android Parcel. Callers build it with the public constructor or forDownload, and
 * CREATOR rebuilds it by reading the fields back in the order writeToParcel wrote them. Both
 * public construction paths leave label null.
 */
package com.zenledor.android.feature.watch;

import app.links.MediaItem;
import app.links.PlaybackOption;
import app.model.parcel.TitleInfo;

import android.os.Parcel;

/**
 * Parcelable request to open the watch screen: item, playback option, title details
 * and mode, with an optional label.
 */
public final class WatchRequest implements android.os.Parcelable {

  /**
   * Modes go into the parcel by constant name, so renaming a constant makes valueOf reject parcels
   * that were written with the old name.
   */
  public enum WatchMode {
    LINKS,
    DETAILS,
    TRAILER,
    DOWNLOAD
  }

  public final MediaItem item;
  public final PlaybackOption playback;
  public final TitleInfo detail;
  public final WatchMode mode;
  /**
   * Optional label; may be null.
   */
  public final String label;

  public WatchRequest(MediaItem item, PlaybackOption playback, TitleInfo detail, WatchMode mode) {
    this(item, playback, detail, mode, null);
  }

  private WatchRequest(MediaItem item, PlaybackOption playback, TitleInfo detail, WatchMode mode,
                       String label) {
    this.item = item;
    this.playback = playback;
    this.detail = detail;
    this.mode = mode;
    this.label = label;
  }

  // Request in download mode.
  public static WatchRequest forDownload(MediaItem item, PlaybackOption playback,
                                         TitleInfo detail) {
    return new WatchRequest(item, playback, detail, WatchMode.DOWNLOAD, null);
  }

  public boolean isDownload() {
    return mode == WatchMode.DOWNLOAD;
  }

  public boolean isTrailer() {
    return mode == WatchMode.TRAILER;
  }

  /**
   * Reads item, playback, detail, mode name and label in exactly the order writeToParcel writes
   * them. Changing either order misaligns every later field.
   */
  private WatchRequest(Parcel in) {
    this((MediaItem) in.readParcelable(MediaItem.class.getClassLoader()),
        in.readParcelable(PlaybackOption.class.getClassLoader()),
        in.readParcelable(TitleInfo.class.getClassLoader()),
        WatchMode.valueOf(in.readString()),
        in.readString());
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(item, flags);
    dest.writeParcelable(playback, flags);
    dest.writeParcelable(detail, flags);
    dest.writeString(mode.name());
    dest.writeString(label);
  }

  public static final Creator<WatchRequest> CREATOR = new Creator<WatchRequest>() {
    @Override
    public WatchRequest createFromParcel(Parcel in) {
      return new WatchRequest(in);
    }

    @Override
    public WatchRequest[] newArray(int size) {
      return new WatchRequest[size];
    }
  };
}
