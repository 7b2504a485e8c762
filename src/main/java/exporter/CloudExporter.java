/*
 * Uploads one exported image to a cloud service. prepare builds the authorization session and
 * starts a PollThread. exportFiles waits briefly on that thread, then either starts authorization
 * or calls upload, and the ResultCallback methods report the outcome. exportFiles sets the
 * activity and uri fields, which upload and both callbacks read, so prepare and exportFiles must
 * run first. Every outcome path shown ends by deleting the exported file.
 */
package exporter;

import android.app.Activity;
import android.net.Uri;
import android.util.Pair;

import com.soltenia.artflow.Exporter;
import com.soltenia.artflow.Format;
import com.soltenia.artflow.R;
import com.soltenia.artflow.util.ToastSnack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cloud.ApiError;
import cloud.AuthConfig;
import cloud.AuthHelper;
import cloud.ResultCallback;
import cloud.Scope;
import model.Artwork;
import model.Item;
import threads.PollThread;

/**
 * An exporter that uploads a single image to a cloud service.
 *
 */
public final class CloudExporter extends Exporter implements AuthConfig.Listener, ResultCallback {

	public AuthConfig session;
	public PollThread waiter;
	public Activity activity;
	public boolean ready;
	public Uri uri;

	@Override
	public void prepare(Activity activity) {
		if (activity == null) {
			throw new IllegalArgumentException("The context is null.");
		}
		List<String> scopes = new ArrayList<>();
		scopes.add(Scope.POST_RESOURCES.getValue());
		scopes.add(Scope.READ_MY_RESOURCES.getValue());
		if (scopes.size() == 0) {
			throw new IllegalStateException("The scope is not added.");
		}
		session = new AuthConfig(activity, scopes, this);
		ready = false;
		// The thread is given this exporter and is joined later by exportFiles, so it must be
		// started before any export.
		waiter = new PollThread(1, this);
		waiter.start();
	}

	@Override
	public boolean canExport(Activity activity, Format format, boolean multipleFiles) {
		// Only single-file exports with format code 2 or 3 are offered, since exportFiles reads
		// just the first file.
		return !multipleFiles && (2 == format.format
				|| 3 == format.format);
	}

	@Override
	public void exportFiles(Activity activity, List<Pair<File, String>> files, Format format) {
		this.activity = activity;
		// The plain absolute path is wrapped in a Uri so that uri.getPath() in the callbacks can
		// find the file again to delete it.
		this.uri = Uri.parse(files.get(0).first.getAbsolutePath());
		try {
			// join waits at most 1000 ms; the ready flag read afterwards picks between
			// authorization and a direct upload.
			waiter.join(1000);
			if (!ready) {
				session.authorize();
			} else {
				upload();
			}
		} catch (Throwable th) {
			ToastSnack toast = new ToastSnack(activity);
			toast.setMessage(R.string.cloud_export_failed2);
			toast.setDuration(2);
			toast.show();
		}
	}

	@Override
	public int getIconRes() {
		return com.soltenia.artflow.R.drawable.ic_menu_cloud;
	}

	@Override
	public int getTitleRes() {
		return com.soltenia.artflow.R.string.menu_cloud;
	}

	@Override
	public int getPriority() {
		return 100;
	}

	@Override
	public void onResponse(ApiError error, Item res) {
		Artwork artwork = (Artwork) res;
		// Codes 0 and 8000 count as success and show no toast, and the file is deleted whatever
		// the code; error must be non-null since its code is read.
		if (error.code != 0 && error.code != 8000) {
			ToastSnack toast = new ToastSnack(activity);
			toast.setMessage(R.string.cloud_export_failed2);
			toast.setDuration(2);
			toast.show();
		}
		new File(uri.getPath()).delete();
	}

	@Override
	public void onFailure(ApiError error) {
		// Code 3002 ends without a toast.
		if (3002 != error.code) {
			ToastSnack toast = new ToastSnack(activity);
			toast.setMessage(R.string.cloud_export_failed3);
			toast.setDuration(2);
			toast.show();
		}
		new File(uri.getPath()).delete();
	}

	public void upload() {
		try {
			AuthHelper.request(session, uri, this);
		} catch (Throwable e) {
			e.getMessage();
			ToastSnack toast = new ToastSnack(activity);
			toast.setMessage(R.string.cloud_export_failed3);
			toast.setDuration(2);
			toast.show();
			new File(uri.getPath()).delete();
		}
	}
}
