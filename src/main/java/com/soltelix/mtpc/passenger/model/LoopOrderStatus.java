/*
 * Carries an order's Id, CarId and Status as three ints through an Android Parcel, written and
 * read in that order.
 */
package com.soltelix.mtpc.passenger.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 循环订单的状态，汽车等
 */
public class LoopOrderStatus  implements Parcelable {
    public int Id;

    public int CarId;

    public int Status;

    public LoopOrderStatus() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeInt(CarId);
        dest.writeInt(Status);
    }

    /**
     * Android finds this field by its name when unparcelling; newArray returns an array whose
     * slots are all null.
     */
    public static final Parcelable.Creator<LoopOrderStatus> CREATOR = new Parcelable.Creator<LoopOrderStatus>() {
        @Override
        public LoopOrderStatus createFromParcel(Parcel source) {
            return new LoopOrderStatus(source);
        }

        @Override
        public LoopOrderStatus[] newArray(int size) {
            return new LoopOrderStatus[size];
        }
    };

    /**
     * Reads the three ints back in write order; swapping any two lines would silently exchange
     * their values.
     */
    private LoopOrderStatus(Parcel in) {
        Id = in.readInt();
        CarId = in.readInt();
        Status = in.readInt();
    }
}
