/*
 * Receiving-side binder base class for the pen event callback, plus a factory that wraps any
 * binder in the matching interface. Subclasses implement onDigitalPenPropEvent, and onTransact
 * calls it when transaction 1 arrives. The stub registers itself under the descriptor, so
 * asInterface in the same process returns the stub itself rather than a proxy. The descriptor
 * string must match the one the proxy writes, or enforceInterface rejects the call.
 */
package com.cysara.snapdragon.digitalpen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.cysara.snapdragon.digitalpen.util.DigitalPenEvent;

public abstract class IDigitalPenEventCallback$Stub extends Binder
  implements IDigitalPenEventCallback
{
  private static final String DESCRIPTOR = "com.cysara.snapdragon.digitalpen.IDigitalPenEventCallback";
  static final int TRANSACTION_onDigitalPenPropEvent = 1;

  public IDigitalPenEventCallback$Stub()
  {
    attachInterface(this, "com.cysara.snapdragon.digitalpen.IDigitalPenEventCallback");
  }

  /**
   * Null in gives null out; a binder without a local object of this type is wrapped in a new proxy
   * for each call.
   */
  public static IDigitalPenEventCallback asInterface(IBinder paramIBinder)
  {
    if (paramIBinder == null)
      return null;
    IInterface localObject = paramIBinder.queryLocalInterface("com.cysara.snapdragon.digitalpen.IDigitalPenEventCallback");
    if ((localObject == null) || (!(localObject instanceof IDigitalPenEventCallback)))
    {
      localObject = new IDigitalPenEventCallback$Stub$Proxy(paramIBinder);
    }
    return (IDigitalPenEventCallback)localObject;
  }

  public IBinder asBinder()
  {
    return this;
  }

  /**
   * Code 1 reads the presence flag, unparcels the event only when the flag is nonzero, and returns
   * true without writing a reply. Unknown codes go to Binder's default handling.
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
      paramParcel1.enforceInterface("com.cysara.snapdragon.digitalpen.IDigitalPenEventCallback");
      DigitalPenEvent localDigitalPenEvent = paramParcel1.readInt() != 0 ? DigitalPenEvent.CREATOR.createFromParcel(paramParcel1) : null;
      onDigitalPenPropEvent(localDigitalPenEvent);
      break;
    // Answers a descriptor query by writing the descriptor into the reply parcel.
    case 1598968902:
      paramParcel2.writeString("com.cysara.snapdragon.digitalpen.IDigitalPenEventCallback");
    }
    return bool;
  }
}
