// Stand-in for the system's documents provider, which Robolectric lacks: it serves folders on disk
// as a document tree, with a file's absolute path as its document id, for the two calls that
// LauncherActivity makes: the children of a document, and opening a document. It extends
// ContentProvider because Robolectric calls the 5-argument query, which DocumentsProvider refuses.
package io.elvania.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

public class FolderDocumentsProvider extends ContentProvider {

    public static final String AUTHORITY = "io.elvania.stubs.documents";

    // The tree Uri that the folder picker hands over for dir.
    public static Uri treeUri(File dir) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    // Lists the children of the document that the Uri names.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File[] children = new File(DocumentsContract.getDocumentId(uri)).listFiles();
        if (children == null)
            return cursor;
        for (File child : children) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, child.getAbsolutePath());
            row.add(Document.COLUMN_DISPLAY_NAME, child.getName());
            row.add(Document.COLUMN_MIME_TYPE, child.isDirectory()
                    ? Document.MIME_TYPE_DIR : "application/octet-stream");
            row.add(Document.COLUMN_SIZE, child.isDirectory() ? null : child.length());
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
