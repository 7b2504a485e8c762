// Stand-in for the system's media store (the provider behind MediaStore, authority "media"),
// which Robolectric does not run: a content provider for tests that keeps each inserted row's
// columns and writes its content to a file of its own.
package com.soltenia.artflow.export;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {

    /** The rows in insertion order; a row's id is its index plus one. */
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    private File fileOf(Uri uri) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (id < 1 || id > rows.size())
            throw new FileNotFoundException("No row " + uri);
        File dir = new File(getContext().getFilesDir(), "media");
        dir.mkdirs();
        return new File(dir, String.valueOf(id));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** All rows with the given columns (plus _id first); selection and order are not supported. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        String[] columns = new String[projection.length + 1];
        columns[0] = MediaStore.MediaColumns._ID;
        System.arraycopy(projection, 0, columns, 1, projection.length);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = new Object[columns.length];
            row[0] = i + 1;
            for (int c = 1; c < columns.length; c++)
                row[c] = rows.get(i).get(columns[c]);
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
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
