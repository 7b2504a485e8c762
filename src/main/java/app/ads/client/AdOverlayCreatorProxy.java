/*
 * Turns a raw IBinder into an AdOverlayCreator for callers that hold a BinderCreator. A null
 * binder yields null, and a binder living in this process returns its own local implementation.
 * Any other binder is wrapped in an AdOverlayCreatorRemote that forwards calls.
 */
package app.ads.client;

import android.os.IBinder;
import android.os.IInterface;

import app.dynamic.BinderCreator;

public final class AdOverlayCreatorProxy extends BinderCreator {
    public AdOverlayCreatorProxy(String descriptor) {
        super(descriptor);
    }

    @Override // app.dynamic.BinderCreator
    public final Object fromBinder(IBinder binder) {
        AdOverlayCreator adOverlayCreator;
        if (binder == null) {
            adOverlayCreator = null;
        } else {
            IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.overlay.client.IAdOverlayCreator");
            adOverlayCreator = queryLocalInterface instanceof AdOverlayCreator ? (AdOverlayCreator) queryLocalInterface : new AdOverlayCreatorRemote(binder);
        }
        return adOverlayCreator;
    }
}
