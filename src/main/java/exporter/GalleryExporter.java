/*
 * Saves exported images where the system gallery shows them. On Android Q and later, exportFiles
 * uses saveToMediaStore, which copies each file into a new MediaStore row under Pictures/ArtFlow.
 * On older versions it uses saveToGalleryDir, which moves files into the public Pictures/ArtFlow
 * directory and asks the media scanner to index them. Both paths log single-file failures and show
 * an error toast only when no file was saved, and exportFiles shows the same toast for anything
 * thrown.
 */
package exporter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.RequiresApi;

import com.soltenia.artflow.Exporter;
import com.soltenia.artflow.Format;
import com.soltenia.artflow.FsUtils;
import com.soltenia.artflow.R;
import com.soltenia.artflow.util.ToastSnack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import strings.NameUtils;

/**
 * A Gallery exporter implementation for both scoped storage and regular storage on older versions.
 */
public final class GalleryExporter extends Exporter {

	@RequiresApi(Build.VERSION_CODES.Q)
	public static void saveToMediaStore(Activity activity, List<Pair<File, String>> files,
										 Format format) {
		ContentResolver resolver = activity.getContentResolver();
		Uri volume = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		List<Uri> uris = new ArrayList<>();

		// Insert the content in the media store
		for (Pair<File, String> f : files) {
			ContentValues values = new ContentValues();
			if (TextUtils.isEmpty(f.second)) {
				// Display names end in a minute-precision timestamp (pattern yyyyMMddkkmm, where
				// kk is the hour 1-24). The prefix is the title, or "Project" when the title is
				// null or empty; for example, title "Sky" gives "Sky " followed by the twelve
				// timestamp digits.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, "Project " + DateFormat.format
						("yyyyMMddkkmm", System.currentTimeMillis()).toString());
			} else {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, f.second + " "
						+ DateFormat.format("yyyyMMddkkmm", System.currentTimeMillis()).toString());
			}
			values.put(MediaStore.MediaColumns.MIME_TYPE, format.mime);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment
					.DIRECTORY_PICTURES + "/ArtFlow");
			// The row is created first and filled afterwards through a writable descriptor; the
			// source file is copied, not removed.
			Uri uri = resolver.insert(volume, values);

			try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w");
				 FileInputStream fis = new FileInputStream(f.first)) {
				FileCopier.copy(fis.getFD(), pfd.getFileDescriptor());
				uris.add(uri);
			} catch (IOException e) {
				Log.e("ArtFlow::GalleryExporter", "Cannot save file " + f.first + " in media " +
						"store", e);
				// Deleting the row after a failed copy keeps an empty entry out of the gallery.
				resolver.delete(uri, null, null);
			}
		}
		if (uris.isEmpty()) {
			ToastSnack toast = new ToastSnack(activity);
			toast.setMessage(R.string.error_exporting_dialog);
			toast.setDuration(2);
			toast.show();
		}
	}

	public static void saveToGalleryDir(Activity activity, List<Pair<File, String>> files) {
		List<String> savedFiles = new ArrayList<>();
		File galleryDir = new File(Environment.getExternalStoragePublicDirectory(Environment
				.DIRECTORY_PICTURES), "ArtFlow");
		galleryDir.mkdirs();
		boolean multipleFiles = files.size() > 1;
		// batchIndex numbers untitled files from 1 when more than one file is exported, and stays
		// -1 for a single file so no suffix is added.
		int batchIndex = multipleFiles ? 1 : -1;

		// Move the files into the gallery directory
		for (Pair<File, String> file : files) {
			File target;
			if (!TextUtils.isEmpty(file.second)) {
				String name = file.second;
				String ext = FsUtils.getExtension(file.first);
				target = new File(galleryDir, NameUtils.join(name, ".", ext));
				if (target.exists()) {
					// A titled file takes "name.ext"; on a clash it tries "name (1).ext", "name
					// (2).ext" and so on until a name is free.
					for (int counter = 1; ; counter++) {
						target = new File(galleryDir, name + " (" + counter + ")." + ext);
						if (!target.exists()) {
							break;
						}
					}
				}
			} else {
				File src = file.first;
				target = new File(galleryDir, src.getName());
				// An untitled file keeps its source name unless that name is taken. It then tries
				// a timestamp name, first bare, then with counters 1, 2 and so on; for example, in
				// a two-file export the second file tries "<date>_2.png", then "<date>1_2.png".
				if (target.exists()) {
					String date = DateFormat.format("yyyyMMddkkmm", System.currentTimeMillis())
							.toString();
					String ext = FsUtils.getExtension(src);
					for (int counter = 0; ; counter++) {
						String str = counter == 0 ? "" : String.valueOf(counter);
						if (batchIndex >= 0) {
							target = new File(galleryDir, date + str + "_" + batchIndex + "." + ext);
						} else {
							target = new File(galleryDir, date + str + "." + ext);
						}
						if (!target.exists()) {
							break;
						}
					}
				}
				// The index advances for every untitled file, clash or not, so the suffix matches
				// the file's position among the untitled files.
				batchIndex += 1;
			}
			if (FsUtils.move(file.first, target)) {
				savedFiles.add(target.getAbsolutePath());
			} else {
				Log.e("ArtFlow::GalleryExporter", "Cannot save file in gallery dir " + file.first
						+ " -> " + target);
			}
		}
		if (!savedFiles.isEmpty()) {
			// Only moved files are scanned, so failed moves are not indexed.
			MediaScannerConnection.scanFile(activity, savedFiles.toArray(new String[0]), null,
					null);
		} else {
			ToastSnack toast = new ToastSnack(activity);
			toast.setMessage(R.string.error_exporting_dialog);
			toast.setDuration(2);
			toast.show();
		}
	}

	@Override
	public void prepare(Activity activity) {
		// Do nothing.
	}

	@Override
	public boolean canExport(Activity activity, Format format, boolean multipleFiles) {
		// Format codes 2 and 3 are accepted for any file count.
		return 2 == format.format || 3 == format.format;
	}

	@Override
	public void exportFiles(Activity activity, List<Pair<File, String>> files, Format format) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				saveToMediaStore(activity, files, format);
			} else {
				saveToGalleryDir(activity, files);
			}
		} catch (Throwable th) {
			Log.e("ArtFlow::GalleryExporter", "Cannot save file in gallery", th);
			ToastSnack toast = new ToastSnack(activity);
			toast.setMessage(R.string.error_exporting_dialog);
			toast.setDuration(2);
			toast.show();
		}
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_menu_gallery;
	}

	@Override
	public int getTitleRes() {
		return R.string.menu_gallery;
	}

	@Override
	public int getPriority() {
		// -1 is lower than the 100 returned by the cloud and share exporters.
		return -1;
	}
}
