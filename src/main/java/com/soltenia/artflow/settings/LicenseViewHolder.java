/*
 * Plain RecyclerView holder for one licenses row view, adding no fields or behaviour.
 */
package com.soltenia.artflow.settings;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class LicenseViewHolder extends RecyclerView.ViewHolder {
    public LicenseViewHolder(View itemView) {
        super(itemView);
    }
}
