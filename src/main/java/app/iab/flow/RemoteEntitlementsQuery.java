/*
 * Transform that turns a signed-in flag into a remote entitlements QueryResult; it queries the
 * provider only when the flag is true and otherwise returns a failed result with a null value.
 */
package app.iab.flow;

import android.net.TrafficStats;

import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import callbacks.Transform;

public final class RemoteEntitlementsQuery implements Transform {
    public final IabUnlockProvider provider;

    public RemoteEntitlementsQuery(IabUnlockProvider iabUnlockProvider) {
        this.provider = iabUnlockProvider;
    }

    @Override // callbacks.Transform
    public final Object apply(Object obj) {
        Boolean success = (Boolean) obj;
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        IabUnlockProvider iabUnlockProvider = this.provider;
        // The thread stats tag is set before the query so that network traffic from this thread is
        // counted under that tag; it stays set after the method returns.
        TrafficStats.setThreadStatsTag(1);
        IabUnlockProvider.QueryResult update;
        if (success) {
            update = iabUnlockProvider.queryRemoteEntitlements();
        } else {
            IabUnlockProvider.DebugLog.log("Cannot query remote entitlements - user not signed in");
            update = new IabUnlockProvider.QueryResult(null, true);
        }
        return update;
    }
}
