package com.soltelix.mtpc.passenger.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An order as the booking, payment and trip screens pass it on. The Parcel format is positional:
 * the constructor reads the fields in writeToParcel's order.
 */
public class Order implements Parcelable {

    /**
     * 订单Id
     */
    public int orderId;

    /**
     * 订单号
     */
    public String orderNo;

    /**
     * 价格
     */
    public String price;

    /**
     * 微信预支付Id
     */
    public String prepayId;

    /**
     * 车牌
     */
    public String plate;

    /**
     * 汽车Id
     */
    public String carId;

    public Order() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(orderId);
        dest.writeString(orderNo);
        dest.writeString(price);
        dest.writeString(prepayId);
        dest.writeString(plate);
        dest.writeString(carId);
    }

    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel source) {
            return new Order(source);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    private Order(Parcel in) {
        orderId = in.readInt();
        orderNo = in.readString();
        price = in.readString();
        prepayId = in.readString();
        plate = in.readString();
        carId = in.readString();
    }
}
