// Stand-in for the print shop SDK's (co.velvitro) cloth category (a style such as a T-shirt):
// its sizes, colours and print area. Parcelled by id and name.
package co.velvitro.shared.model;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ClothCategory implements Parcelable {
    public final int id;
    private final String name;
    public final List<SizeOption> sizes = new ArrayList<>();
    public final List<ClothColor> colors = new ArrayList<>();
    public final RectF bounds;

    public ClothCategory(int id, String name, RectF bounds) {
        this.id = id;
        this.name = name;
        this.bounds = bounds;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    public static final Creator<ClothCategory> CREATOR = new Creator<ClothCategory>() {
        @Override
        public ClothCategory createFromParcel(Parcel in) {
            return new ClothCategory(in.readInt(), in.readString(), null);
        }

        @Override
        public ClothCategory[] newArray(int size) {
            return new ClothCategory[size];
        }
    };
}
