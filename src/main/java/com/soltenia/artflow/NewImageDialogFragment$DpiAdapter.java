/*
 * ArrayAdapter of DPI values whose getFilter returns a new DpiFilter on each call, so typed text
 * does not narrow the list of suggestions.
 */
package com.soltenia.artflow;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import androidx.annotation.NonNull;

public final class NewImageDialogFragment$DpiAdapter extends ArrayAdapter<Integer> {
    @NonNull
    @Override
    public final Filter getFilter() {
        return new NewImageDialogFragment$DpiAdapter$DpiFilter();
    }

    public NewImageDialogFragment$DpiAdapter(Context context, int textViewResourceId, Integer[] objects) {
        super(context, textViewResourceId, objects);
    }
}
