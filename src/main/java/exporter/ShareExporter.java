/*
 * Hands exported files to another app through a send intent. canExport offers the option only when
 * some activity resolves ACTION_SEND or ACTION_SEND_MULTIPLE for the format's MIME type.
 * exportFiles turns each file into a FileProvider content Uri and starts that intent. Any failure
 * while building or starting it calls Exporter.disableSendTo and shows an error toast.
 */
package exporter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.content.FileProvider;

import com.soltenia.artflow.Exporter;
import com.soltenia.artflow.Format;
import com.soltenia.artflow.R;
import com.soltenia.artflow.util.ToastSnack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A Send To exporter implementation.
 */
public final class ShareExporter extends Exporter {

	@Override
	public void prepare(Activity activity) {
		// Do nothing.
	}

	@Override
	public boolean canExport(Activity activity, Format format, boolean multipleFiles) {
		Intent intent = new Intent(multipleFiles ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		intent.setTypeAndNormalize(format.mime);
		return intent.resolveActivity(activity.getPackageManager()) != null;
	}

	@Override
	public void exportFiles(Activity activity, List<Pair<File, String>> files, Format format) {
		try {
			ComponentName cn = new ComponentName("com.soltenia.artflow", "com.soltenia.artflow.SendTo");
			PackageManager pm = activity.getPackageManager();
			// Disabling this component of the app before sending keeps it out of the receivers of
			// the intent; DONT_KILL_APP leaves the running process alive.
			pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

			Intent intent;
			// An empty list falls to the else branch, where files.get(0) throws and the catch
			// shows the toast.
			if (files.size() > 1) {
				intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				ArrayList<Uri> uris = new ArrayList<>();
				for (Pair<File, String> file : files) {
					// The authority is the package name plus ".fileprovider" and must match a
					// provider the app declares, or getUriForFile throws.
					uris.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file.first));
				}
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			} else {
				intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", files.get(0).first));
				// Only the single-file form carries a title, taken from the pair's string when it
				// is non-empty.
				if (!TextUtils.isEmpty(files.get(0).second)) {
					intent.putExtra(Intent.EXTRA_TITLE, files.get(0).second);
				}
			}
			intent.setType(format.mime);
			activity.startActivity(intent);
		} catch (Throwable th) {
			Exporter.disableSendTo(activity);
			ToastSnack toast = new ToastSnack(activity);
			toast.setMessage(R.string.error_sending_dialog);
			toast.setDuration(2);
			toast.show();
		}
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_menu_share;
	}

	@Override
	public int getTitleRes() {
		return R.string.menu_send;
	}

	@Override
	public int getPriority() {
		return 100;
	}

}
