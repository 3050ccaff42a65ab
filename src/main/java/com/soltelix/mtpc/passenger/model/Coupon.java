/*
 * Moves a coupon's id, expiry time, amount, name, active flag, status and status text through an
 * Android Parcel. writeToParcel and the private Parcel constructor must handle the seven fields in
 * the same order and with the same types, or every later field is read from the wrong bytes.
 */
package com.soltelix.mtpc.passenger.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Coupon implements Parcelable {

    /**
     * 优惠券ID
     */
    public long couponId;
    /**
     * 到期时间
     */
    public long endTime;
    /**
     * 优惠券钱数
     */
    public double value;
    /**
     * 优惠券名称
     */
    public String name;
    /**
     * 是否启用
     */
    public int isActive;
    /**
     * 优惠券状态
     */
    public int status;

    public String statusText;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(couponId);
        dest.writeLong(endTime);
        dest.writeDouble(value);
        dest.writeString(name);
        dest.writeInt(isActive);
        dest.writeInt(status);
        dest.writeString(statusText);
    }

    /**
     * Android looks up this static field by its name to rebuild Coupon objects from a Parcel.
     */
    public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel source) {
            return new Coupon(source);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };

    /**
     * Reads long, long, double, String, int, int, String, matching the write order exactly; only
     * CREATOR calls this.
     */
    private Coupon(Parcel in) {
        couponId = in.readLong();
        endTime = in.readLong();
        value = in.readDouble();
        name = in.readString();
        isActive = in.readInt();
        status = in.readInt();
        statusText = in.readString();
    }

    public Coupon() {
    }

}
