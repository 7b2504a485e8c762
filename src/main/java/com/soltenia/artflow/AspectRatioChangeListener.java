package com.soltenia.artflow;

import android.widget.EditText;
import android.widget.RadioGroup;

/** ImageSize's aspect radio buttons: the device's aspect locks the ratio, "fit" frees it. */
final class AspectRatioChangeListener implements RadioGroup.OnCheckedChangeListener {

	private final ImageSize activity;
	private final float deviceAspect;
	private final EditText height;

	AspectRatioChangeListener(ImageSize activity, float deviceAspect, EditText height) {
		this.activity = activity;
		this.deviceAspect = deviceAspect;
		this.height = height;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		activity.sizeSelector.setAspectRatio(
				checkedId == R.id.a_image_size_device_aspect ? deviceAspect : -1);
		// A locked ratio may change the height; the field shows the selector's value.
		height.setText(String.valueOf(activity.sizeSelector.getSelectedHeight()));
	}
}
