/*
 * Pairs each incoming UnlockType with the entitlement string of the single Entitlement captured at
 * construction, so mapping a stream of types yields one pair per type, all sharing that string.
 */
package app.iab.flow;

import androidx.core.util.Pair;

import com.appspot.bytestormcoupons.entitlements.model.Entitlement;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.util.function.Function;

public final class EntitlementPairFunction implements Function {
    public final Entitlement entitlement;

    public EntitlementPairFunction(final Entitlement entitlement) {
        this.entitlement = entitlement;
    }

    @Override
    public Object apply(final Object v) {
        return new Pair<>((IabUnlockProvider.UnlockType) v, entitlement.getEntitlement());
    }
}
