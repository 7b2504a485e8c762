/*
 * Client-side binder proxy that sends one pen event to a remote callback as a one-way call. It
 * writes the interface token and a presence flag: 1 followed by the event's parcel form, or 0 for
 * null. It then sends transaction code 1 with no reply parcel and recycles the parcel even if the
 * transact throws.
 */
package com.cysara.snapdragon.digitalpen;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.cysara.snapdragon.digitalpen.util.DigitalPenEvent;

class IDigitalPenEventCallback$Stub$Proxy
  implements IDigitalPenEventCallback
{
  private IBinder mRemote;

  IDigitalPenEventCallback$Stub$Proxy(IBinder paramIBinder)
  {
    this.mRemote = paramIBinder;
  }

  public IBinder asBinder()
  {
    return this.mRemote;
  }

  public String getInterfaceDescriptor()
  {
    return "com.cysara.snapdragon.digitalpen.IDigitalPenEventCallback";
  }

  public void onDigitalPenPropEvent(DigitalPenEvent paramDigitalPenEvent)
    throws RemoteException
  {
    Parcel localParcel = Parcel.obtain();
    try
    {
      localParcel.writeInterfaceToken("com.cysara.snapdragon.digitalpen.IDigitalPenEventCallback");
      if (paramDigitalPenEvent != null)
      {
        localParcel.writeInt(1);
        paramDigitalPenEvent.writeToParcel(localParcel, 0);
      }
      else
      {
        localParcel.writeInt(0);
      }
      // Flag 1 is the one-way flag, so the call returns without waiting for the remote side to
      // run.
      this.mRemote.transact(1, localParcel, null, 1);
    }
    finally
    {
      localParcel.recycle();
    }
  }
}
