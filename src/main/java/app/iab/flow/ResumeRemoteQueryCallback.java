/*
 * Handles the remote entitlements query run on resume. On success, it keeps only the entries
 * LicenseCodeMatcher accepts and passes that set to listeners through FetchStatusRecorder.
 * Exceptions and failed queries are logged and nothing else happens.
 */
package app.iab.flow;

import android.util.Log;

import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.io.Serializable;
import java.util.Set;
import java.util.stream.Collectors;

public final class ResumeRemoteQueryCallback implements K3.a_2 {
    public final IabUnlockProvider provider;

    public ResumeRemoteQueryCallback(final IabUnlockProvider provider) {
        this.provider = provider;
    }

    @Override
    public void a(final Object result, final Serializable err) {
        final IabUnlockProvider.QueryResult entitlements = (IabUnlockProvider.QueryResult) result;
        final Throwable error = (Throwable) err;
        final IabUnlockProvider provider = this.provider;
        if (null != error) {
            IabUnlockProvider.Logger.warn("Update entitlements after resume flow failed with exception", error);
        } else {
            if (entitlements.isSuccess()) {
                // The accepted entries are collected into a new set, leaving the query's own set
                // unchanged; if every entry is rejected, listeners are still notified with an
                // empty set.
                final Set purchaseCodes = (Set) ((Set) entitlements.getValue()).stream().filter(new LicenseCodeMatcher()).collect(Collectors.toSet());
                IabUnlockProvider.Logger.info("Updating purchases on resume from remote query (codes only)");
                provider.notifyListeners(new FetchStatusRecorder(provider, purchaseCodes));
            } else {
                Log.w("PlayBilling", "Remote query returned error, skipping entitlements update");
            }
        }
    }
}
