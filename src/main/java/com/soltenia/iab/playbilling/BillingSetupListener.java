/*
 * Adapts the billing client's setup callback to a Promise: once setup finishes it logs the result
 * and completes the held promise with true only when the result's field a is 0, and with false for
 * any other value.
 */
package com.soltenia.iab.playbilling;

import androidx.annotation.NonNull;

import billing.BillingClientStateListener;

import com.android.billingclient.api.BillingResult;

import concurrent.Promise;

import model.EntitlementRegistry;

public final class BillingSetupListener implements BillingClientStateListener {

    public final Promise task;

    public BillingSetupListener(Promise task) {
        this.task = task;
    }

    @Override
    public final void onBillingSetupFinished(@NonNull BillingResult result) {
        EntitlementRegistry registry = IabUnlockProvider.entitlementRegistry;
        IabUnlockProvider.Logger.logResponse(result, "Billing setup finished");
        task.complete(result.a == 0);
    }
}
