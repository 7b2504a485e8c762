/*
 * Rebuilds a zzm from a parcel holding a run of tagged fields. readObjectEnd gives the position
 * where the object stops. The loop then reads one header per field and hands the field to the
 * ParcelFieldReader call that matches its id. The collected values go to the zzm constructor in id
 * order. Only ids matter, not the order fields appear in the parcel.
 */
package app.ads;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelFieldReader;

import com.google.android.gms.ads.internal.client.zzc;
import com.google.android.gms.ads.internal.client.zzfu;
import com.google.android.gms.ads.internal.client.zzm;

import java.util.ArrayList;

public final class AdRequestParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Each local keeps its default of null, 0 or false when its id never appears, so an absent
        // field reaches zzm as that default.
        Bundle bundleField3 = null;
        Bundle bundleField13 = null;
        Bundle bundleField14 = null;

        int end = ParcelFieldReader.readObjectEnd(parcel);
        long longField2 = 0;
        
        int intField1 = 0;
        int intField4 = 0; 
        
        ArrayList<String> stringListField5 = null;

        boolean booleanField6 = false;

        int intField7 = 0;
        
        boolean booleanField8 = false;

        String stringField9 = null;

        zzfu zzfuField10 = null;

        Location locationField11 = null;
        
        String stringField12 = null;
        
        ArrayList<String> stringListField15 = null;
        
        String stringField16 = null;
        String stringField17 = null;
        
        boolean booleanField18 = false;

        zzc zzcField19 = null;   

        int intField20 = 0;      
        
        String stringField21 = null;
        
        ArrayList<String> stringListField22 = null;
        
        int intField23 = 0;      
        String stringField24 = null;
        int intField25 = 0;      
        long longField26 = 0;
        // Looping on position rather than on a field count lets the parcel carry any number of
        // fields in any order; if an id repeats, the later value overwrites the earlier one.
        while (parcel.dataPosition() < end) {
            // The whole header, not only the id, is passed on to the reader for the field.
            int readInt = parcel.readInt();
            // The low 16 bits of the field header hold the field id.
            switch ((char) readInt) {
                case 1:
                    intField1 = ParcelFieldReader.readInt(parcel, readInt);
                    break;
                case 2:
                    longField2 = ParcelFieldReader.readLong(parcel, readInt);
                    break;
                case 3:
                    bundleField3 = ParcelFieldReader.readBundle(parcel, readInt);
                    break;
                case 4:
                    intField4 = ParcelFieldReader.readInt(parcel, readInt);
                    break;
                case 5:
                    stringListField5 = ParcelFieldReader.readStringList(parcel, readInt);
                    break;
                case 6:
                    booleanField6 = ParcelFieldReader.readBoolean(parcel, readInt);
                    break;
                case 7:
                    intField7 = ParcelFieldReader.readInt(parcel, readInt);
                    break;
                // The character labels are ids written as escapes: '\b' is 8, '\t' 9, '\n' 10,
                // '\f' 12 and '\r' 13. A header whose low 16 bits are 0x000A therefore lands on
                // case '\n' and reads a zzfu.
                case '\b':
                    booleanField8 = ParcelFieldReader.readBoolean(parcel, readInt);
                    break;
                case '\t':
                    stringField9 = ParcelFieldReader.readString(parcel, readInt);
                    break;
                case '\n':
                    // Nested objects are read through the CREATOR of their own type: zzfu here,
                    // and Location and zzc below.
                    zzfuField10 = ParcelFieldReader.readParcelable(parcel, readInt, zzfu.CREATOR);
                    break;
                case 11:
                    locationField11 = ParcelFieldReader.readParcelable(parcel, readInt, Location.CREATOR);
                    break;
                case '\f':
                    stringField12 = ParcelFieldReader.readString(parcel, readInt);
                    break;
                case '\r':
                    bundleField13 = ParcelFieldReader.readBundle(parcel, readInt);
                    break;
                case 14:
                    bundleField14 = ParcelFieldReader.readBundle(parcel, readInt);
                    break;
                case 15:
                    stringListField15 = ParcelFieldReader.readStringList(parcel, readInt);
                    break;
                case 16:
                    stringField16 = ParcelFieldReader.readString(parcel, readInt);
                    break;
                case 17:
                    stringField17 = ParcelFieldReader.readString(parcel, readInt);
                    break;
                case 18:
                    booleanField18 = ParcelFieldReader.readBoolean(parcel, readInt);
                    break;
                case 19:
                    zzcField19 = ParcelFieldReader.readParcelable(parcel, readInt, zzc.CREATOR);
                    break;
                case 20:
                    intField20 = ParcelFieldReader.readInt(parcel, readInt);
                    break;
                case 21:
                    stringField21 = ParcelFieldReader.readString(parcel, readInt);
                    break;
                case 22:
                    stringListField22 = ParcelFieldReader.readStringList(parcel, readInt);
                    break;
                case 23:
                    intField23 = ParcelFieldReader.readInt(parcel, readInt);
                    break;
                case 24:
                    stringField24 = ParcelFieldReader.readString(parcel, readInt);
                    break;
                case 25:
                    intField25 = ParcelFieldReader.readInt(parcel, readInt);
                    break;
                case 26:
                    longField26 = ParcelFieldReader.readLong(parcel, readInt);
                    break;
                // Ids outside 1 to 26, 0 included, are skipped rather than rejected, so a parcel
                // carrying extra fields still reads.
                default:
                    ParcelFieldReader.skipField(parcel, readInt);
                    break;
            }
        }
        // Reached once the position is no longer below end; ensureAtEnd receives the same end that
        // bounded the loop.
        ParcelFieldReader.ensureAtEnd(parcel, end);
        // Arguments follow ids 1 to 26 in order, so adding a field takes a new local, a new case
        // and a constructor argument in the matching slot.
        return new zzm(intField1, longField2, bundleField3, intField4, stringListField5, booleanField6, intField7, booleanField8, stringField9, zzfuField10, locationField11, stringField12, bundleField13, bundleField14, stringListField15, stringField16, stringField17, booleanField18, zzcField19, intField20, stringField21, stringListField22, intField23, stringField24, intField25, longField26);
    }

    @Override
    public final Object[] newArray(int i) {
        return new zzm[i];
    }
}
