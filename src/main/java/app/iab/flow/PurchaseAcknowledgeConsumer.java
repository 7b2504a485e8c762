/*
 * Consumer that hands each AcknowledgeRequest to the provider's acknowledger, passing the provider
 * as the second argument; the acknowledger is read on each call, not captured at construction.
 */
package app.iab.flow;

import com.soltenia.iab.playbilling.IabUnlockProvider;

import billing.AcknowledgeRequest;

import java.util.function.Consumer;

public final class PurchaseAcknowledgeConsumer implements Consumer {
    public final IabUnlockProvider provider;

    public PurchaseAcknowledgeConsumer(IabUnlockProvider iabUnlockProvider) {
        this.provider = iabUnlockProvider;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        AcknowledgeRequest request = (AcknowledgeRequest) obj;
        this.provider.acknowledger.acknowledge(request, this.provider);
    }
}
