package com.soltelix.mtpc.passenger.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The price of a line between two areas (Order/GetPrice). Notice asks the form to show the notice
 * dialog before going on.
 */
public class PriceInfo implements Parcelable {

    /**
     * 价格
     */
    public float price;

    /**
     * 出发城市
     */
    public int origAreaId;

    /**
     * 到达城市
     */
    public int destAreaId;

    /**
     * 是否提示
     */
    public boolean Notice;

    public PriceInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(price);
        dest.writeInt(origAreaId);
        dest.writeInt(destAreaId);
        dest.writeInt(Notice ? 1 : 0);
    }

    public static final Parcelable.Creator<PriceInfo> CREATOR = new Parcelable.Creator<PriceInfo>() {
        @Override
        public PriceInfo createFromParcel(Parcel source) {
            return new PriceInfo(source);
        }

        @Override
        public PriceInfo[] newArray(int size) {
            return new PriceInfo[size];
        }
    };

    private PriceInfo(Parcel in) {
        price = in.readFloat();
        origAreaId = in.readInt();
        destAreaId = in.readInt();
        Notice = in.readInt() == 1;
    }
}
