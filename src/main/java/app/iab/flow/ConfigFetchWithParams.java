/*
 * Two-role callback object. As a task continuation it hands the finished task, a zero argument and
 * the stored HashMap to the ConfigFetchHandler's b method and returns what b returns. As a
 * receiver it pushes a product set to a billing listener, grouped by grantor type. Each role reads
 * the two fields with its own casts, so an instance only works in the role that matches what its
 * constructor was given.
 */
package app.iab.flow;

import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

import app.unlock.BillingManager;
import callbacks.Receiver;
import tasks.Continuation;
import tasks.Task;

import java.util.HashMap;
import java.util.Set;

// Used as a continuation it holds a ConfigFetchHandler and a HashMap,
// used as a receiver it holds an IabUnlockProvider and a Set.
public final class ConfigFetchWithParams implements Receiver, Continuation {
    public final Object handler;
    public final Object params;

    public ConfigFetchWithParams(Object configFetchHandler, Object hashMap) {
        this.handler = configFetchHandler;
        this.params = hashMap;
    }

    @Override // tasks.Continuation
    public Object then(Task task) {
        HashMap hashMap = (HashMap) this.params;
        return ((ConfigFetchHandler) this.handler).b(task, 0L, hashMap);
    }

    @Override // callbacks.Receiver
    public void accept(Object obj) {
        BillingManager.BillingListener cb = (BillingManager.BillingListener) obj;
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        Set set = (Set) this.params;
        for (IabUnlockProvider.GrantorType type : IabUnlockProvider.GrantorType.values()) {
            // addLicenses is called once for every GrantorType, with an empty array when the set
            // has no entry of that type.
            cb.addLicenses(type.getKey(), (String[]) set.stream().filter(new SkuTypeMatcher(type)).map(new SkuExtractor()).toArray(new StringArrayFactory()));
        }
    }
}
