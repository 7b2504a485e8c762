/*
 * Hands a received set of license codes to the provider's updateEntitlements; the value must be a
 * Set, or the cast throws ClassCastException.
 */
package app.iab.flow;

import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.util.Set;

public final class EntitlementSetConsumer implements K3.b_2 {
    public final IabUnlockProvider provider;

    public EntitlementSetConsumer(final IabUnlockProvider provider) {
        this.provider = provider;
    }

    @Override
    public void accept(final Object v) {
        final Set licenseCodes = (Set) v;
        provider.updateEntitlements(licenseCodes);
    }
}
