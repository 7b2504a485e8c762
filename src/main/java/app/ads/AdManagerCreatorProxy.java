/*
 * Binder client that asks a remote creator for an ad manager: createAdManager writes its arguments
 * into a request parcel, sends transaction code 2 and returns the binder read from the reply.
 */
package app.ads;

import android.os.IBinder;
import android.os.Parcel;

import app.ads.client.AbstractBinderProxy;
import app.ads.client.ParcelWriter;
import app.ads.client.ParcelableListener;
import app.dynamic.ObjectWrapper2;

import com.google.android.gms.ads.internal.client.zzr;

public final class AdManagerCreatorProxy extends AbstractBinderProxy {
    public AdManagerCreatorProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.client.IAdManagerCreator");
    }
    
    public final IBinder createAdManager(ObjectWrapper2 context, zzr adSizeParcel, String adUnitId, ParcelableListener versionInfoParcel, int clientJarVersion) {
        Parcel data = obtainRequest();
        // The remote side reads fields in exactly this order, so reordering or dropping one shifts
        // every later value.
        ParcelWriter.writeInterface(data, context);
        ParcelWriter.writeParcelable(data, adSizeParcel);
        data.writeString(adUnitId);
        ParcelWriter.writeInterface(data, versionInfoParcel);
        data.writeInt(250505300);
        data.writeInt(clientJarVersion);
        Parcel reply = transactAndReadReply(data, 2);
        IBinder readStrongBinder = reply.readStrongBinder();
        // The returned binder stays usable after its reply parcel is recycled.
        reply.recycle();
        return readStrongBinder;
    }
}
