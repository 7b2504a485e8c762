/*
 * Non-persistent preference whose title is set at construction and whose summary is one of three
 * strings chosen from the feature bits returned by Editor.getLicensedFeatures.
 */
package com.soltenia.artflow.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.soltenia.artflow.Editor;

/** Special preference showing the license state */
public class LicensePreference extends Preference {

	public LicensePreference(Context context)
	{
		super(context);
		initSummary(context);
	}

	public LicensePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initSummary(context);
	}

	public LicensePreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initSummary(context);
	}

	public LicensePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initSummary(context);
	}	
	
	public final void initSummary(Context context)
	{
		setTitle(context.getString(2131886664));
		// No value is stored for this row; it only displays text.
		setPersistent(false);
		updateSummary(context);
	}
	
	/**
	 * With bit 0x10000 clear, the third string is used. With it set, bit 2 chooses between the
	 * other two; for example, 0x10002 gives the first string and 0x10000 gives the second.
	 */
	public final void updateSummary(Context context)
	{
		// summary depends on the licensed feature flags
		int features = Editor.getLicensedFeatures();
		if (0x10000 == 
			(features & 0x10000))
		{
			if (2 == 
				(features & 2))
			{
				setSummary(context.getString(2131886659));
			} else {				
				setSummary(context.getString(2131886663));
			}
		} else {
			setSummary(context.getString(2131886661));
		}
	}
}
