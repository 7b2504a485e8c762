/*
 * Turns a purchase query result into a set of typed entitlements by registering the purchases with
 * the entitlements service. When that call fails, it falls back to keys derived locally from the
 * purchases. An empty set is returned when the query failed or found nothing.
 */
package app.iab.flow;

import android.net.TrafficStats;

import api.EntitlementsClient;

import com.appspot.bytestormcoupons.entitlements.model.EntitlementCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

public final class PurchaseHistoryRegistrar implements K3.c_2, t1.b_2.a_2 {
    /**
     * Cast to IabUnlockProvider in apply and to r1.p_2 in b, so each method works only for an
     * owner of its own type.
     */
    public final Object owner;

    public PurchaseHistoryRegistrar(final Object owner) {
        this.owner = owner;
    }

    @Override
    public Object apply(final Object v) {
        final IabUnlockProvider.QueryResult purchases = (IabUnlockProvider.QueryResult) v;
        final IabUnlockProvider provider = (IabUnlockProvider) owner;
        TrafficStats.setThreadStatsTag(1);
        IabUnlockProvider.Logger.info("Registering purchase history records");
        // Returned on every path, so callers get an empty set rather than null whenever
        // registration is skipped.
        final HashSet result = new HashSet<>();
        if (purchases.isSuccess()) {
            final List items = (List) purchases.getValue();
            if (!items.isEmpty()) {
                try {
                    final EntitlementsClient.EntitlementsResource entitlements = provider.entitlements();
                    final EntitlementsClient.EntitlementsResource.Register request = entitlements.new Register(provider.context.getPackageName(), IabUnlockProvider.toPurchaseCollection(items));

                    request.prepare();
                    final EntitlementCollection processed = request.execute();
                    result.addAll(IabUnlockProvider.toTypedEntitlements(processed));
                } catch (final Throwable t) {
                    IabUnlockProvider.Logger.error("Register purchase history", t);
                    // fall back to the locally known purchases
                    items.stream().flatMap(new PurchaseSkuMapper2()).map(new PurchaseKeyMapper()).collect(Collectors.toCollection(new SetSupplier(result)));
                }
            } else {
                IabUnlockProvider.Logger.info("Purchases query returned empty list, skipping registering");
            }
        } else {
            IabUnlockProvider.Logger.info("Query purchases failed, skipping registering");
        }
        return result;
    }

    @Override
    public Object b() {
        ((r1.p_2) owner).i.e();
        return null;
    }
}
