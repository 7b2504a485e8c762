/*
 * Binder callback contract for pen events; its single method travels as transaction code 1.
 */
package com.cysara.snapdragon.digitalpen;

import android.os.IInterface;
import android.os.RemoteException;

import com.cysara.snapdragon.digitalpen.util.DigitalPenEvent;

public abstract interface IDigitalPenEventCallback extends IInterface
{
  public abstract void onDigitalPenPropEvent(DigitalPenEvent paramDigitalPenEvent)
    throws RemoteException;
}
