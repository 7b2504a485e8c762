// Stand-in for the print shop SDK's (co.velvitro) shipping method as quoted, cost in the quote's
// currency.
package co.velvitro.shared.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Shipping implements Parcelable {
    private final int id;
    private final String name;
    private final String description;
    private final float cost;

    public Shipping(int id, String name, String description, float cost) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.cost = cost;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public float getCost() {
        return cost;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeFloat(cost);
    }

    public static final Creator<Shipping> CREATOR = new Creator<Shipping>() {
        @Override
        public Shipping createFromParcel(Parcel in) {
            return new Shipping(in.readInt(), in.readString(), in.readString(), in.readFloat());
        }

        @Override
        public Shipping[] newArray(int size) {
            return new Shipping[size];
        }
    };
}
