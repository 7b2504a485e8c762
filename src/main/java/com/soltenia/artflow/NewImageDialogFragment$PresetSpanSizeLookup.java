/*
 * Span lookup for the two-column preset grid: a header row, recognised by the adapter's item view
 * type, fills both columns, and every other row takes one.
 */
package com.soltenia.artflow;

import androidx.recyclerview.widget.GridLayoutManager;

public final class NewImageDialogFragment$PresetSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final NewImageDialogFragment.PresetAdapter presetAdapter;

    public NewImageDialogFragment$PresetSpanSizeLookup(NewImageDialogFragment.PresetAdapter presetAdapter) {
        this.presetAdapter = presetAdapter;
    }

    @Override
    public final int getSpanSize(int position) {
        return (NewImageDialogFragment.TYPE_HEADER == presetAdapter.getItemViewType(position)) ? 2 : 1;
    }
}
