/*
 * Parcelable pair of an image size and optional metadata. writeToParcel writes the size, then a 1
 * or 0 flag telling whether metadata follows, and the Parcel constructor reads them back in that
 * order, so both sides must change together. The public constructors always attach a new Metadata;
 * null metadata comes only from a parcel written without it.
 */
package com.soltenia.artflow;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Immutable description of a newly-created image: its size and optional metadata.
 */
@Keep
public class NewImageSpec implements Parcelable {
    public static final Creator<NewImageSpec> CREATOR = new Creator<NewImageSpec>() {
        public NewImageSpec createFromParcel(Parcel in) { return new NewImageSpec(in); }
        public NewImageSpec[] newArray(int size) { return new NewImageSpec[size]; }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(size, 0);
        if (null != metadata) {
            out.writeInt(1);
            out.writeParcelable(metadata, 0);
        }
        else {
            out.writeInt(0);
        }
    }

    @NonNull public final Size size;
    @Nullable public final Metadata metadata;

    public NewImageSpec(@NonNull Size size) {
        this.size = size;
        this.metadata = new Metadata();
    }

    public NewImageSpec(int width, int height) {
        this(new Size(width, height));
    }

    private NewImageSpec(Parcel in) {
        size = in.readParcelable(Size.class.getClassLoader());
        int i = in.readInt();
        // Any flag above zero means a metadata parcelable follows.
        metadata = (i > 0) ? (Metadata)in.readParcelable(Metadata.class.getClassLoader()) : null;
    }
}
