/*
 * Billing listener tied to one settings fragment; both callbacks dismiss the busy message first.
 * Added items are passed to the editor and the license row's summary is refreshed. A redeem result
 * is forwarded to the fragment's redeem listener when one is set.
 */
package com.soltenia.artflow.settings;

import androidx.annotation.NonNull;

import app.unlock.BillingManager;

import com.soltenia.artflow.Editor;
import com.soltenia.artflow.UiUtils;

/**
 * Used to refresh license summary as well as inform callers of redeem result.
 */
public class LicenseRefreshCallback implements BillingManager.Listener {
    public final SettingsActivity.SettingsFragment fragment;

    public LicenseRefreshCallback(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemsAdded(@NonNull String item, @NonNull String... skuPurchases) {
        UiUtils.dismissBusyMessage(fragment.getActivity());
        Editor.addItems(item, skuPurchases);
        // The summary update touches preference views, so it is posted to the UI thread in case
        // the callback arrives on another thread.
        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final LicensePreference preference = (LicensePreference)
                        fragment.findPreference("settings_about_license_state");
                preference.updateSummary(preference.getContext());
            }
        });
    }

    @Override
    public void onRedeemFinished(BillingManager.RedeemResult result) {
        UiUtils.dismissBusyMessage(fragment.getActivity());
        if (fragment.redeemListener != null) {
            fragment.redeemListener.onRedeemResult(result);
        }
    }
}
