// Part of the Baidu search/geocoder stand-in: one place of the place data file places.json (a
// class-path resource beside this class), read once with Gson.
package com.baidu.mapapi.search;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class PlaceData {

    public String name;
    public String address;
    public String city;
    public String district;
    public String province;
    public String street;
    public String number;
    public double latitude;
    public double longitude;
    public String uid;
    public int type;

    private static List<PlaceData> sAll;

    public static synchronized List<PlaceData> all() {
        if (sAll == null) {
            try (Reader r = new InputStreamReader(PlaceData.class.getResourceAsStream("places.json"),
                    StandardCharsets.UTF_8)) {
                sAll = new Gson().fromJson(r, new TypeToken<List<PlaceData>>() {
                }.getType());
            } catch (Exception e) {
                throw new IllegalStateException("cannot read places.json", e);
            }
        }
        return sAll;
    }

    public LatLng location() {
        return new LatLng(latitude, longitude);
    }

    public PoiInfo toPoiInfo() {
        PoiInfo p = new PoiInfo();
        p.name = name;
        p.uid = uid;
        p.address = address;
        p.city = city;
        p.type = PoiInfo.POITYPE.fromInt(type);
        p.location = location();
        return p;
    }
}
