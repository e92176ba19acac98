/*
 * Stores downloads as documents inside a folder tree the user granted through the Storage Access
 * Framework. Every operation goes through DocumentsContract and the ContentResolver, starting from
 * the folder's own document URI built from the tree URI. supportsSeek checks that the persisted
 * write grant and the folder still exist, and getVolumeStats finds the provider root that contains
 * the folder. createFile makes a new document in the folder, and its URI string names the file in
 * later calls. scanMedia does nothing, since the provider indexes its own documents.
 */
package app.downloads.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Files in a folder the user picked through the system folder picker (a SAF document tree). */
public final class TreeStorage implements StorageBackend {
    /**
     * Authority of the system external storage provider. Only that provider's roots are split into
     * INTERNAL and REMOVABLE.
     */
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    private final ContentResolver resolver;
    private final Uri treeUri;

    public TreeStorage(Context context, Uri treeUri) {
        this.resolver = context.getContentResolver();
        this.treeUri = treeUri;
    }

    private Uri folderDocument() {
        // The tree URI names the grant, not a document. This builds the URI of the folder document
        // itself, which queries and createDocument need.
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
    }

    /** The folder's name as the provider shows it, or null when it cannot be read. */
    public String displayName() {
        try {
            return StorageUtils.queryString(resolver, folderDocument(), DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public boolean exists(String uri) {
        try {
            // Any row with a document ID counts as present. A missing document, lost access or a
            // malformed URI all give false.
            return StorageUtils.queryString(resolver, Uri.parse(uri), DocumentsContract.Document.COLUMN_DOCUMENT_ID) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public boolean delete(String uri) {
        try {
            // Both the declared FileNotFoundException and runtime failures end as false, which
            // keeps the never-throws rule of StorageBackend.delete.
            return DocumentsContract.deleteDocument(resolver, Uri.parse(uri));
        } catch (FileNotFoundException | RuntimeException e) {
            return false;
        }
    }

    /** The write grant on the folder is still held and the folder is still there. */
    @Override
    public boolean supportsSeek() {
        // Only a grant whose URI equals treeUri exactly and allows writing counts. The first such
        // grant decides, by asking whether the folder document can still be queried.
        for (UriPermission permission : resolver.getPersistedUriPermissions()) {
            if (permission.getUri().equals(treeUri) && permission.isWritePermission()) {
                try {
                    return exists(folderDocument().toString());
                } catch (RuntimeException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /** Figures of the provider root that holds the folder. */
    @Override
    public StorageResolver.VolumeStats getVolumeStats() {
        String authority = treeUri.getAuthority();
        // Lists every root of the tree's provider. A null cursor or a provider failure gives null.
        try (Cursor cursor = resolver.query(DocumentsContract.buildRootsUri(authority), null, null, null, null)) {
            if (cursor == null) return null;
            String documentId = DocumentsContract.getTreeDocumentId(treeUri);
            int rootIdColumn = cursor.getColumnIndex(DocumentsContract.Root.COLUMN_ROOT_ID);
            int documentColumn = cursor.getColumnIndex(DocumentsContract.Root.COLUMN_DOCUMENT_ID);
            int freeColumn = cursor.getColumnIndex(DocumentsContract.Root.COLUMN_AVAILABLE_BYTES);
            // Capacity is looked up by name. When the column is missing or null, the total is
            // reported as 0.
            int totalColumn = cursor.getColumnIndex("capacity_bytes");
            while (cursor.moveToNext()) {
                String rootDocument = documentColumn < 0 ? null : cursor.getString(documentColumn);
                // A root matches when the tree's document ID starts with the root's document ID;
                // for example, a tree ID "R:Download/Z" starts with a root ID "R:". Roots without
                // a document ID or a free-byte figure are skipped, and the first match wins.
                if (rootDocument == null || !documentId.startsWith(rootDocument)
                        || freeColumn < 0 || cursor.isNull(freeColumn)) {
                    continue;
                }
                long total = totalColumn < 0 || cursor.isNull(totalColumn) ? 0L : cursor.getLong(totalColumn);
                // Only the external storage provider is split by root ID: "primary" means INTERNAL
                // and any other root means REMOVABLE. Every other provider gives OTHER.
                VolumeType type = !EXTERNAL_STORAGE_AUTHORITY.equals(authority) ? VolumeType.OTHER
                        : "primary".equals(rootIdColumn < 0 ? null : cursor.getString(rootIdColumn))
                        ? VolumeType.INTERNAL : VolumeType.REMOVABLE;
                return new StorageResolver.VolumeStats(cursor.getLong(freeColumn), total, type);
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public CreatedFile createFile(String name) throws IOException {
        // A FileNotFoundException from createDocument passes through as the declared IOException,
        // and a null URI is turned into one below. The MIME type comes from the name's extension.
        Uri created = DocumentsContract.createDocument(resolver, folderDocument(), StorageUtils.mimeTypeOf(name), name);
        if (created == null) {
            throw new IOException("cannot create " + name);
        }
        // The provider may rename the file when the name is taken.
        String actual = StorageUtils.queryString(resolver, created, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        return new CreatedFile(created, actual != null ? actual : name);
    }

    @Override
    public ChannelSink openChannel(String uri) throws IOException {
        return StorageUtils.openChannel(resolver, uri);
    }

    /** The documents provider keeps its own index, so nothing is left to do. */
    @Override
    public void scanMedia(String uri) {
    }

    @Override
    public Uri toUri(String uri) {
        return Uri.parse(uri);
    }
}
