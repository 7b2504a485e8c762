package com.soltenia.artflow;

/** A named aspect ratio (width / height) offered by ImageSize; a ratio below 1 means free. */
final class AspectPreset {

	final String label;
	final float ratio;

	AspectPreset(String label, float ratio) {
		this.label = label;
		this.ratio = ratio;
	}

	@Override
	public String toString() {
		return label;
	}
}
