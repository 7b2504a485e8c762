/*
 * Preference whose summary is its configured summary text used as a format string, filled with the
 * app's installed version name looked up through the package manager.
 */
package com.soltenia.artflow;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.util.AttributeSet;

import com.soltenia.er.Log;

public class VersionPreference extends Preference {
    public VersionPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public VersionPreference(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override public CharSequence getSummary() {
        // The summary must be set and should hold a specifier such as %s, so "Version %s" shows
        // "Version " followed by the version name.
        String summary = super.getSummary().toString();
        final PackageManager packageManager = getContext().getPackageManager();
        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(getContext().getPackageName(), 0);
            return String.format(summary, packageInfo.versionName);
        } catch (Throwable t) {
            Log.e("VersionPreference", "Unable to query package info", t);
            return "";
        }
    }
}
