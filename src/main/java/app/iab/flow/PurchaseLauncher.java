package app.iab.flow;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import app.unlock.BillingManager;
import callbacks.ResultConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PurchaseLauncher implements ResultConsumer {

    public final String sku;
    public final IabUnlockProvider provider;
    public final Activity activity;

    public PurchaseLauncher(IabUnlockProvider iabUnlockProvider, Activity activity, String sku) {
        this.provider = iabUnlockProvider;
        this.activity = activity;
        this.sku = sku;
    }

    @Override
    public final void accept(Object o) {
        ProductDetails productDetails = (ProductDetails) o;
        if (productDetails != null) {
            BillingFlowParams.a_2.a_3 paramsBuilder = new BillingFlowParams.a_2.a_3();
            paramsBuilder.a = productDetails;
            // A null a() or a null b inside it leaves the builder's b unset, and only the details
            // are sent.
            if (productDetails.a() != null) {
                productDetails.a().getClass();
                String token = productDetails.a().b;
                if (token != null) {
                    paramsBuilder.b = token;
                }
            }
            if (paramsBuilder.a != null) {
                List singletonList = Collections.singletonList(new BillingFlowParams.a_2(paramsBuilder));
                ArrayList<BillingFlowParams.a_2> arrayList = new ArrayList<>(singletonList);
                // The account id may be null and is copied as it is into billingFlowParams.b.
                String accountId = provider.obfuscatedAccountId;
                if (accountId == null) {
                    accountId = null;
                }
                IabUnlockProvider.LOG.info("Launching purchase flow for item " + productDetails.c);
                // The flag is set before the checks and the billing call below, so an exception
                // thrown after this line leaves purchaseInProgress true.
                provider.purchaseInProgress = true;
                boolean firstDetailsPresent = true;
                if (arrayList.isEmpty()) {
                    throw new IllegalArgumentException("Details of the products must be provided.");
                }
                for (BillingFlowParams.a_2 productParams : arrayList) {
                    if (productParams == null) {
                        throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
                    }
                }
                BillingFlowParams billingFlowParams = new BillingFlowParams();
                // firstDetailsPresent becomes false when the first entry's a.d() list is empty,
                // and that boolean goes into billingFlowParams.a.
                if (arrayList.isEmpty() || arrayList.get(0).a.d().isEmpty()) {
                    firstDetailsPresent = false;
                }
                billingFlowParams.a = firstDetailsPresent;
                billingFlowParams.b = accountId;
                boolean hasOldPurchaseInfo = !(TextUtils.isEmpty(null) && TextUtils.isEmpty(null));
                boolean hasExternalTransactionId = !TextUtils.isEmpty(null);
                if (hasOldPurchaseInfo && hasExternalTransactionId) {
                    throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                }
                billingFlowParams.c = new BillingFlowParams.SubscriptionUpdateParams();
                billingFlowParams.e = new ArrayList<>();
                billingFlowParams.d = com.google.android.gms.internal.play_billing.B_2.w(arrayList);
                provider.billingClient.b(activity, billingFlowParams);
                return;
            }
            throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
        }
        // Reached only when the lookup returned null for this SKU.
        IabUnlockProvider.LOG.info("Purchase item SKU " + sku + " not found, cannot launch purchase flow");
        provider.notifyResult(BillingManager.RedeemResult.INVALID_ARG);
    }
}
