/*
 * A plain width and height pair, compared by value and sent between components as a Parcelable.
 */
package com.soltenia.artflow;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Mutable width and height in pixels. The native side builds it through the (int, int)
 * constructor.
 */
public final class Size implements Parcelable {

    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A Size is mutable, so an instance changed after it was used as a hash key can no longer
        // be found.
        if (!(o instanceof Size)) return false;
        Size other = (Size) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // Equal sizes give equal hashes; 2x3 gives 31*2+3 = 65.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Width is written before height, and createFromParcel reads them in that same order, so
        // the two must change together.
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Creator<Size> CREATOR = new Creator<Size>() {
        @Override
        public Size createFromParcel(Parcel in) {
            return new Size(in.readInt(), in.readInt());
        }

        @Override
        public Size[] newArray(int size) {
            return new Size[size];
        }
    };
}
