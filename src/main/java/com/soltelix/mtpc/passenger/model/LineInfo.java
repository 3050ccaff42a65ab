/*
 * Describes a line between two cities, with names, city codes, endpoint coordinates and an
 * isExchange flag, and moves it through an Android Parcel. The parcel order differs from the field
 * declaration order, so writeToParcel and the private constructor must be edited together.
 */
package com.soltelix.mtpc.passenger.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LineInfo implements Parcelable {
    public int Id;
    public String LineName;
    public String BeginCity;
    public String EndCity;
    public String BeginCityName;
    public String EndCityName;
    public double beginLatitude;
    public double beginLongitude;
    public double endLatitude;
    public double endLongitude;
    /**
     * Starts false on the public constructor; only a parcelled value of 1 restores true.
     */
    public boolean isExchange = false;

    public LineInfo() {
    }

    private LineInfo(Parcel in) {
        Id = in.readInt();
        LineName = in.readString();
        BeginCity = in.readString();
        EndCity = in.readString();
        BeginCityName = in.readString();
        EndCityName = in.readString();
        // The flag travels as an int: true is written as 1, and any other stored int reads back as
        // false.
        isExchange = in.readInt() == 1;
        beginLatitude = in.readDouble();
        beginLongitude = in.readDouble();
        endLatitude = in.readDouble();
        endLongitude = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(LineName);
        dest.writeString(BeginCity);
        dest.writeString(EndCity);
        dest.writeString(BeginCityName);
        dest.writeString(EndCityName);
        dest.writeInt(isExchange ? 1 : 0);
        dest.writeDouble(beginLatitude);
        dest.writeDouble(beginLongitude);
        dest.writeDouble(endLatitude);
        dest.writeDouble(endLongitude);
    }

    public static final Parcelable.Creator<LineInfo> CREATOR = new Parcelable.Creator<LineInfo>() {
        @Override
        public LineInfo createFromParcel(Parcel source) {
            return new LineInfo(source);
        }

        @Override
        public LineInfo[] newArray(int size) {
            return new LineInfo[size];
        }
    };
}
