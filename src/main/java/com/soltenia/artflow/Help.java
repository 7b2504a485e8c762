/*
 * Shows help pages in a ViewPager with an underline page indicator, and HelpPagerSetup wires them
 * together. Two static int tables are kept. They share their first three entries; the first has
 * seven entries and the second has eight.
 */
package com.soltenia.artflow;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.viewpagerindicator.UnderlinePageIndicator;

public class Help extends FragmentActivity {
	
	static int[] pageIconIds = new int[] { 
		2130903092, 
		2130903093, 
		2130903094,
		2130903095, 
		2130903096, 
		2130903097, 
		2130903098,
	};
	
	static int[] extendedPageIconIds = new int[] { 
		2130903092, 
		2130903093, 
		2130903094,
		2130903099, 
		2130903100, 
		2130903101, 
		2130903102, 
		2130903103,
	};
	
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		DisplayUtils.setupWindow(this);
		setContentView(R.layout.a_help);
		getActionBar().setHomeButtonEnabled(true);
		// DISPLAY_HOME_AS_UP is OR-ed in, so the display options already set stay on.
		getActionBar().setDisplayOptions(getActionBar().getDisplayOptions() | ActionBar.DISPLAY_HOME_AS_UP);
		ViewPager pager = (ViewPager) findViewById(R.id.a_help_pager);
		UnderlinePageIndicator header = (UnderlinePageIndicator) findViewById(R.id.a_help_header);
		// onCreate runs on the UI thread, so runOnUiThread runs the setup at once, before onCreate
		// returns.
		runOnUiThread(new HelpPagerSetup(this, pager, header));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item is handled here and reports true without calling super.
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			android.support.v4.app.ag.a(this);
			break;
		default: 
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
}
