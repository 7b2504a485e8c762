/*
 * Receiving-side binder base class for the pen data callback, plus a factory that wraps any binder
 * in the matching interface. Subclasses implement onDigitalPenPropData, and onTransact calls it
 * when transaction 1 arrives. The stub registers itself under the descriptor, so asInterface in
 * the same process returns the stub itself rather than a proxy. The descriptor string must match
 * the one the proxy writes, or enforceInterface rejects the call.
 */
package com.cysara.snapdragon.digitalpen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.cysara.snapdragon.digitalpen.util.DigitalPenData;

public abstract class IDigitalPenDataCallback$Stub extends Binder
  implements IDigitalPenDataCallback
{
  private static final String DESCRIPTOR = "com.cysara.snapdragon.digitalpen.IDigitalPenDataCallback";
  static final int TRANSACTION_onDigitalPenPropData = 1;

  public IDigitalPenDataCallback$Stub()
  {
    attachInterface(this, "com.cysara.snapdragon.digitalpen.IDigitalPenDataCallback");
  }

  /**
   * Null in gives null out; a binder without a local object of this type is wrapped in a new proxy
   * for each call.
   */
  public static IDigitalPenDataCallback asInterface(IBinder paramIBinder)
  {
    if (paramIBinder == null)
      return null;
    IInterface localObject = paramIBinder.queryLocalInterface("com.cysara.snapdragon.digitalpen.IDigitalPenDataCallback");
    if ((localObject == null) || (!(localObject instanceof IDigitalPenDataCallback)))
    {
      localObject = new IDigitalPenDataCallback$Stub$Proxy(paramIBinder);
    }
    return (IDigitalPenDataCallback)localObject;
  }

  public IBinder asBinder()
  {
    return this;
  }

  /**
   * Code 1 reads the presence flag, unparcels the object only when the flag is nonzero, and
   * returns true without writing a reply. Unknown codes go to Binder's default handling.
   */
  public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
    throws RemoteException
  {
    boolean bool = true;
    switch (paramInt1)
    {
    default:
      bool = super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
      break;
    case 1:
      paramParcel1.enforceInterface("com.cysara.snapdragon.digitalpen.IDigitalPenDataCallback");
      DigitalPenData localDigitalPenData = paramParcel1.readInt() != 0 ? DigitalPenData.CREATOR.createFromParcel(paramParcel1) : null;
      onDigitalPenPropData(localDigitalPenData);
      break;
    // Answers a descriptor query by writing the descriptor into the reply parcel.
    case 1598968902:
      paramParcel2.writeString("com.cysara.snapdragon.digitalpen.IDigitalPenDataCallback");
    }
    return bool;
  }
}
