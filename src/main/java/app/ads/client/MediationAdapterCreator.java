/*
 * Adapter-creator stub with a fixed descriptor; RewardedAdImpl passes one into AdManagerBuilder.
 */
package app.ads.client;

public final class MediationAdapterCreator extends AdapterCreatorStub {
    public MediationAdapterCreator() {
        super("com.google.android.gms.ads.internal.mediation.client.IAdapterCreator");
    }
}
