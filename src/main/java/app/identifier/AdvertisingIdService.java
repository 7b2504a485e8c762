/*
 * Binder interface for three remote queries about the advertising identifier, each of which can
 * throw RemoteException.
 */
package app.identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
   String getId() throws RemoteException;

   boolean isLimitAdTrackingEnabled() throws RemoteException;

   boolean isAdIdOptedOut() throws RemoteException;
}
