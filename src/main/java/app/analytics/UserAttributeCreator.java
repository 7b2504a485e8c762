/*
 * Converts zzlk attributes to and from a Parcel in a tagged-field layout, where each field carries
 * an id and optional values are simply left out. createFromParcel is the matching reader: it fills
 * defaults for absent fields and skips ids it does not know.
 */
package app.analytics;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.measurement.internal.zzlk;

import parcel.ParcelFieldReader;
import parcel.ParcelWriter;

public final class UserAttributeCreator implements Parcelable.Creator {
    public static void writeUserAttribute(zzlk property, Parcel parcel) {
        // headerStart is kept so finishHeader can close the record after all fields are written.
        int headerStart = ParcelWriter.beginHeader(parcel, 20293);
        int version = property.j;
        // Int and long fields are written as a field header with their byte size, 4 or 8, followed
        // by the raw value.
        ParcelWriter.writeFieldHeader(parcel, 1, 4);
        parcel.writeInt(version);
        ParcelWriter.writeString(parcel, 2, property.k);
        ParcelWriter.writeFieldHeader(parcel, 3, 8);
        parcel.writeLong(property.l);
        Long longValue = property.m;
        // Field 4 is written only for a non-null long, so the reader leaves longValue null when
        // the field is absent.
        if (longValue != null) {
            ParcelWriter.writeFieldHeader(parcel, 4, 8);
            parcel.writeLong(longValue.longValue());
        }

        // Field 5 is never written here, but the reader still accepts it and passes a float to the
        // constructor.
        ParcelWriter.writeString(parcel, 6, property.n);
        ParcelWriter.writeString(parcel, 7, property.o);
        Double doubleValue = property.p;
        if (doubleValue != null) {
            ParcelWriter.writeFieldHeader(parcel, 8, 8);
            parcel.writeDouble(doubleValue.doubleValue());
        }
        ParcelWriter.finishHeader(parcel, headerStart);
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelFieldReader.readHeader(parcel);
        int version = 0;
        String name = null;
        long timestamp = 0;
        Long longValue = null;
        String stringValue = null;
        String origin = null;
        Float floatValue = null;
        Double doubleValue = null;
        // Loops until the position reaches the end taken from the header, reading one field header
        // and dispatching on its id each pass.
        while (parcel.dataPosition() < end) {
            int field = parcel.readInt();
            // Casting to char keeps only the low 16 bits of the header int, so 0x00080004 selects
            // case 4.
            switch ((char) field) {
                case 1:
                    version = ParcelFieldReader.readIntField(parcel, field);
                    continue;
                case 2:
                    name = ParcelFieldReader.readStringField(parcel, field);
                    continue;
                case 3:
                    timestamp = ParcelFieldReader.readLongField(parcel, field);
                    continue;
                case 4:
                    int longSize = ParcelFieldReader.readSizeField(parcel, field);
                    // A size of 0 means the value is absent and stays null. Any other size must be
                    // 8 before the long is read.
                    if (longSize == 0) {
                        longValue = null;
                        continue;
                    }
                    ParcelFieldReader.checkSize(parcel, longSize, 8);
                    longValue = Long.valueOf(parcel.readLong());
                    continue;
                case 5:
                    int floatSize = ParcelFieldReader.readSizeField(parcel, field);
                    if (floatSize == 0) {
                        floatValue = null;
                        continue;
                    }
                    ParcelFieldReader.checkSize(parcel, floatSize, 4);
                    floatValue = Float.valueOf(parcel.readFloat());
                    continue;
                case 6:
                    stringValue = ParcelFieldReader.readStringField(parcel, field);
                    continue;
                case 7:
                    origin = ParcelFieldReader.readStringField(parcel, field);
                    continue;
                case 8:
                    int doubleSize = ParcelFieldReader.readSizeField(parcel, field);
                    if (doubleSize == 0) {
                        doubleValue = null;
                        continue;
                    }
                    ParcelFieldReader.checkSize(parcel, doubleSize, 8);
                    doubleValue = Double.valueOf(parcel.readDouble());
                    continue;
                default:
                    // Unknown field ids are skipped rather than rejected.
                    ParcelFieldReader.skipField(parcel, field);
                    continue;
            }
        }
        ParcelFieldReader.checkEnd(parcel, end);
        // Fields that are not present keep their defaults: 0 for version and timestamp, and null
        // for the rest.
        return new zzlk(version, name, timestamp, longValue, floatValue, stringValue, origin, doubleValue);
    }

    @Override
    public final Object[] newArray(int i) {
        // Required by Parcelable.Creator to build typed arrays of the given length.
        return new zzlk[i];
    }
}
