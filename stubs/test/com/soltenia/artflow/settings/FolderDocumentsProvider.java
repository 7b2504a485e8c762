// Stand-in for the device's storage documents provider behind ACTION_OPEN_DOCUMENT_TREE: it
// serves one folder of the test's file system as a document tree (document and children URIs,
// the columns DocumentFile reads, and reading a file).
package com.soltenia.artflow.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Serves the folder in root as a document tree: query lists a document or its children, and
 * openFile waits on gate before reading.
 */
public class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.soltenia.test.documents";
    /** The folder served; a document id is the path from the folder's parent (root: its name). */
    public static File root;
    /** While closed, reading a file waits (a slow device). */
    public static CountDownLatch gate = new CountDownLatch(0);

    private static File file(String id) {
        return new File(root.getParentFile(), id);
    }

    private static void add(MatrixCursor c, String[] columns, String id) {
        final File f = file(id);
        final Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            switch (columns[i]) {
                case Document.COLUMN_DOCUMENT_ID: row[i] = id; break;
                case Document.COLUMN_DISPLAY_NAME: row[i] = f.getName(); break;
                case Document.COLUMN_MIME_TYPE:
                    row[i] = f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
                    break;
                case Document.COLUMN_SIZE: row[i] = f.length(); break;
                case Document.COLUMN_LAST_MODIFIED: row[i] = f.lastModified(); break;
                default: row[i] = 0; break;
            }
        }
        c.addRow(row);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** content://AUTHORITY/tree/ID/document/ID[/children] */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        final List<String> path = uri.getPathSegments();
        final String id = path.get(3);
        final MatrixCursor c = new MatrixCursor(projection);
        if (path.size() > 4) {
            for (String name : file(id).list()) {
                add(c, projection, id + "/" + name);
            }
        } else {
            add(c, projection, id);
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            gate.await();
        } catch (InterruptedException e) {
            throw new FileNotFoundException();
        }
        // The mode argument is ignored and the file always opens read-only, whereas a real
        // documents provider opens it in the mode asked for.
        return ParcelFileDescriptor.open(file(uri.getPathSegments().get(3)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Returns null here, whereas a DocumentsProvider answers with the document's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
