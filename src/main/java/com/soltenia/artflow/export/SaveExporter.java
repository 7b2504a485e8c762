/*
 * Lets the user save one exported image through the Storage Access Framework. startSave packs the
 * temp file, a suggested title and the format into the arguments of a retained fragment with no
 * view. Once attached, the fragment fires ACTION_CREATE_DOCUMENT. Its result handler either copies
 * the temp file into the chosen URI on a pool thread or, if the picker was cancelled, deletes the
 * file at once. Both branches then remove the fragment while an activity is attached.
 */
package com.soltenia.artflow.export;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.soltenia.artflow.Exporter;
import com.soltenia.artflow.Format;
import com.soltenia.artflow.FsUtils;
import com.soltenia.artflow.R;
import com.soltenia.artflow.util.ToastSnack;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Exporter that saves the image to a location chosen by the user through the
 * Storage Access Framework.
 */
public final class SaveExporter extends Exporter {

	/**
	 * Masking off the sign bit keeps the class hash non-negative, since a negative request code
	 * would make the platform deliver no result.
	 */
	public static final int REQUEST_CODE = SaveExporter.class.hashCode() & 0x7fffffff;

	/**
	 * Fragment that asks the user where to create the document and copies the
	 * exported file there.
	 */
	public static class SaveExporterFragment extends Fragment {
		private static final String ARG_SAVE_EXPORTER_FILE = "arg_save_exporter_file";
		private static final String ARG_SAVE_EXPORTER_TITLE = "arg_save_exporter_title";
		private static final String ARG_SAVE_EXPORTER_FORMAT = "arg_save_exporter_format";

		/**
		 * Set to true on every save, so a recreated fragment sees it in onActivityCreated and does
		 * not launch the picker a second time.
		 */
		private static final String STATE_SAVE_EXPORTER_IN_PROGRESS = "state_save_exporter_in_progress";

		/**
		 * Holds the running copy task so onDestroy can cancel it; the task resets this to null
		 * itself when it finishes.
		 */
		public AsyncTask<Uri, ?, Boolean> exportTask = null;

		@Override
		public final void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Launches the picker only on a fresh start; a restored fragment is already waiting
			// for the picker's result.
			if (savedInstanceState == null ||
					 !savedInstanceState.getBoolean(STATE_SAVE_EXPORTER_IN_PROGRESS)) {
				final Bundle args = getArguments();
				final Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				create.addCategory(Intent.CATEGORY_OPENABLE);
				create.setType(((Format) args.getParcelable(ARG_SAVE_EXPORTER_FORMAT)).mime);
				// A title is offered to the picker as the suggested file name only when it is
				// non-empty.
				if (!TextUtils.isEmpty(args.getString(ARG_SAVE_EXPORTER_TITLE))) {
					create.putExtra(Intent.EXTRA_TITLE, args.getString(ARG_SAVE_EXPORTER_TITLE));
				}
				try {
					startActivityForResult(create, REQUEST_CODE);
				} catch (ActivityNotFoundException e) {
					final ToastSnack snack = new ToastSnack(getActivity());
					snack.setMessage(R.string.warning_save_failed);
					snack.setDuration(2);
					snack.show();
				}
			}
		}

		@Override
		public final void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (REQUEST_CODE == requestCode) {
				// A null data intent carries no URI, so it is handled like a cancelled picker.
				if (Activity.RESULT_OK == resultCode && data != null) {
					exportTask = new AsyncTask<Uri, Object, Boolean>() {

						private ContentResolver contentResolver;

						@Override
						protected void onPreExecute() {
							// Captured on the UI thread before the background work starts, so
							// doInBackground needs no activity.
							contentResolver = getActivity().getContentResolver();
						}

						@Override
						protected Boolean doInBackground(Uri... uris) {
							Boolean success = Boolean.FALSE;
							final File tmp = (File) getArguments().getSerializable(
								ARG_SAVE_EXPORTER_FILE);
							OutputStream os = null;
							InputStream is = null;
							try {
								os = contentResolver.openOutputStream(uris[0]);
								is = new FileInputStream(tmp);
								// Cancellation is checked before the copy and between 256 KiB
								// chunks, and a cancelled copy leaves success false even after
								// some bytes were written.
								if (!isCancelled()) {
									final byte[] buffer = new byte[1024 * 256];
									int read;
									while ((read = is.read(buffer)) > 0) {
										if (isCancelled()) {
											break;
										} else {
											os.write(buffer, 0, read);
										}
									}
									if (!isCancelled()) {
										success = Boolean.TRUE;
									}
								}
							} catch (Throwable t) {
								Log.e("ArtFlow::SaveExporter", "Export save failed", t);
							} finally {
								FsUtils.close(os);
								FsUtils.close(is);
								tmp.delete();
							}
							return Boolean.valueOf(success);
						}

						@Override
						protected void onCancelled(Boolean success) {
							// Routing cancellation through onPostExecute means a cancelled task
							// also clears exportTask, warns unless success is true, and removes
							// the fragment.
							onPostExecute(success);
						}

						@Override
						protected void onPostExecute(Boolean success) {
							exportTask = null;
							final Activity activity = getActivity();
							// With no attached activity, neither the warning nor the fragment
							// removal happens, though exportTask was already cleared.
							if (activity != null) {
								// A null result counts as a failure.
								if (success == null || !success.booleanValue()) {
									final ToastSnack snack = new ToastSnack(activity);
									snack.setMessage(R.string.warning_save_failed);
									snack.setDuration(2);
									snack.show();
								}
								getFragmentManager().beginTransaction().remove(SaveExporterFragment.this)
									.commitAllowingStateLoss();
							}
						}

					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.getData());
				} else {
					((File) getArguments().getSerializable(ARG_SAVE_EXPORTER_FILE)).delete();
					getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
				}
			}
		}

		@Override
		public final void onDestroy() {
			super.onDestroy();
			if (exportTask != null) {
				// cancel(true) also interrupts the copy thread, and doInBackground stops at its
				// next isCancelled check.
				exportTask.cancel(true);
			}
		}

		@Override
		public final void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putBoolean(STATE_SAVE_EXPORTER_IN_PROGRESS, true);
		}

	}

	/**
	 * Prompt the user to save the image to a file location of their choice.
	 */
	public static void startSave(Activity activity, File image, String title, Format format) {
		final Bundle args = new Bundle();
		args.putSerializable(SaveExporterFragment.ARG_SAVE_EXPORTER_FILE, image);
		// For example, title "Sketch" with format ext "png" suggests "Sketch.png", while a null or
		// empty title falls back to the temp file's own name.
		if (TextUtils.isEmpty(title)) {
			args.putString(SaveExporterFragment.ARG_SAVE_EXPORTER_TITLE, image.getName());
		} else {
			args.putString(SaveExporterFragment.ARG_SAVE_EXPORTER_TITLE, title + '.' + format.ext);
		}
		args.putParcelable(SaveExporterFragment.ARG_SAVE_EXPORTER_FORMAT, format);
		final SaveExporterFragment frag = new SaveExporterFragment();
		frag.setArguments(args);
		// Retaining the instance keeps the fragment and its exportTask alive across configuration
		// changes.
		frag.setRetainInstance(true);
		// commitAllowingStateLoss lets the add go through even after the activity has saved its
		// state.
		activity.getFragmentManager().beginTransaction().add(
			frag, "save_exporter_fragment_tag").commitAllowingStateLoss();
	}


	@Override
	public boolean canExport(Activity activity, Format format, boolean multiple) {
		// Only a single file can be saved at a time.
		return !multiple;
	}

	@Override
	public void exportFiles(
			Activity activity, List<Pair<File, String>> files, Format format) {
		// Only the first file and its title are used, matching canExport's refusal of multiple
		// files.
		final Pair<File, String> p = files.get(0);
		startSave(activity, p.first, p.second, format);
	}


	@Override
	public void prepare(Activity activity) {
		// No-op.
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_save_black_24dp;
	}

	@Override
	public int getTitleRes() {
		return R.string.wrapup_save_option;
	}

	@Override
	public int getPriority() {
		return 0;
	}

}
