/*
 * Transform that ignores its Boolean input and asks the provider for licenses with an empty id
 * array, returning whatever queryLicenses returns.
 */
package app.iab.flow;

import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import callbacks.Transform;

public final class EmptyLicenseQuery implements Transform {
    public final IabUnlockProvider provider;

    public EmptyLicenseQuery(IabUnlockProvider iabUnlockProvider) {
        this.provider = iabUnlockProvider;
    }

    @Override // callbacks.Transform
    public final Object apply(Object obj) {
        Boolean success = (Boolean) obj;
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        // A fresh zero-length array is passed on each call, never null.
        return this.provider.queryLicenses(new String[0]);
    }
}
