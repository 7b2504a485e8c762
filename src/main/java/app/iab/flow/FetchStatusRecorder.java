/*
 * Two-role callback. As a continuation it records the outcome of a config fetch task in the
 * handler's metadata client. As a receiver it adds a product set to a billing listener per grantor
 * type, the same way ConfigFetchWithParams does. The second field must be a Date in the
 * continuation role and a Set in the receiver role.
 */
package app.iab.flow;

import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;
import com.google.firebase.remoteconfig.internal.ConfigMetadataClient;

import app.unlock.BillingManager;
import callbacks.Receiver;
import config.ThrottledException;
import tasks.Continuation;
import tasks.Task;

import java.util.Date;
import java.util.Set;

// Used as a continuation it holds a ConfigFetchHandler and a Date,
// used as a receiver it holds an IabUnlockProvider and a Set.
public final class FetchStatusRecorder implements Receiver, Continuation {
    public final Object handler;
    public final Object fetchTime;

    public FetchStatusRecorder(Object configFetchHandler, Object date) {
        this.handler = configFetchHandler;
        this.fetchTime = date;
    }

    @Override // tasks.Continuation
    public Object then(Task task) {
        ConfigFetchHandler configFetchHandler = (ConfigFetchHandler) this.handler;
        Date date = (Date) this.fetchTime;
        // Stored fetch status: -1 success, 1 failure, 2 throttled
        if (task.isSuccessful()) {
            ConfigMetadataClient metadata = configFetchHandler.g;
            // Each write is made while holding the metadata client's b monitor, so it does not
            // interleave with other code synchronizing on that object.
            synchronized (metadata.b) {
                metadata.a.edit().putInt("last_fetch_status", -1).putLong("last_fetch_time_in_millis", date.getTime()).apply();
            }
        } else {
            Exception exception = task.getException();
            // A failed task with no exception writes nothing and leaves the previous status in
            // place.
            if (exception != null) {
                if (exception instanceof ThrottledException) {
                    ConfigMetadataClient metadata = configFetchHandler.g;
                    synchronized (metadata.b) {
                        metadata.a.edit().putInt("last_fetch_status", 2).apply();
                    }
                } else {
                    ConfigMetadataClient metadata = configFetchHandler.g;
                    synchronized (metadata.b) {
                        metadata.a.edit().putInt("last_fetch_status", 1).apply();
                    }
                }
            }
        }
        // The task itself is returned unchanged, so later continuations see the original result or
        // failure.
        return task;
    }

    @Override // callbacks.Receiver
    public void accept(Object obj) {
        BillingManager.BillingListener cb = (BillingManager.BillingListener) obj;
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        Set set = (Set) this.fetchTime;
        for (IabUnlockProvider.GrantorType type : IabUnlockProvider.GrantorType.values()) {
            cb.addLicenses(type.getKey(), (String[]) set.stream().filter(new SkuTypeMatcher(type)).map(new SkuExtractor()).toArray(new StringArrayFactory()));
        }
    }
}
