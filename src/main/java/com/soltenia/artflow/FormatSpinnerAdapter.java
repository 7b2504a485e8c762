/*
 * Adapts the formats array for the export dialog's format spinner. It marks the psd entry in the
 * drop-down and trims the start padding of the closed view.
 */
package com.soltenia.artflow;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

public final class FormatSpinnerAdapter extends Exporter.ExportDialogFragment.ThemedArrayAdapter<Format> {
    public final Drawable dropDownDrawable;

    public FormatSpinnerAdapter(Activity activity, Format[] items, Drawable dropDownDrawable) {
        super(activity, items);
        this.dropDownDrawable = dropDownDrawable;
    }

    /**
     * Rows are recycled, so rows other than psd clear the drawables explicitly. A null drawable
     * leaves the psd row plain as well.
     */
    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        Format format = getItem(position);
        // only the PSD entry shows the extra drawable
        if (1 == format.format) {
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, dropDownDrawable, null);
        } else {
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
        return view;
    }

    /**
     * Zeroes only the start padding of the selected-item view and keeps top, end and bottom as
     * inflated.
     */
    @Override
    @NonNull
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setPaddingRelative(0, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
        return view;
    }
}
