/*
 * Lets the user pick a place in one city and returns it to the caller as the "Place" extra with
 * RESULT_OK. City name and centre coordinates come from the intent on first launch and from the
 * saved bundle after recreation. Recent picks for that city are loaded from the "poiplace"
 * preferences and listed until a Baidu city search returns. Each search result replaces
 * mSearchResultList and reloads the adapter, and rows can also be shown as map markers whose
 * z-index is their list position. Choosing a place from a row or a map popup goes through
 * onFinishResult, which stores the recent list and finishes.
 */
package com.soltelix.mtpc.passenger.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.PoiOverlay;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.model.ListStringUtils;
import com.soltelix.mtpc.passenger.model.Place;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class PoiSearchActivity extends BaseActivity implements OnGetSuggestionResultListener {

    /**
     * Keys used both for the caller's intent extras and for the bundle written in
     * onSaveInstanceState, so one set of names serves first launch and recreation.
     */
    public static String KEY_CITY = "city";
    public static String KEY_LONGITUDE = "KEY_LONGITUDE";
    public static String KEY_LATITUDE = "KEY_LATITUDE";


    private RecyclerView mMainList;
    private MyAdapter mAdapter;
    private LinearLayout mListViewContainer;
    private Button mSearchButton;
    private PoiSearch mPoiSearch;
    private String mCity;
    private AutoCompleteTextView mSearchInput;
    private SuggestionSearch mSuggestionSearch = null;
    private ArrayAdapter<String> sugAdapter = null;
    private BaiduMap mBaiduMap = null;
    /**
     * Shown only by onSearchAction, but every search, typed or clicked, answers through
     * poiListener, so it is dismissed only if currently added.
     */
    private LoadingFragment mLoadingFragment = new LoadingFragment();
    /**
     * One icon shared by every result marker; it is recycled in onDestroy.
     */
    BitmapDescriptor cityIcon = BitmapDescriptorFactory
            .fromResource(R.drawable.icon_city);

    //用于显示poi
    private ArrayList<PoiInfo> mSearchResultList = new ArrayList<>();
    //用于管理地图上的操作
    private ArrayList<Marker> mMarkerList = new ArrayList<>();
    /**
     * City centre used to place the map at startup; each is 0 when the extra or bundle entry is
     * missing.
     */
    private double mCityLongitude;
    private double mCityLatitude;
    /**
     * Recently chosen places for this city, newest first; listed before any search and saved back
     * in onFinishResult.
     */
    private ArrayList<Place> mRecentPlaces;
    SharedPreferences mSharedPreferences;

    /**
     * Handles results from both the search button and the type-ahead searches. On success it
     * replaces the shared result list, which showMapOverlay and the marker click listener index
     * into. On failure the old list stays and only a toast is shown. Either way the list view is
     * brought back over the map.
     */
    OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener() {
        public void onGetPoiResult(PoiResult result) {
            if (mLoadingFragment.isAdded()) {
                mLoadingFragment.dismiss();
            }
            exchangeView(true);
            if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                mSearchResultList.clear();
                mSearchResultList.addAll(result.getAllPoi());
                mAdapter.reload(mSearchResultList);
            } else {
                Toast.makeText(PoiSearchActivity.this, getSearchResultStr(result.error), Toast.LENGTH_SHORT).show();
            }
        }

        public void onGetPoiDetailResult(PoiDetailResult result) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poisearch);
        // A null bundle means first launch, so values come from the intent; otherwise they come
        // from what onSaveInstanceState stored, keeping the city across recreation.
        if (savedInstanceState == null) {
            mCity = getIntent().getStringExtra(KEY_CITY);
            mCityLongitude = getIntent().getDoubleExtra(KEY_LONGITUDE, 0);
            mCityLatitude = getIntent().getDoubleExtra(KEY_LATITUDE, 0);
        } else {
            mCity = savedInstanceState.getString(KEY_CITY);
            mCityLongitude = savedInstanceState.getDouble(KEY_LONGITUDE, 0);
            mCityLatitude = savedInstanceState.getDouble(KEY_LATITUDE, 0);
        }
        // Recent places are stored per city: the preference key is the city name and the value is
        // the list serialized by ListStringUtils.
        mSharedPreferences = getSharedPreferences("poiplace", Context.MODE_PRIVATE);
        String liststr = mSharedPreferences.getString(mCity, "");
        // Any deserialization error is only logged, leaving mRecentPlaces null so the branch below
        // starts an empty list.
        try {
            mRecentPlaces = (ArrayList<Place>) ListStringUtils.String2List(liststr);
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (mRecentPlaces == null) {
            mRecentPlaces = new ArrayList<>();
        } else {
            // Recent places are also copied into mSearchResultList so the map overlay can draw
            // them before any search has run.
            mSearchResultList.clear();
            for (Place place : mRecentPlaces) {
                mSearchResultList.add(place.toPoiInfo());
            }
        }
        // 初始化搜索模块，注册搜索事件监听
        mPoiSearch = PoiSearch.newInstance();
        mPoiSearch.setOnGetPoiSearchResultListener(poiListener);
        // 初始化建议搜索模块，注册建议搜索事件监听
        mSuggestionSearch = SuggestionSearch.newInstance();
        mSuggestionSearch.setOnGetSuggestionResultListener(this);

        // initView centres the map on the city, so the coordinates above must already be set; the
        // list adapter is built afterwards from the recent places.
        initView();

        mMainList = (RecyclerView) findViewById(R.id.main_list);
        mAdapter = new MyAdapter(this, mRecentPlaces);
        mMainList.setAdapter(mAdapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCity != null)
            outState.putString(KEY_CITY, mCity);
        outState.putDouble(KEY_LONGITUDE, mCityLongitude);
        outState.putDouble(KEY_LATITUDE, mCityLatitude);
    }

    /**
     * Moves the camera to the point at a fixed zoom of 15, used both for the city centre and for a
     * selected result.
     */
    private void changeMapCenter(LatLng latlng) {
        MapStatus mapStatus = new MapStatus.Builder()
                .target(latlng)
                .zoom(15)
                .build();
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mapStatus);
        mBaiduMap.setMapStatus(mapStatusUpdate);
    }

    private void initView() {
        mListViewContainer = (LinearLayout) findViewById(R.id.listviewcontain);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mBaiduMap = mapFragment.getBaiduMap();
        // LatLng takes latitude first, so the fields are passed in the reverse of their
        // declaration order.
        LatLng latlng = new LatLng(mCityLatitude, mCityLongitude);
        changeMapCenter(latlng);
        mSearchButton = (Button) findViewById(R.id.search);
        mSearchInput = (AutoCompleteTextView) findViewById(R.id.searchinput);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = mSearchInput.getText().toString();
                // An empty box starts no search and shows no loading dialog.
                if (!TextUtils.isEmpty(key)) {
                    onSearchAction(key);
                }
            }
        });

        sugAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line);
        mSearchInput.setAdapter(sugAdapter);
        mSearchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before,
                                      int count) {
                if (cs.length() <= 0) {
                    return;
                }
                // Input of one character is ignored; from two characters on, each edit sends a
                // fresh page-0 city search whose result replaces the list in poiListener without
                // showing the loading dialog.
                if (cs.length() >= 2)
                    mPoiSearch.searchInCity(new PoiCitySearchOption().city(mCity).keyword(cs.toString()).pageNum(0));
            }
        });

    }

    /**
     * Starts the asynchronous search, then shows the modal loading dialog under the tag "loading"
     * until poiListener dismisses it.
     */
    private void onSearchAction(String key) {
        mPoiSearch.searchInCity(new PoiCitySearchOption().city(mCity).keyword(key).pageNum(0));
        mLoadingFragment.show(getSupportFragmentManager(), "loading");
    }

    /**
     * Turns a search error code into a user message; codes not listed here, including any new
     * ones, fall back to the generic string.
     */
    private String getSearchResultStr(SearchResult.ERRORNO error) {
        if (error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {
            return getString(R.string.searchresult_errorno_ambiguous_keyword);
        } else if (error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
            return getString(R.string.searchresult_errorno_roure_addr);
        } else if (error == SearchResult.ERRORNO.KEY_ERROR) {
            return getString(R.string.searchresult_errorno_key_error);
        } else if (error == SearchResult.ERRORNO.NETWORK_ERROR) {
            return getString(R.string.searchresult_errorno_network_error);
        } else if (error == SearchResult.ERRORNO.NETWORK_TIME_OUT) {
            return getString(R.string.searchresult_errorno_network_timeout);
        } else if (error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
            return getString(R.string.searchresult_errorno_result_not_found);
        } else {
            return getString(R.string.searchresult_errorno);
        }
    }

    /**
     * Draws a marker for every entry of mSearchResultList, not just poi, then centres on poi and
     * opens its popup. When the list is empty nothing changes, not even the centre.
     */
    private void showMapOverlay(PoiInfo poi) {

        if (mSearchResultList != null && mSearchResultList.size() > 0) {
            // Clearing first removes the previous markers and popup, so repeated calls do not
            // stack overlays.
            mBaiduMap.clear();
            mMarkerList.clear();
            changeMapCenter(poi.location);
            for (int i = 0; i < mSearchResultList.size(); i++) {

                PoiInfo p = mSearchResultList.get(i);
                // The z-index is the list position i, which the click listener reads back to find
                // the PoiInfo; for example the third marker has z-index 2 and maps to
                // mSearchResultList.get(2).
                OverlayOptions markerOptions = new MarkerOptions().position(
                        p.location).icon(cityIcon).zIndex(i)
                        .draggable(false);

                Marker marker = (Marker) mBaiduMap.addOverlay(markerOptions);
                mMarkerList.add(i, marker);
            }
            mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {
                    int index = marker.getZIndex();
                    if (mSearchResultList != null
                            && mSearchResultList.size() > 0) {
                        // A later search can shrink the list while old markers remain, so indices
                        // outside the current list are ignored.
                        if (index >= 0 && index < mSearchResultList.size()) {
                            showSelectOverlay(mSearchResultList.get(index));
                        }
                    }
                    // Returning false does not consume the click, leaving the map's default
                    // handling in place.
                    return false;
                }
            });
            showSelectOverlay(poi);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPoiSearch != null)
            mPoiSearch.destroy();
        if (mSuggestionSearch != null)
            mSuggestionSearch.destroy();
        // The shared marker icon is recycled here, so no marker may be drawn with it after
        // destruction.
        cityIcon.recycle();
    }

    /**
     * true shows the result list over the map; false hides it so the map behind is visible.
     */
    private void exchangeView(boolean showList) {
        if (showList) {
            mListViewContainer.setVisibility(View.VISIBLE);
        } else {
            mListViewContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onGetSuggestionResult(SuggestionResult res) {
        if (res == null) return;
        if (res.getAllSuggestions() != null) {
            sugAdapter.clear();
            for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
                if (info.key != null) {
                    sugAdapter.add(info.key);
                }
            }
            sugAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Renders the popup layout to a bitmap and shows it 30 pixels above the point. Clicking it
     * returns a Place holding only name, address and coordinates. A poi or location that is null
     * shows nothing.
     */
    private void showSelectOverlay(final PoiInfo poi) {
        if (poi == null || poi.location == null) {
            return;
        }
        View pop = LayoutInflater.from(this).inflate(R.layout.selectpopupview, null, false);
        TextView name = (TextView) pop.findViewById(R.id.name);
        TextView address = (TextView) pop.findViewById(R.id.addrss);
        if (!TextUtils.isEmpty(poi.name)) name.setText(poi.name);
        if (!TextUtils.isEmpty(poi.address)) address.setText(poi.address);
        InfoWindow infoWindow;
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(pop);
        infoWindow = new InfoWindow(bitmap, poi.location, -30,
                new InfoWindow.OnInfoWindowClickListener() {

                    @Override
                    public void onInfoWindowClick() {
                        Place place = new Place();
                        place.addr = poi.address;
                        place.name = poi.name;
                        place.latitude = poi.location.latitude;
                        place.longitude = poi.location.longitude;
                        onFinishResult(place);
                    }
                });
        mBaiduMap.showInfoWindow(infoWindow);
    }

    /**
     * Updates and stores the recent list before returning the place, so the next search screen for
     * this city lists it first.
     */
    private void onFinishResult(Place place) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        if (mRecentPlaces == null) mRecentPlaces = new ArrayList<>();
        // A new place is inserted at the front; one already present is not added again and keeps
        // its position.
        if (!mRecentPlaces.contains(place)) {
            mRecentPlaces.add(0, place);
            if (mRecentPlaces.size() > 10) {
                for (int i = 10; i < mRecentPlaces.size(); i++) {
                    mRecentPlaces.remove(i);
                }
            }
        }
        // A serialization failure is only logged; the place is still returned to the caller.
        try {
            String liststr = ListStringUtils.List2String(mRecentPlaces);
            edit.putString(mCity, liststr);
            // commit writes synchronously, so the entry is stored before the activity finishes.
            edit.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent i = new Intent();
        Bundle bundle = new Bundle();
        // The caller reads the chosen place under the key "Place".
        bundle.putParcelable("Place", place);
        i.putExtras(bundle);
        setResult(BaseActivity.RESULT_OK, i);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the map is shown returns to the list instead of leaving the screen; with the
        // list visible it behaves normally.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && mListViewContainer != null && !mListViewContainer.isShown()) {
            exchangeView(true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps each PoiInfo in a DataItem whose layout id doubles as the view type. Rows start from
     * the recent places and are replaced by reload with search results. The activity reference is
     * used to call back into exchangeView, showMapOverlay and onFinishResult.
     */
    private static class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {

        private List<DataItem> mItemList = new ArrayList<>();

        public MyAdapter(Activity context, ArrayList<Place> storelist) {
            mContext = context;
            this.mStorelist = storelist;
            if (storelist != null) {
                for (Place e : storelist) {
                    DataItem dataItem = new DataItem();
                    dataItem.data = e.toPoiInfo();
                    mItemList.add(dataItem);
                }
            }

        }

        /**
         * Replaces all rows with the given results; a null list leaves the adapter empty.
         */
        void reload(List<PoiInfo> datalist) {
            mItemList.clear();
            if (datalist != null) {
                for (PoiInfo e : datalist) {
                    DataItem dataItem = new DataItem();
                    dataItem.data = e;
                    mItemList.add(dataItem);
                }
            }
            notifyDataSetChanged();
        }


        private Activity mContext;
        private ArrayList<Place> mStorelist;

        /**
         * The layout resource id is the view type, so onCreateViewHolder can inflate it directly.
         */
        @Override
        public int getItemViewType(int position) {
            return mItemList.get(position).layoutId;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            MyViewHolder holder;
            // Only the item_poi layout is handled; every item built in this adapter uses it.
            if (viewType == R.layout.item_poi) {
                View root = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
                holder = new DataHolder(root);
            } else {
                holder = null;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            MyItem item = mItemList.get(position);
            if (item.layoutId == R.layout.item_poi) {

                final DataHolder h = (DataHolder) holder;
                final DataItem d = (DataItem) item;
                if (d.data != null) {

                    final PoiInfo e = d.data;
                    // Shows the row as "name(address)".
                    h.name.setText(String.format("%s(%s)", e.name, e.address));

                    // The map button hides the list and draws markers for all current results,
                    // centring on and opening the popup of this one.
                    h.tomap.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((PoiSearchActivity) mContext).exchangeView(false);
                            ((PoiSearchActivity) mContext).showMapOverlay(e);
                        }
                    });

                    // A row tap returns a Place with more fields copied than a popup tap: type,
                    // city, phone, post code, uid and the two flags as well.
                    h.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A result without a location is ignored, as the popup does.
                            if (e.location == null) {
                                return;
                            }
                            Place place = new Place();
                            place.addr = e.address;
                            place.name = e.name;
                            place.latitude = e.location.latitude;
                            place.longitude = e.location.longitude;
                            place.type = e.type.getInt();
                            place.city = e.city;
                            place.hasCaterDetails = e.hasCaterDetails;
                            place.isPano = e.isPano;
                            place.phoneNum = e.phoneNum;
                            place.postCode = e.postCode;
                            place.uid = e.uid;
                            if (mContext instanceof PoiSearchActivity)
                                ((PoiSearchActivity) mContext).onFinishResult(place);
                        }
                    });
                }
            }

        }

        @Override
        public int getItemCount() {
            return mItemList != null ? mItemList.size() : 0;
        }

    }

    /**
     * Result row item; its constructor fixes the item_poi layout that the adapter uses as its view
     * type.
     */
    private static class DataItem extends MyItem {
        PoiInfo data;

        DataItem() {
            layoutId = R.layout.item_poi;
        }
    }

    private static class MoreItem extends MyItem {


    }

    /**
     * Base row item carrying the layout id used as the RecyclerView view type.
     */
    private static class MyItem {
        int layoutId;
    }

    /**
     * Holds the row root, which handles the tap that picks the place, plus the name text and the
     * button that opens the map.
     */
    private static class DataHolder extends MyViewHolder {
        View root;
        TextView name;
        Button tomap;

        public DataHolder(View itemView) {
            super(itemView);
            root = itemView;

            name = (TextView) itemView.findViewById(R.id.name);
            tomap = (Button) itemView.findViewById(R.id.tomap);

        }
    }

    private static class MyViewHolder extends RecyclerView.ViewHolder {

        public MyViewHolder(View itemView) {
            super(itemView);


        }
    }

    /**
     * On a click of the result at a given index it hides the open popup and shows the selection
     * popup for that result.
     */
    private class MyPoiOverlay extends PoiOverlay {
        public MyPoiOverlay(BaiduMap baiduMap) {
            super(baiduMap);
        }

        @Override
        public boolean onPoiClick(int index) {
            super.onPoiClick(index);
            PoiInfo poi = getPoiResult().getAllPoi().get(index);
            mBaiduMap.hideInfoWindow();
            showSelectOverlay(poi);
            return true;
        }
    }

}
