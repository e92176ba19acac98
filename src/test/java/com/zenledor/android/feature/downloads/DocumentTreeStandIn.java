/*
 * Serves a picked folder tree for the downloads tests. onCreate adds the folder itself as row 1,
 * so the tree URI built with document id 1 points at it. Every createDocument call adds a row
 * through the inherited insert and answers with a document URI under the caller's tree. The bytes
 * land in the superclass's temporary folder, and length reads them back.
 */
package com.zenledor.android.feature.downloads;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Test stand-in for a documents provider holding the folder a user picks in the system folder picker, which
 * Robolectric lacks: document 1 is that folder, and the files created in it are rows as in MediaStoreStandIn.
 */
public class DocumentTreeStandIn extends MediaStoreStandIn {

    @Override
    public boolean onCreate() {
        super.onCreate();
        // Must be the first row: ids start at 1, which matches the "1" that tree puts in the URI.
        row("Movies");
        return true;
    }

    /** The picked folder's tree, as the picker hands it back. */
    public static Uri tree(String authority) {
        return DocumentsContract.buildTreeDocumentUri(authority, "1");
    }

    /** DocumentsContract.createDocument: a new file in the folder the call names. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("android:createDocument".equals(method)) {
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            long id = row(extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
            // Built on the parent tree, so the new URI keeps this provider's authority and the
            // caller's tree, and its last segment is the new row's id.
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, String.valueOf(id)));
        }
        // Any other method gets an empty bundle.
        return out;
    }

    private long row(String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // insert ignores the URI it is given; only the id is taken from the URI it returns.
        return ContentUris.parseId(insert(null, values));
    }
}
