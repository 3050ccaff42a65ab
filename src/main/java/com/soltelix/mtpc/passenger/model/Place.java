/*
 * Stores a point of interest and converts it to the Baidu map SDK's PoiInfo, and it can travel
 * through an Android Parcel or through Java serialization. Equality compares name, addr and the
 * exact coordinates, while the hash uses only name and addr.
 */
package com.soltelix.mtpc.passenger.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.io.Serializable;
import java.util.Objects;

/**
 * POI检索时会用到该信息
 */ 
public class Place implements Parcelable, Serializable {
    /**
     * POI名称
     */
    public String name;
    /**
     * POI地址
     */
    public String addr;
    /**
     * POI经度
     */
    public double longitude;
    /**
     * POI纬度
     */
    public double latitude;
    /**
     * POI唯一标识
     */
    public String uid;
    /**
     * 城市
     */
    public String city;
    /**
     * 邮编
     */
    public String postCode;
    /**
     * 电话
     */
    public String phoneNum;
    /**
     * POI类型
     */
    public int type;
    
    /**
     * POI是否有详情信息
     */
    public boolean hasCaterDetails;
    /**
     * 是否有街景
     */
    public boolean isPano;
	private static final long serialVersionUID = -5939038275186088847L;
	
    public Place() {
    }

    /**
     * Copies each field into a new PoiInfo; latitude and longitude become one LatLng, built
     * latitude first.
     */
    public PoiInfo toPoiInfo() {
    	PoiInfo p = new PoiInfo();
    	p.name = name;
    	p.address = addr;
    	p.city = city;
    	p.hasCaterDetails = hasCaterDetails;
    	p.isPano = isPano;
    	p.phoneNum = phoneNum;
    	p.postCode = postCode;
    	// The stored int is mapped back to the SDK's enum through POITYPE.fromInt.
    	p.type = PoiInfo.POITYPE.fromInt(type);
    	p.uid = uid;
    	p.location = new LatLng(latitude, longitude);
    	return p;
    }
    
    @Override
    public boolean equals(Object o) {
    	// Returns true only when both objects have non-null, equal name and addr and exactly equal
    	// latitude and longitude; uid, city and the other fields are ignored. For example, two
    	// places with the same name and address at latitude 30.0 and 30.0000001 are unequal,
    	// though their hashes match.
    	if (o instanceof Place) {
    		if (name != null && ((Place) o).name != null && name.equals(((Place) o).name) &&
    				addr != null && ((Place) o).addr!= null && addr.equals(((Place) o).addr) &&
    				latitude == ((Place) o).latitude && longitude == ((Place) o).longitude) {
    			return true;
    		} else {
    			return false;
    		}
    	} else {
    		return false;
    	}
    }

    /**
     * Equal places have equal name and addr, so these alone give the hash.
     */
    @Override
    public int hashCode() {
    	return Objects.hash(name, addr);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// Writes latitude before longitude, the order the Parcel constructor reads them, although
    	// the fields are declared longitude first.
    	dest.writeString(name);
    	dest.writeString(addr);
    	dest.writeDouble(latitude);
    	dest.writeDouble(longitude);
    	dest.writeString(uid);
    	dest.writeString(city);
    	dest.writeString(phoneNum);
    	dest.writeString(postCode);
    	dest.writeInt(type);
    	// Both booleans travel as ints, 1 for true and 0 for false.
    	dest.writeInt(hasCaterDetails ? 1 : 0);
    	dest.writeInt(isPano ? 1 : 0);
    }

    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel source) {
            return new Place(source);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    /**
     * Reads back in write order; a stored int other than 1 gives false for either flag.
     */
    private Place(Parcel in) {
        name = in.readString();
        addr = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        uid = in.readString();
        city = in.readString();
        phoneNum = in.readString();
        postCode = in.readString();
        type = in.readInt();
        hasCaterDetails = in.readInt() == 1;
        isPano = in.readInt() == 1;
    }
}
