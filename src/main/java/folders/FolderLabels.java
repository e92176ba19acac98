/*
 * Wraps a trimmed name in guillemets, the form FolderPrompts and FolderResults put into their
 * messages.
 */
package folders;

/**
 * Quotes a folder name or title for use inside a sentence.
 */
public final class FolderLabels {

    private FolderLabels() {
    }

    /** Example: "Drama" gives «Drama»; null gives «». */
    public static String format(String name) {
        return "\u00AB" + (name == null ? "" : name.trim()) + "\u00BB";
    }
}
