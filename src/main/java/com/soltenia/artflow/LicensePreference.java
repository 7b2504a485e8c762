/*
 * Preference whose summary is chosen each time it is read: a licensed message when
 * Editor.isLicensed() is true, a thank-you message otherwise. refresh() notifies listeners so a
 * shown list reads the summary again.
 */
package com.soltenia.artflow;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class LicensePreference extends Preference {

    public LicensePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LicensePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public CharSequence getSummary() {
        return Editor.isLicensed() ? getContext().getString(R.string.pref_licensed)
                : getContext().getString(R.string.pref_lic_thanks);
    }

    public final void refresh() { notifyChanged(); }
}
