/*
 * Maps the saved folder choice and the SDK level to one of three storage kinds.
 */
package app.downloads.storage;

/** Which storage a download goes to, from the chosen folder URI and the SDK level. */
public enum StorageKind {
    /** A folder the user picked (SAF tree). */
    TREE,
    /** The MediaStore downloads collection (Android 10+). */
    MEDIA_STORE,
    /** The shared Download folder written directly; needs the write permission. */
    LEGACY;

    /**
     * A non-empty folderUri always wins. Otherwise SDK 29 or above gives MEDIA_STORE, so a null
     * folderUri gives MEDIA_STORE on 29 and LEGACY on 28.
     */
    public static StorageKind select(String folderUri, int sdk) {
        if (folderUri != null && !folderUri.isEmpty()) {
            return TREE;
        }
        return sdk >= 29 ? MEDIA_STORE : LEGACY;
    }
}
