/*
 * Binder callback contract for pen data; its single method travels as transaction code 1.
 */
package com.cysara.snapdragon.digitalpen;

import android.os.IInterface;
import android.os.RemoteException;

import com.cysara.snapdragon.digitalpen.util.DigitalPenData;

public abstract interface IDigitalPenDataCallback extends IInterface
{
  public abstract void onDigitalPenPropData(DigitalPenData paramDigitalPenData)
    throws RemoteException;
}
