/*
 * Parcelable holder for a title, DPI, timestamp and tags. A null title is written as an empty
 * string, and an empty title is read back as null, so null and empty both arrive as null. Null
 * tags are written as an empty array and arrive as that empty array, not null.
 */
package com.soltenia.artflow;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;

@Keep
public class Metadata implements Parcelable {
    public String title;   // Null-able
    public int dpi;
    public long timestamp;
    public String[] tags;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Copies title, dpi and tags but leaves timestamp unchanged; tags ends up pointing at the same
     * array as other's.
     */
    public void set(Metadata other) {
        this.title = other.title;
        this.dpi = other.dpi;
        this.tags = other.tags;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (title != null) {
            parcel.writeString(title);
        } else {
            parcel.writeString("");
        }
        parcel.writeInt(dpi);
        parcel.writeLong(timestamp);
        if (tags == null) {
            parcel.writeStringArray(new String[] {});
        } else {
            parcel.writeStringArray(tags);
        }
    }

    public Metadata() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change to one must be
     * mirrored in the other.
     */
    private Metadata(Parcel parcel) {
        title = parcel.readString();
        if (TextUtils.isEmpty(title))
            title = null;
        dpi = parcel.readInt();
        timestamp = parcel.readLong();
        tags = parcel.createStringArray();
    }

    public static final Creator<Metadata> CREATOR = new Creator<Metadata>() {
        @Override
        public Metadata createFromParcel(Parcel parcel) {
            return new Metadata(parcel);
        }
        @Override
        public Metadata[] newArray(int size) {
            return new Metadata[size];
        }
    };
}
