/*
 * Wraps a remote IBinder and performs synchronous transactions for subclasses. transactAndRead
 * always recycles the request parcel and returns the reply, which the caller must recycle.
 */
package app.identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
    public final IBinder remote;

    public RemoteProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    public final Parcel transactAndRead(Parcel data, int funcId) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(funcId, data, reply, 0);
            // readException rethrows any exception the remote side wrote ahead of the payload, so
            // callers only read successful replies.
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }
}
