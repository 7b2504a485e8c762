/*
 * Lets the user choose a new image size, bounded by maximum extras that default to 2048. The
 * starting size comes from saved state, then the intent, then the display size. A size selector
 * view, width and height fields and an aspect control are linked by listeners that share the
 * changingText flags. The aspect control is a radio group or a spinner, whichever the layout has.
 * OK goes through ImageSizeApplyListener, and the selector's size is saved across recreation.
 */
package com.soltenia.artflow;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.ArrayList;

public class ImageSize extends Activity {
	
	ImageSizeSelectorView sizeSelector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.empty);
		
		Display display = getWindowManager().getDefaultDisplay();
		final Size deviceMax = DisplayUtils.getDisplaySize(display);
		
		int maxWidth = getIntent().getIntExtra("com.soltenia.artflow.EXTRA_MAX_WIDTH", 2048);
		int maxHeight = getIntent().getIntExtra("com.soltenia.artflow.EXTRA_MAX_HEIGHT", 2048);
		
		// A value of -1 means the caller gave no device aspect.
		float aspect = getIntent().getFloatExtra("com.soltenia.artflow.EXTRA_DEVICE_ASPECT", -1F);
		
		final int selectedWidth, selectedHeight;
		// On a fresh start the intent is used, then the display size. After recreation the saved
		// bundle wins, with the same fallbacks.
		if (savedInstanceState == null) {
			selectedWidth = getIntent().getIntExtra("com.soltenia.artflow.EXTRA_WIDTH", deviceMax.width);
			selectedHeight = getIntent().getIntExtra("com.soltenia.artflow.EXTRA_HEIGHT", deviceMax.height);
		} else {
			selectedWidth = savedInstanceState.getInt("com.soltenia.artflow.EXTRA_WIDTH", 
					getIntent().getIntExtra("com.soltenia.artflow.EXTRA_WIDTH", deviceMax.width));
			selectedHeight = savedInstanceState.getInt("com.soltenia.artflow.EXTRA_HEIGHT", 
					getIntent().getIntExtra("com.soltenia.artflow.EXTRA_HEIGHT", deviceMax.height));
		}

		setContentView(R.layout.a_image_size);
		findViewById(R.id.a_image_size_ok).setOnClickListener(new ImageSizeApplyListener(this, display, maxWidth, maxHeight));
		findViewById(R.id.a_image_size_cancel).setOnClickListener(new ImageSizeCancelListener(this));
		
		sizeSelector = (ImageSizeSelectorView) findViewById(R.id.a_image_size_selector);
		final EditText width = (EditText) findViewById(R.id.a_image_size_new_width);
		final EditText height = (EditText) findViewById(R.id.a_image_size_new_height);
		
		// The flags are held in an array so that the two watchers and the size listener share the
		// same mutable values.
		final boolean[] changingText = { false, false };

		sizeSelector.setSizeRange(maxWidth, maxHeight);
		sizeSelector.setSelectedSize(selectedWidth, selectedHeight);
		
		width.setText(String.valueOf(selectedWidth));
		height.setText(String.valueOf(selectedHeight));
		
		final ArrayList<AspectPreset> aspects = new ArrayList<AspectPreset>();
		aspects.add(new AspectPreset(getString(R.string.a_image_size_a_169), (float) 16/9));
		aspects.add(new AspectPreset(getString(R.string.a_image_size_a_165), (float) 16/10));
		aspects.add(new AspectPreset(getString(R.string.a_image_size_a_32), (float) 3/2));
		aspects.add(new AspectPreset(getString(R.string.a_image_size_a_43), (float) 4/3));

		boolean showDeviceAspect;
		// The comparison is exact float equality. (float) 16/9 is 1.7777778f, so an aspect passed
		// as 1.7777778f is hidden as a duplicate, but 1.78 is shown.
		if (aspect > 0) { // We have to check if we already have the aspect listed
			showDeviceAspect = true;
			for (AspectPreset p : aspects) {
				if (p.ratio == aspect) {
					showDeviceAspect = false;
					break;
				}
			}
		} else {
			showDeviceAspect = false;
		}
		
		RadioGroup aspectsRadio = (RadioGroup) findViewById(R.id.a_image_size_custom_original_aspect);
		Spinner aspectSpinner = (Spinner) findViewById(R.id.a_image_size_custom_aspect);
		
		// One layout has the radio group and the other has the spinner; if neither is found,
		// creation fails with a RuntimeException.
		if (aspectsRadio != null) {
			if (!showDeviceAspect) aspectsRadio.findViewById(R.id.a_image_size_device_aspect).setVisibility(View.GONE);
			((RadioButton) aspectsRadio.findViewById(R.id.a_image_size_fit_aspect)).setChecked(true);
			aspectsRadio.setOnCheckedChangeListener(new AspectRatioChangeListener(this, aspect, height));
			
		} else if (aspectSpinner != null) {
			if (showDeviceAspect) {
				// Both inserts go at index 0, so the list ends up as "fit" (ratio -1), then the
				// device aspect if shown, then the four presets. An aspect of 1.5 matches 3:2, so
				// it is not added.
				aspects.add(0, new AspectPreset(getString(R.string.a_image_size_original_aspect), aspect));
			}
			aspects.add(0, new AspectPreset(getString(R.string.a_image_size_fit_aspects), -1));
			ArrayAdapter<AspectPreset> aspectAdapter = new ArrayAdapter<AspectPreset>(this, android.R.layout.simple_spinner_item, aspects);
			aspectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
			aspectSpinner.setAdapter(aspectAdapter);
			aspectSpinner.setOnItemSelectedListener(new AspectSpinnerListener(this, height));
		} else {
			throw new RuntimeException();
		}
		
		// The width watcher also gets the height field and the shared flags; the height watcher
		// gets only its own field.
		width.addTextChangedListener(new WidthTextWatcher(this, width, changingText, height));
		height.addTextChangedListener(new HeightTextWatcher(this, height, changingText));
		
		sizeSelector.setOnSizeChangeListener(new SizeChangeListener(this, width, changingText, height));

		if (getActionBar() != null) {
			// Show the Up button in the action bar.
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayOptions(getActionBar().getDisplayOptions() | ActionBar.DISPLAY_HOME_AS_UP);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// CLEAR_TOP reuses an Editor already in the task and drops the activities above it;
			// this one then finishes.
			Intent intent = new Intent(this, Editor.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the selector's current size under the keys onCreate reads back after recreation.
        outState.putInt("com.soltenia.artflow.EXTRA_WIDTH", sizeSelector.getSelectedWidth());
        outState.putInt("com.soltenia.artflow.EXTRA_HEIGHT", sizeSelector.getSelectedHeight());
    }
}
