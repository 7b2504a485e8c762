/*
 * Holds two ints, two strings and a list of strings as a parcelable value, and writes itself by
 * passing itself, the parcel and the flags to a static method on its creator type.
 */
package com.google.android.gms.common.internal;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.ArrayList;
import java.util.List;

public final class ClientSettings$ParcelableClientSettings
  implements SafeParcelable
{
  public static final ParcelableClientSettingsCreator CREATOR = new ParcelableClientSettingsCreator();
  final int a;
  final String b;
  final int d;
  final List<String> c = new ArrayList<>();
  final String e;

  ClientSettings$ParcelableClientSettings(int a, String b, List<String> list, int d, String e)
  {
    this.a = a;
    this.b = b;
    // Copies the elements into this object's own list, so later changes to the caller's list do
    // not show here; a null list throws NullPointerException.
    this.c.addAll(list);
    this.d = d;
    this.e = e;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    ParcelableClientSettingsCreator.a(this, parcel, flags);
  }
}
