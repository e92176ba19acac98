package app.downloads.storage;

/** The kind of volume a download folder is on. */
public enum VolumeType {
    /** The device's primary shared storage. */
    INTERNAL,
    /** A removable volume such as an SD card. */
    REMOVABLE,
    /** A folder of another documents provider. */
    OTHER
}
