/*
 * Decides whether a retried download keeps or discards its partial file.
 */
package app.downloads.storage;

/** What a retried download does with its partial file. */
public enum MoveMode {
    /** Keep writing the partial file where it is. */
    KEEP,
    /** Drop the partial file and start over in the folder now chosen. */
    MOVE;

    /** The file moves only when its storage is lost and another folder is chosen. */
    public static MoveMode select(boolean seekable, boolean sameFolder) {
        // Example: seekable false and sameFolder false give MOVE; if either is true the result is
        // KEEP.
        return !seekable && !sameFolder ? MOVE : KEEP;
    }
}
