/*
 * Handles the end of a connect flow. A non-null Throwable in the second argument is logged as a
 * failure; otherwise the provider is told remote config was fetched, and completion is logged.
 */
package app.iab.flow;

import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.io.Serializable;

import callbacks.ResultCallback;

public final class ConnectCallback implements ResultCallback {
    public final IabUnlockProvider provider;

    public ConnectCallback(IabUnlockProvider ip) {
        provider = ip;
    }

    @Override
    public final void onResult(Object o, Serializable ser) {
        // The first argument is ignored, and a null second argument means success.
        Throwable ex = (Throwable) ser;
        if (ex != null) {
            IabUnlockProvider.LOG.error("Connect flow failed with exception", ex);
        } else {
            provider.remoteConfigFetched();
            IabUnlockProvider.LOG.info("Connect flow completed");
        }
    }
}
