package com.soltenia.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.soltenia.artflow.settings.ScrubberPreference;

/**
 * A ScrubberPreference whose subclasses format the value for display. The style arguments are
 * not used: the scrubber reads its attributes from the XML attributes alone.
 */
public class SeekBarPreference extends ScrubberPreference {

    public SeekBarPreference(Context context) {
        super(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs);
    }

    /**
     * The text shown for a value; plain digits unless a subclass says otherwise.
     */
    public CharSequence formatValue(int value) {
        return String.valueOf(value);
    }
}
