/*
 * Filter for the DPI dropdown that ignores the typed constraint: filtering returns all of
 * DPI_OPTIONS in one reused FilterResults object, and publishing does nothing.
 */
package com.soltenia.artflow;

import android.widget.Filter;

public final class NewImageDialogFragment$DpiAdapter$DpiFilter extends Filter {
    public final FilterResults results = new FilterResults();

    @Override
    public final FilterResults performFiltering(CharSequence constraint) {
        results.values = NewImageDialogFragment.DPI_OPTIONS;
        results.count = NewImageDialogFragment.DPI_OPTIONS.length;
        return results;
    }

    @Override
    public final void publishResults(CharSequence constraint, FilterResults results) {
        return;
    }
}
