// Stand-in for the Baidu search SDK's PoiSearch: searches the place data file by city and keyword
// (in name or address); the result arrives later on the main looper.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.PlaceData;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;
    private volatile boolean destroyed;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchInCity(PoiCitySearchOption option) {
        List<PoiInfo> found = new ArrayList<>();
        for (PlaceData p : PlaceData.all()) {
            // "长春" matches places of "长春市".
            if (option.city != null && p.city.startsWith(option.city)
                    && option.keyword != null
                    && (p.name.contains(option.keyword) || p.address.contains(option.keyword))) {
                found.add(p.toPoiInfo());
            }
        }
        int from = option.pageNum * option.pageCapacity;
        final PoiResult result = new PoiResult();
        if (from < found.size()) {
            result.allPoi = new ArrayList<>(found.subList(from,
                    Math.min(found.size(), from + option.pageCapacity)));
        } else {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        }
        final Runnable deliver = new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onGetPoiResult(result);
                }
            }
        };
        // Two hops: the answer comes after whatever the caller queues right after the call (a
        // dialog's commit), as a network answer would.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.post(deliver);
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
    }
}
