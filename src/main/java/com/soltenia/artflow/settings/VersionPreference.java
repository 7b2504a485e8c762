/*
 * Read-only row that shows the version name of the package looked up by its fixed name; each
 * constructor sets it once.
 */
package com.soltenia.artflow.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.soltenia.artflow.R;

public class VersionPreference extends Preference {

	public VersionPreference(Context context) {
		super(context);
        setVersionSummary(context);
	}

	public VersionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
        setVersionSummary(context);
	}

	public VersionPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        setVersionSummary(context);
	}

	public VersionPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
        setVersionSummary(context);
	}

    public void setVersionSummary(Context context) {
        setTitle(context.getString(R.string.version_title));
        // Not persisted, since it holds no user setting.
        setPersistent(false);
        // "1.0" remains the version when the package is not found.
        String version = "1.0";
        final PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                PackageInfo pInfo = pm.getPackageInfo("com.soltenia.artflow", 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException ignored) { }
            // The summary is set only when a package manager exists; otherwise only the title
            // shows.
            setSummary(context.getString(R.string.version_summary, version));
        }
    }
}
