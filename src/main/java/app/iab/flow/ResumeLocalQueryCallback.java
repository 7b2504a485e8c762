/*
 * Handles the local purchase query run on resume: the set from a successful result is passed to
 * listeners through ConfigFetchWithParams, while an exception or a failed query is only logged.
 */
package app.iab.flow;

import android.util.Log;

import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.io.Serializable;
import java.util.Set;

public final class ResumeLocalQueryCallback implements K3.a_2 {
    public final IabUnlockProvider provider;

    public ResumeLocalQueryCallback(final IabUnlockProvider provider) {
        this.provider = provider;
    }

    @Override
    public void a(final Object result, final Serializable err) {
        final IabUnlockProvider.QueryResult purchases = (IabUnlockProvider.QueryResult) result;
        final Throwable error = (Throwable) err;
        final IabUnlockProvider provider = this.provider;
        // Neither failure path reports a redeem result, so listeners hear nothing when the resume
        // query fails.
        if (null != error) {
            IabUnlockProvider.Logger.warn("Update purchases after resume flow failed with exception", error);
        } else {
            if (purchases.isSuccess()) {
                IabUnlockProvider.Logger.info("Updating purchases on resume from local query");
                provider.notifyListeners(new ConfigFetchWithParams(provider, (Set) purchases.getValue()));
            } else {
                // Logged with Log.w under the PlayBilling tag rather than through the provider's
                // Logger.
                Log.w("PlayBilling", "Local query returned error, skipping entitlements update");
            }
        }
    }
}
