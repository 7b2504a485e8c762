// Stand-in for the print shop SDK's (co.velvitro) coupon as quoted: a rate off (percent), an amount
// off in the quote's currency, and the shipping method it makes free (0 for none).
package co.velvitro.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Coupon implements Parcelable {
    private final float discountRate;
    private final float discountAmount;
    private final int shippingId;

    public Coupon(float discountRate, float discountAmount, int shippingId) {
        this.discountRate = discountRate;
        this.discountAmount = discountAmount;
        this.shippingId = shippingId;
    }

    public float getDiscountRate() {
        return discountRate;
    }

    public float getDiscountAmount() {
        return discountAmount;
    }

    public int getShippingId() {
        return shippingId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(discountRate);
        dest.writeFloat(discountAmount);
        dest.writeInt(shippingId);
    }

    public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in.readFloat(), in.readFloat(), in.readInt());
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };
}
