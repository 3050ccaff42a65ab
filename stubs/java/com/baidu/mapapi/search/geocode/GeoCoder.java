// Stand-in for the Baidu search SDK's GeoCoder: reverse geocoding gives the address parts of the
// nearest place in the place data file; the result arrives later on the main looper.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.PlaceData;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

public class GeoCoder {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;
    private volatile boolean destroyed;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the Baidu SDK, which sends the point to its server, this stub picks the places.json
     * entry nearest by DistanceUtil and reports RESULT_NOT_FOUND only when the file lists no
     * place.
     */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        PlaceData nearest = null;
        double best = Double.MAX_VALUE;
        for (PlaceData p : PlaceData.all()) {
            double d = DistanceUtil.getDistance(option.location, p.location());
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        result.location = option.location;
        if (nearest == null) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            ReverseGeoCodeResult.AddressComponent a = new ReverseGeoCodeResult.AddressComponent();
            a.province = nearest.province;
            a.city = nearest.city;
            a.district = nearest.district;
            a.street = nearest.street;
            a.streetNumber = nearest.number;
            result.addressDetail = a;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
    }
}
