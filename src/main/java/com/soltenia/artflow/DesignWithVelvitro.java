package com.soltenia.artflow;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import co.velvitro.sdk.DesignActivity;

import com.soltenia.artflow.annotation.DirectCall;
import androidx.annotation.Keep;

import java.io.File;

@DirectCall(method = "processImage")
public class DesignWithVelvitro extends Activity {
	
	private static String appName = "artflow";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		processImage(this, getIntent());
		finish();
	}

	@Keep
	public static void processImage(Activity caller, Intent intent) {
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			File dest = new File(FsUtils.getCachePath(caller), ".velvitro_tmp.png");
			dest.delete(); // Overwrite
			if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
				// A content: Uri has no path of its own: its stream is copied. If it can't be
				// read, there is nothing to print, and the design screen says so.
				FsUtils.copy(caller, uri, dest);
			} else {
				File imageFile = new File(uri.getPath());
				FsUtils.move(imageFile, dest);
			}
			launchDesign(caller, dest, 0);
	}
	
    public static void launchDesign(Activity caller, File f, int requestCode) {
		Uri uri = Uri.fromFile(f);
		caller.startActivityForResult(
	    		DesignActivity.createIntent(caller, appName, "ArtFlow", uri, null, null, null, null),
	    		requestCode);
    }
}
