/*
 * Integer slider preference. Min, max and step come from XML attributes, the SeekBar counts steps
 * from zero, and the stored value is min plus step times the progress. Values pass through
 * setValue, which updates the bound value and summary views and persists the integer. During a
 * touch drag, value changes wait until the touch ends. State is parcelled only for a
 * non-persistent preference, so a restore can bring back both the value and the range.
 */
package com.soltenia.artflow.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.AbsSavedState;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.Preference;

import com.soltenia.artflow.Styleables;

import androidx.preference.PreferenceViewHolder;

public class ScrubberPreference extends Preference {
    public int min;
    public int max;
    public int step;
    public int value;

    public final boolean showValue;

    public TextView summaryView;
    public TextView valueView;
    /**
     * True between the start and the end of a touch drag; while it is set, onProgressChanged
     * leaves the value alone.
     */
    public boolean tracking;

    public final SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (!tracking) {
                    // Progress is turned back into a value: with min 10 and step 5, progress 3
                    // gives 25. User changes made outside a drag, such as from keys, apply at
                    // once.
                    final int newValue = min + step * seekBar.getProgress();
                    if (newValue != value) {
                        // The false flag skips notifyChanged, so the bound views are updated
                        // directly and the row is not rebound mid-change.
                        setValue(newValue, false);
                    }
                }

                seekBar.getProgress();
                String summary = null;
                if (summaryView != null && !TextUtils.isEmpty(summary)) {
                    summaryView.setText(summary);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            tracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            tracking = false;
            // The value is committed once, from the final progress, when the drag ends.
            final int newValue = min + step * seekBar.getProgress();
            if (newValue != value) {
                setValue(newValue, false);
            }
        }
    };

    public ScrubberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutResource(com.soltenia.artflow.R.layout.preference_scrubber);

        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.ScrubberPreference, 0, 0);

        // Min defaults to 0 and max to 100. A max below min is raised to min, so the span is never
        // negative.
        min = a.getInt(com.soltenia.artflow.R.styleable.ScrubberPreference_scrubberMin, 0);

        int newMax = a.getInt(com.soltenia.artflow.R.styleable.ScrubberPreference_android_max, 100);
        newMax = (newMax < min) ? min : newMax;
        if (newMax != max) {
            max = newMax;
            notifyChanged();
        }

        int increment = a.getInt(com.soltenia.artflow.R.styleable.ScrubberPreference_scrubberIncrement, 1);
        if (increment != step) {
            // Step is capped at the span, and a negative increment is used as its absolute value.
            // For example, min 0, max 10 and increment 25 give step 10, so the bar has one notch.
            step = Math.min(max - min, Math.abs(increment));
            notifyChanged();
        }

        a.getBoolean(com.soltenia.artflow.R.styleable.ScrubberPreference_scrubberAdjustable, true);
        // showValue is final, so whether the value text shows is fixed at construction.
        this.showValue = a.getBoolean(com.soltenia.artflow.R.styleable.ScrubberPreference_scrubberShowValue, true);

        a.recycle();
    }

    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        final SeekBar seekBar = (SeekBar) holder.findViewById(com.soltenia.artflow.R.id.seekbar);
        valueView = (TextView) holder.findViewById(com.soltenia.artflow.R.id.seekbar_value);
        // When the value is hidden, the reference is dropped so setValue and the code below skip
        // it.
        if (showValue) {
            valueView.setVisibility(View.VISIBLE);
        } else {
            valueView.setVisibility(View.GONE);
            valueView = null;
        }

        summaryView = (TextView) holder.findViewById(android.R.id.summary);

        // Without a seek bar nothing more is bound, but the text views found above are still kept.
        if (seekBar == null) {
            Log.e("SeekBarPreference", "SeekBar view is null in onBindViewHolder.");
            return;
        }

        seekBar.setOnSeekBarChangeListener(changeListener);

        // The bar counts steps: min 0, max 100 and step 5 give a bar max of 20, and value 35 shows
        // as progress 7. Integer division drops remainders, so min 0, max 10 and step 3 give a bar
        // max of 3, and dragging reaches at most 9.
        seekBar.setMax((max - min) / step);
        seekBar.setProgress((value - min) / step);

        if (valueView != null) {
            valueView.setText(String.valueOf(value));
        }

        // The bar follows the preference's enabled state on every bind.
        seekBar.setEnabled(isEnabled());
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int, or 0 if it is absent.
        return a.getInt(index, 0);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The exact class is compared, so only state built by onSaveInstanceState here is
        // unpacked; any other state goes to the superclass.
        if (!state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        value = myState.value;
        min = myState.min;
        max = myState.max;
        step = myState.step;
        // The range and value may both have changed, so the row is rebound.
        notifyChanged();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final AbsSavedState superState = (AbsSavedState) super.onSaveInstanceState();
        // A persistent preference gets its value back through getPersistedInt in
        // onSetInitialValue, so only the superclass state is returned.
        if (isPersistent()) {
            return superState;
        }

        SavedState savedState = new SavedState(superState);
        savedState.value = value;
        savedState.min = min;
        savedState.max = max;
        savedState.step = step;
        return savedState;
    }

    @Override
    public void onSetInitialValue(Object defaultValue) {
        int tempValue = value;
        if(defaultValue instanceof Number){
            tempValue = ((Number)defaultValue).intValue();
        }
        // A persisted int wins over the XML default, which wins over the current field. On a new
        // instance the field is 0, so a start value of 0 is not written back.
        tempValue = getPersistedInt(tempValue);
        setValue(tempValue, true);
    }

    /**
     * Clamps into [min, max]; with min 0 and max 100, 150 becomes 100. Nothing happens if the
     * clamped value equals the current one. The flag only decides whether notifyChanged() runs afterwards.
     */
    public void setValue(int value, boolean callChangeListener) {
        value = Math.max(Math.min(value, max), min);
        if (value != this.value) {
            this.value = value;
            if (valueView != null) {
                valueView.setText(String.valueOf(this.value));
            }
            if (summaryView != null) {
                summaryView.setText(getSummary());
            }
            persistInt(this.value);
            if (callChangeListener) {
                notifyChanged();
            }
        }
    }

    /**
     * Writes value, min, max and step after the superclass state; the Parcel constructor reads
     * them back in the same order.
     */
    public static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        public int value;
        public int min;
        public int max;
        public int step;
        public SavedState(Parcel source) {
            super(source);
            value = source.readInt();
            min = source.readInt();
            max = source.readInt();
            step = source.readInt();
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
            dest.writeInt(min);
            dest.writeInt(max);
            dest.writeInt(step);
        }

        public SavedState(AbsSavedState superState) {
            super(superState);
        }
    }
}
