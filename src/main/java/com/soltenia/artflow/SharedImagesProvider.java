/*
 * A ContentProvider that serves files from a "share" folder inside the app's cache path.
 * resolveSharedFile turns each URI path into a file and rejects names that resolve outside that
 * folder as well as files that do not exist. getType guesses the MIME type from the extension,
 * query returns a one-row cursor of name, size and path, and openFile opens the file with flags
 * mapped from the mode string. insert, update and delete change nothing.
 */
package com.soltenia.artflow;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SharedImagesProvider extends ContentProvider {

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletion is not supported here; it always reports zero rows.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		File file = resolveSharedFile(uri);
		String type = null;
		if (file != null) {
			// The extension is the text after the last dot. For example, "sketch.png" gives "png",
			// which MimeTypeMap maps to image/png. Unresolved files, names without a dot and
			// unknown extensions fall back to application/octet-stream.
			int dot = file.getName().lastIndexOf('.');
			if (dot >= 0) {
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
						file.getName().substring(dot + 1));
			}
		}
		if (type == null) {
			type = "application/octet-stream";
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// There is nothing to prepare; returning true reports that the provider loaded.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// only SIZE, DATA and DISPLAY_NAME are served, other requested columns
		// are skipped
		File file = resolveSharedFile(uri);
		if (file == null) {
			// A URI that does not resolve yields a null cursor instead of an empty one.
			return null;
		}
		int idx = 0;
		if (projection == null) {
			// A null projection returns only the DATA column.
			projection = PROJECTION;
		}
		String[] colNames = new String[projection.length];
		Object[] colValues = new Object[projection.length];
		// idx counts only recognized columns, so the arrays can be longer than what is used. For
		// example, {DISPLAY_NAME, "x", SIZE} gives idx 2 with DISPLAY_NAME and SIZE. A repeated
		// name produces a repeated column.
		for (String proj : projection) {
			if (OpenableColumns.DISPLAY_NAME.equals(proj)) {
				colNames[idx] = OpenableColumns.DISPLAY_NAME;
				colValues[idx++] = file.getName();
			} else if (OpenableColumns.SIZE.equals(proj)) {
				colNames[idx] = OpenableColumns.SIZE;
				colValues[idx++] = file.length();
			} else if (MediaStore.MediaColumns.DATA.equals(proj)) {
				colNames[idx] = MediaStore.MediaColumns.DATA;
				colValues[idx++] = file.getAbsolutePath();
			}
		}
		// Trimming to idx gives the cursor exactly the matched columns. An idx of 0 yields a
		// one-row cursor with no columns.
		String[] actualProjection = new String[idx];
		System.arraycopy(colNames, 0, actualProjection, 0, idx);
		Object[] actualValues = new Object[idx];
		System.arraycopy(colValues, 0, actualValues, 0, idx);
		MatrixCursor matrixCursor = new MatrixCursor(actualProjection, 1);
		matrixCursor.addRow(actualValues);
		return matrixCursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	private static File resolveSharedFile(Uri uri) {
		String path = uri.getEncodedPath();
		if (path != null && !path.isEmpty()) {
			// The leading "/" is dropped and the rest is decoded, so "/my%20art.png" becomes "my
			// art.png". Slashes inside the name reach subfolders of share.
			String name = Uri.decode(path.substring(1));
			File shareDir = new File(FsUtils.getCachePath(), "share");
			File file = new File(shareDir, name);
			try {
				// The trailing separator stops a sibling such as "share2" from passing the prefix
				// test. It also rejects the share folder itself: path "/" gives an empty name, and
				// ".../share" does not start with ".../share/". Names like "../x" canonicalize
				// outside the folder and are rejected too.
				String basePath = shareDir.getCanonicalPath();
				if (!basePath.endsWith(File.separator)) {
					basePath += File.separator;
				}
				if (!file.getCanonicalPath().startsWith(basePath)) {
					return null;
				}
			} catch (IOException e) {
				// Any failure to canonicalize is treated as no file.
				return null;
			}
			// Because the file must already exist, the create flags in openFile never produce a
			// new file through this provider.
			if (file.exists()) {
				return file;
			}
		}
		return null;
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		File file = resolveSharedFile(uri);
		int fileModeFlags = 0;
		// The mode is checked before the file, so an invalid mode throws IllegalArgumentException
		// even when the URI does not resolve.
		if ("r".equals(mode)) {
			fileModeFlags = ParcelFileDescriptor.MODE_READ_ONLY;
		} else if ("w".equals(mode) || "wt".equals(mode)) {
			fileModeFlags = ParcelFileDescriptor.MODE_CREATE
					| ParcelFileDescriptor.MODE_TRUNCATE
					| ParcelFileDescriptor.MODE_WRITE_ONLY;
		} else if ("wa".equals(mode)) {
			fileModeFlags = ParcelFileDescriptor.MODE_WRITE_ONLY
					| ParcelFileDescriptor.MODE_CREATE
					| ParcelFileDescriptor.MODE_APPEND;
		} else if ("rw".equals(mode)) {
			fileModeFlags = ParcelFileDescriptor.MODE_READ_WRITE
					| ParcelFileDescriptor.MODE_CREATE;
		} else if ("rwt".equals(mode)) {
		  fileModeFlags = ParcelFileDescriptor.MODE_READ_WRITE
				  | ParcelFileDescriptor.MODE_CREATE
				  | ParcelFileDescriptor.MODE_TRUNCATE;
		} else {
			throw new IllegalArgumentException("Invalid mode: " + mode);
		}
		if (file == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(file, fileModeFlags);
	}

	/**
	 * The default projection used when a query passes null.
	 */
	private final static String[] PROJECTION = { MediaStore.MediaColumns.DATA };
}
