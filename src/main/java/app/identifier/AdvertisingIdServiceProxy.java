/*
 * Client side of AdvertisingIdService. Each method writes the interface token into a fresh Parcel,
 * sends it under its own transaction code (1, 2 or 6) through transactAndRead, reads one value
 * from the reply and recycles the reply. transactAndRead already recycles the request parcel, so
 * only the reply is released here.
 */
package app.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy extends RemoteProxy implements AdvertisingIdService {

    @Override
    public final String getId() throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        Parcel reply = transactAndRead(data, 1);
        String value = reply.readString();
        reply.recycle();
        return value;
    }

    @Override
    public final boolean isLimitAdTrackingEnabled() throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        int value = ServiceFlags.value;
        // Only this query passes an argument: the int 1, written after the token.
        data.writeInt(1);
        Parcel reply = transactAndRead(data, 2);
        value = reply.readInt();
        boolean isLimit = false;
        // Booleans come back as ints, and any nonzero value counts as true.
        if (value != 0) {
            isLimit = true;
        }
        reply.recycle();
        return isLimit;
    }

    @Override
    public final boolean isAdIdOptedOut() throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        Parcel reply = transactAndRead(data, 6);
        int value = ServiceFlags.value;
        boolean isOptOut = false;
        int flag = reply.readInt();
        if (flag != 0) {
            isOptOut = true;
        }
        reply.recycle();
        return isOptOut;
    }

    public AdvertisingIdServiceProxy(IBinder service) {
        super(service);
    }

}
