/*
 * Turns one Entitlement into a lazy stream over its grantors, passed through GrantorTypeMapper,
 * GrantorTypeResolver(0), NonNullGrantorTypeFilter and then EntitlementPairFunction built with
 * that entitlement.
 */
package app.iab.flow;

import com.appspot.bytestormcoupons.entitlements.model.Entitlement;

import java.util.function.Function;

public final class EntitlementMapper implements Function {
    @Override
    public final Object apply(Object o) {
        Entitlement entitlement = (Entitlement) o;
        return entitlement.getGrantors().stream().map(new GrantorTypeMapper()).map(new GrantorTypeResolver(0)).filter(new NonNullGrantorTypeFilter()).map(new EntitlementPairFunction(entitlement));
    }
}
