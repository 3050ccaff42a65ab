/*
 * Holds the full record of one order and moves it through an Android Parcel: ids, areas, payment
 * and status codes, prices, contact details, times, addresses, a set of string fields ending in
 * Text, and an evaluation flag. writeToParcel writes 52 values (17 ints, 3 floats and 32 strings),
 * and the private Parcel constructor reads them in exactly that order, so the two lists must
 * change together. Some related values use different types: DriverId is a String while CarId is an
 * int, and PassengerNum is a String while num is an int.
 */
package com.soltelix.mtpc.passenger.model;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderStatus implements Parcelable {

    /**
     * 订单Id
     */
    public int Id;

    /**
     * 司机
     */
    public String DriverId;

    /**
     * 汽车
     */
    public int CarId;

    /**
     * 乘客
     */
    public int PassengerId;

    /**
     * 人数
     */
    public String PassengerNum;

    /**
     * 出发城市
     */
    public int RideArea;
    /**
     *
     * 到达城市
     */
    public int DebusArea;


    /**
     * 支付状态
     */
    public int IsPay;

    /**
     * Parcelled as an int directly after IsPay and before PayType.
     */
    public int IsCollection;
    /**
     * 支付方式
     */
    public int PayType;

    /**
     * 订单来源
     */
    public int Source;
    /**
     * 是否预约
     */
    public int IsAppointment;
    /**
     * 订单状态
     */
    public int Status;
    /**
     * 操作人
     */
    public int OperUser;


    /**
     * 优惠券id
     */
    public int CouponId;
    /**
     * 优惠券金额
     */
    public int CouponMoney;

    /**
     * 拼车价格
     */
    public int CarShare;

    /**
     * 价格
     */
    public float Price;

    /**
     * 额外价格
     */
    public float extraPrice;

    /**
     * 优惠券金额
     */
    public float couponPrice;

    /**
     * 订单号
     */
    public String OrderNo;
    /**
     * 司机电话
     */
    public String DriverPhoneNumber;

    /**
     * 乘客电话
     */
    public String PassengerPhoneNumber;

    /**
     * 乘客姓名
     */
    public String PassengerName;

    /**
     * 上车经纬度
     */
    public String Ridecoordinate;
    /**
     * 上车时间
     */
    public String RideTime;

    /**
     * 下车经纬度
     */
    public String Debuscoordinate;
    /**
     * 下车时间
     */
    public String DebusTime;

    /**
     * 预约时间
     */
    public String AppointmentDate;

    /**
     * 操作时间
     */
    public String Opertime;

    /**
     * Receiver and ReceiverPhone are parcelled as strings right after Opertime, in that order.
     */
    public String Receiver;

    public String ReceiverPhone;

    /**
     * 上车地址
     */
    public String RideAddress;

    /**
     * 下车地址
     */
    public String DebusAddress;

    /**
     * 乘客已支付
     */
    public String isPassPay;

    /**
     * 乘车人
     */
    public String busRider;
    /**
     * 乘车人电话
     */
    public String busPhone;

    /**
     * 真实支付价格
     */
    public String realPrice;

    /**
     * The ten fields from CarIdText to CarShareText are parcelled as strings right after
     * realPrice, in declaration order. Each sits beside an int field with a similar name, but
     * nothing here keeps the two in step.
     */
    public String CarIdText;

    public String PassengerIdText;

    public String IsPayText;

    public String IsCollectionText;

    public String PayTypeText;

    public String SourceText;

    public String IsAppointmentText;

    public String StatusText;

    public String OperUserText;

    public String CarShareText;

    /**
     * 人数
     */
    public int num;

    /**
     * DriverIdText and iver are parcelled after num, so they are read back before hasEvalua.
     */
    public String DriverIdText;

    public String iver;

    /**
     * 是否评价过
     * 0未评价 1已评价
     */
    public int hasEvalua = 0;

    /**
     * Leaves every field at its Java default: ints 0, floats 0.0 and strings null.
     */
    public OrderStatus() {
    }

    /**
     * Rebuilds an order from a Parcel written by writeToParcel. Each read consumes the next value,
     * so one missing, extra or retyped read shifts every field after it.
     */
    private OrderStatus(Parcel in) {
        Id = in.readInt();
        DriverId = in.readString();
        CarId = in.readInt();
        PassengerId = in.readInt();
        PassengerNum = in.readString();
        RideArea = in.readInt();
        DebusArea = in.readInt();
        IsPay = in.readInt();
        IsCollection = in.readInt();
        PayType = in.readInt();
        Source = in.readInt();
        IsAppointment = in.readInt();
        Status = in.readInt();
        OperUser = in.readInt();
        CouponId = in.readInt();
        CouponMoney = in.readInt();
        CarShare = in.readInt();
        // Price, extraPrice and couponPrice are floats on both sides; writing one as a double
        // would push 4 extra bytes into the stream and garble the strings that follow.
        Price = in.readFloat();
        extraPrice = in.readFloat();
        couponPrice = in.readFloat();
        OrderNo = in.readString();
        DriverPhoneNumber = in.readString();
        PassengerPhoneNumber = in.readString();
        PassengerName = in.readString();
        Ridecoordinate = in.readString();
        RideTime = in.readString();
        Debuscoordinate = in.readString();
        DebusTime = in.readString();
        AppointmentDate = in.readString();
        Opertime = in.readString();
        Receiver = in.readString();
        ReceiverPhone = in.readString();
        RideAddress = in.readString();
        DebusAddress = in.readString();
        isPassPay = in.readString();
        busRider = in.readString();
        busPhone = in.readString();
        // realPrice is a String even though Price is a float, so no numeric conversion happens
        // here.
        realPrice = in.readString();
        CarIdText = in.readString();
        PassengerIdText = in.readString();
        IsPayText = in.readString();
        IsCollectionText = in.readString();
        PayTypeText = in.readString();
        SourceText = in.readString();
        IsAppointmentText = in.readString();
        StatusText = in.readString();
        OperUserText = in.readString();
        CarShareText = in.readString();
        // num sits between CarShareText and DriverIdText in the stream, not next to PassengerNum.
        num = in.readInt();
        DriverIdText = in.readString();
        iver = in.readString();
        // hasEvalua is the last value and is restored from the stream, replacing the initializer's
        // 0.
        hasEvalua = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them; flags is not consulted.
     * Parcel.writeString accepts null strings, and they come back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(DriverId);
        dest.writeInt(CarId);
        dest.writeInt(PassengerId);
        dest.writeString(PassengerNum);
        dest.writeInt(RideArea);
        dest.writeInt(DebusArea);
        dest.writeInt(IsPay);
        dest.writeInt(IsCollection);
        dest.writeInt(PayType);
        dest.writeInt(Source);
        dest.writeInt(IsAppointment);
        dest.writeInt(Status);
        dest.writeInt(OperUser);
        dest.writeInt(CouponId);
        dest.writeInt(CouponMoney);
        dest.writeInt(CarShare);
        dest.writeFloat(Price);
        dest.writeFloat(extraPrice);
        dest.writeFloat(couponPrice);
        dest.writeString(OrderNo);
        dest.writeString(DriverPhoneNumber);
        dest.writeString(PassengerPhoneNumber);
        dest.writeString(PassengerName);
        dest.writeString(Ridecoordinate);
        dest.writeString(RideTime);
        dest.writeString(Debuscoordinate);
        dest.writeString(DebusTime);
        dest.writeString(AppointmentDate);
        dest.writeString(Opertime);
        dest.writeString(Receiver);
        dest.writeString(ReceiverPhone);
        dest.writeString(RideAddress);
        dest.writeString(DebusAddress);
        dest.writeString(isPassPay);
        dest.writeString(busRider);
        dest.writeString(busPhone);
        dest.writeString(realPrice);
        dest.writeString(CarIdText);
        dest.writeString(PassengerIdText);
        dest.writeString(IsPayText);
        dest.writeString(IsCollectionText);
        dest.writeString(PayTypeText);
        dest.writeString(SourceText);
        dest.writeString(IsAppointmentText);
        dest.writeString(StatusText);
        dest.writeString(OperUserText);
        dest.writeString(CarShareText);
        dest.writeInt(num);
        dest.writeString(DriverIdText);
        dest.writeString(iver);
        dest.writeInt(hasEvalua);
    }

    /**
     * Android locates this field by its name to unparcel OrderStatus values; newArray returns
     * arrays with null slots.
     */
    public static final Parcelable.Creator<OrderStatus> CREATOR = new Parcelable.Creator<OrderStatus>() {
        @Override
        public OrderStatus createFromParcel(Parcel source) {
            return new OrderStatus(source);
        }

        @Override
        public OrderStatus[] newArray(int size) {
            return new OrderStatus[size];
        }
    };
}
