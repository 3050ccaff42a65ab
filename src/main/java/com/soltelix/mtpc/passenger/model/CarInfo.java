package com.soltelix.mtpc.passenger.model;

/**
 * A car's plate and last reported position (Car/GetCarInfo).
 */
public class CarInfo {

    /**
     * 车牌号
     */
    public String CarNo;

    /**
     * 纬度
     */
    public double latitude;

    /**
     * 经度
     */
    public double longitude;

}
