/*
 * Customizes the androidx drop-down preference so the popup is shifted up by the selected row's
 * position, and its rows get a checked-state highlight. onBindViewHolder captures the spinner and
 * calls alignSpinner(true), which sets the vertical popup offset and the horizontal margins.
 * onClick calls alignSpinner(false) to refresh only the offset before the superclass handles the
 * click. createAdapter supplies DropDownAdapter, which inflates rows through a theme helper.
 */
package com.soltenia.preference;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.appcompat.widget.ThemedSpinnerAdapter;
import androidx.appcompat.widget.TintTypedArray;
import androidx.preference.PreferenceViewHolder;

public class DropDownPreference extends androidx.preference.DropDownPreference {

    /**
     * Null until the first bind; alignSpinner does nothing while it is null.
     */
    public Spinner spinner;

    public DropDownPreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    public final ArrayAdapter createAdapter() {
        return new DropDownAdapter<>(getContext());
    }

    /**
     * Called with true on bind and false from onClick, so margins are only changed on bind. Offsets are
     * recomputed each call.
     */
    public final void alignSpinner(boolean aligned) {
        if (spinner != null) {
            int itemHeight;
            int[] itemHeightAttr = { com.soltenia.artflow.R.attr.dropDownPreferenceItemHeight };
            Context context = getContext();
            TypedArray a = context.obtainStyledAttributes(null, itemHeightAttr);
            try {
                // An unset attribute yields 0, which makes both vertical offsets ignore the item
                // count.
                itemHeight = a.getDimensionPixelSize(0, 0);
            } finally {
                a.recycle();
            }
            int margin = context.getResources().getDimensionPixelSize(com.soltenia.artflow.R.dimen.dropdown_preference_margin);

            Rect visible = new Rect();
            int[] location = new int[2];
            spinner.getWindowVisibleDisplayFrame(visible);
            spinner.getLocationInWindow(location);

            // Moves the popup up by the selected index in rows, then down by margin. With index 2,
            // 48px rows and an 8px margin, the offset is -88.
            int startDropDownOffset =
                    -findIndexOfValue(getValue()) * itemHeight + margin;
            int startDropDownPos = location[1] + spinner.getTop() + startDropDownOffset;
            // The popup's bottom edge in window coordinates. With 5 items it lies 5*48+8 = 248px
            // below startDropDownPos.
            int dropDownBottom = startDropDownPos + spinner.getAdapter().getCount() * itemHeight + margin;

            // When the popup would pass the bottom of the visible frame, the offset becomes minus
            // the full list height plus the spinner height. For example, 5 rows of 48px with a
            // 48px spinner give -192.
            if (visible.bottom < dropDownBottom) {
                spinner.setDropDownVerticalOffset(-spinner.getAdapter().getCount() * itemHeight + spinner.getHeight());
            } else {
                spinner.setDropDownVerticalOffset(startDropDownOffset);
            }
            // shift the spinner horizontally by the margin
            if (aligned) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) spinner.getLayoutParams();
                // Both margins are assigned rather than added to, so repeated binds do not
                // accumulate the shift.
                params.leftMargin = -margin;
                params.rightMargin = margin;
                spinner.setLayoutParams(params);
            }
        }
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        spinner = (Spinner) holder.findViewById(com.soltenia.artflow.R.id.spinner);
        alignSpinner(true);
    }

    @Override
    public final void onClick() {
        // Recomputes the offsets before super.onClick() opens the spinner, so the popup uses the
        // spinner's current window position; the margins are left as they are.
        alignSpinner(false);
        super.onClick();
    }

    /**
     * ArrayAdapter whose drop-down rows are inflated with the ThemedSpinnerAdapter.Helper
     * inflater, so a theme set through setDropDownViewTheme applies to them.
     */
    public final class DropDownAdapter<T> extends ArrayAdapter<T> implements ThemedSpinnerAdapter {

        // Simple delegate to handle theming duties.
        public final ThemedSpinnerAdapter.Helper themeWrapper;
        /**
         * Mirrors the resource passed to setDropDownViewResource, because getDropDownView inflates
         * this resource itself instead of using ArrayAdapter's own drop-down inflation.
         */
        public int dropDownResource;

        public DropDownAdapter(Context context) {
            // A text field id of 0 makes ArrayAdapter treat the whole row view as the TextView,
            // which matches the cast in getDropDownView.
            super(context, com.soltenia.artflow.R.layout.preference_dropdown_item, 0);
            themeWrapper = new ThemedSpinnerAdapter.Helper(context);
            dropDownResource = com.soltenia.artflow.R.layout.preference_dropdown_item;
        }

        @Override
        public final void setDropDownViewResource(@LayoutRes int resource) {
            super.setDropDownViewResource(resource);
            dropDownResource = resource;
        }

        @Override
        public final View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = themeWrapper.getDropDownViewInflater();
            int resId = dropDownResource;
            // The highlight background is built only for newly inflated rows; recycled rows keep
            // the one they have, while the text is set on every call.
            if (convertView == null) {
                convertView = inflater.inflate(resId, parent, false);
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(getContext(), null, new int[]{com.soltenia.artflow.R.attr.dropDownPreferenceCheckedColor});
                int color;
                try {
                    // A missing color attribute reads as 0, which is fully transparent, so checked
                    // rows then show no highlight.
                    color = a.getColor(0, 0);
                } finally {
                    a.recycle();
                }

                // A negative state id matches when that state is absent, so this entry covers
                // disabled rows.
                int notEnabled = -android.R.attr.state_enabled;
                int checked = android.R.attr.state_checked;
                int[][] state = {
                        { notEnabled },
                        { checked },
                        {  }
                };
                Drawable[] colors = {
                        new ColorDrawable(Color.TRANSPARENT),
                        new ColorDrawable(color),
                        new ColorDrawable(Color.TRANSPARENT)
                };
                // StateListDrawable uses the first matching entry, so disabled rows stay
                // transparent even when checked, and the empty set, added last, matches every
                // other row.
                StateListDrawable bg = new StateListDrawable();
                for (int i = 0; i < 3; i++) {
                    bg.addState(state[i], colors[i]);
                }
                convertView.setBackground(bg);
            }

            // The cast requires the root view of the drop-down layout to be a TextView.
            TextView textView = (TextView) convertView;
            T item = this.getItem(position);
            if (item instanceof CharSequence) {
                textView.setText((CharSequence) item);
            } else {
                textView.setText(item.toString());
            }
            return convertView;
        }

        /**
         * Theme access goes to the helper, whose inflater getDropDownView uses.
         */
        @Override
        public final Resources.Theme getDropDownViewTheme() {
            return themeWrapper.getDropDownViewTheme();
        }

        @Override
        public final void setDropDownViewTheme(Resources.Theme theme) {
            themeWrapper.setDropDownViewTheme(theme);
        }
    }
}
