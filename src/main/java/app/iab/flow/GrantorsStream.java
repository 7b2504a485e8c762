/*
 * Function that turns an Entitlement into a stream over its getGrantors() collection, suited to a
 * flatMap step so that the grantors of many entitlements become one stream.
 */
package app.iab.flow;

import com.appspot.bytestormcoupons.entitlements.model.Entitlement;
import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.util.function.Function;

public final class GrantorsStream implements Function {
    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        Entitlement e = (Entitlement) obj;
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        return e.getGrantors().stream();
    }
}
