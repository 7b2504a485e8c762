/*
 * Client side of the OfflineUtilsCreator binder: it sends both arguments in one transaction and
 * turns the returned binder back into an OfflineUtils.
 */
package app.ads.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import app.dynamic.ObjectWrapper2;

public final class OfflineUtilsCreatorProxy extends AbstractBinderProxy implements OfflineUtilsCreator {
    public OfflineUtilsCreatorProxy(IBinder binder, String descriptor) {
        super(binder, descriptor);
    }

    @Override // app.ads.client.OfflineUtilsCreator
    public final OfflineUtils newOfflineUtils(ObjectWrapper2 objectWrapper, MediationAdapterCreator mediationAdapterCreator) {
        Parcel obtainParcel = obtainParcel();
        ParcelWriter.writeStrongInterface(obtainParcel, objectWrapper);
        ParcelWriter.writeStrongInterface(obtainParcel, mediationAdapterCreator);
        // The fixed int is part of the request layout, written after both interfaces and before
        // the transaction.
        obtainParcel.writeInt(250505300);
        Parcel transactAndReadReply = transactAndReadReply(obtainParcel, 1);
        IBinder readStrongBinder = transactAndReadReply.readStrongBinder();
        OfflineUtils offlineUtils;
        // A null binder in the reply yields null. A binder from this process is returned as its
        // local object, and any other binder is wrapped in an OfflineUtilsProxy.
        if (readStrongBinder == null) {
            offlineUtils = null;
        } else {
            IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.google.android.gms.ads.internal.offline.IOfflineUtils");
            offlineUtils = queryLocalInterface instanceof OfflineUtils ? (OfflineUtils) queryLocalInterface : new OfflineUtilsProxy(readStrongBinder);
        }
        transactAndReadReply.recycle();
        return offlineUtils;
    }
}
