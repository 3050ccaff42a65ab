/*
 * Shows one passenger order on a Baidu map, tracking the phone's own position and heading and
 * polling the server for the order and its car. Status updates arrive through the base class push
 * callback and, on resume, from the list held by AppSession. Both paths feed refreshOrderStatus,
 * which compares against the previous status and starts getOrderStatusRun. That runnable fetches
 * the order and hands off to getCarStatusRun, which re-fetches the car every 3000 ms and redraws
 * its marker. The handler removals in onDestroy and the isDestroy flag stop both loops once the
 * screen is gone.
 */
package com.soltelix.mtpc.passenger.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.soltelix.mtpc.passenger.AppSession;
import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.CarInfo;
import com.soltelix.mtpc.passenger.model.Order;
import com.soltelix.mtpc.passenger.model.OrderPollStatus;
import com.soltelix.mtpc.passenger.model.OrderStatus;
import com.soltelix.mtpc.unit.MyOrientationListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderStatusActivity extends BaseActivity {

    /**
     * Request code used by cancelOrderAction; onActivityResult closes this screen when that
     * request returns RESULT_OK.
     */
    public static int REQUEST_CODE_CANCEL_ORDER = 1234;

    private MapView mMapView;
    private BaiduMap mBaiduMap;

    private Button mToComment, mToAddCost;
    private LinearLayout status01View;
    private LinearLayout mAddCostView;

    /**
     * Stays true until the first location fix, so the map is panned to the user only once.
     */
    private volatile boolean isFirstLocation = true;

    private LocationClient mLocationClient;
    public MyLocationListener mMyLocationListener;
    private MyOrientationListener myOrientationListener;

    /**
     * Mode passed to each MyLocationConfiguration built by the location and orientation callbacks.
     */
    private MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;

    /**
     * Last fix and heading, shared by both sensor callbacks and by onRefreshCarMarker for distance
     * and marker rotation; until the first fix, latitude and longitude hold 0.0.
     */
    private double mCurrentLatitude;
    private double mCurrentLongitude;
    private float mCurrentAccuracy;
    private float mXDirection;


    /**
     * Created on the first car position and moved afterwards; set back to null when
     * refreshOrderStatus clears the map.
     */
    private Marker mCarMarker;
    /**
     * Recycled in onDestroy.
     */
    BitmapDescriptor carIcon = BitmapDescriptorFactory.fromResource(R.drawable.car1);

    // orig order
    private Order mOrder;

    /**
     * Latest car data from getCarInfo, read by onRefreshCarMarker.
     */
    private CarInfo mCarInfo;

    /**
     * Last status from a push or from AppSession; null until refreshOrderStatus stores the first
     * one, and that null also decides the menu and the cancel mode.
     */
    OrderPollStatus mOrderPollStatus;

    // now status
    private OrderStatus mOrderStatus;

    private OrderStatus mStatus;

    /**
     * Set in onDestroy; the runnables and onRefreshCarMarker check it so server callbacks that
     * land after teardown do nothing.
     */
    private boolean isDestroy = false;

    //======== thread
    private Handler handler = new Handler();
    // get car location
    private Runnable getCarStatusRun = new Runnable() {
        // Shows the panel for the current status and, once past status 0, fetches the car and
        // re-posts itself every 3000 ms.
        @Override
        public void run() {
            if (isDestroy) {
                return;
            }
            // At status 0 no request is made and nothing is re-posted, so the car loop ends here
            // until getOrderStatusRun runs again.
            if (mOrderPollStatus != null && mOrderPollStatus.status == 0) {
                status01View.setVisibility(View.VISIBLE);
                mAddCostView.setVisibility(View.GONE);
            } else {
                status01View.setVisibility(View.GONE);
                mAddCostView.setVisibility(View.VISIBLE);

                Map<String, String> pa = new HashMap<String, String>();
                pa.put("CarID", "" + mOrderPollStatus.carId);
                Invoker.getCarInfo(OrderStatusActivity.this, pa, new Invoker.ResultCallback<CarInfo>() {

                    @Override
                    public void onInvokeResult(Invoker.Result<CarInfo> result) {
                        // On failure the previous car data and marker stay, but the loop below
                        // still re-posts.
                        if (result.isSucceeded()) {
                            mCarInfo = result.getData();
                            onRefreshCarMarker();
                        }
                        // Replaces a poll already waiting, so a status change that starts this
                        // runnable again leaves one loop.
                        handler.removeCallbacks(getCarStatusRun);
                        handler.postDelayed(getCarStatusRun, 3000);
                    }
                });
            }
        }
    };

    // get now order status
    private Runnable getOrderStatusRun = new Runnable() {
        // Fetches the order by id; on success it runs getCarStatusRun directly and does not
        // schedule itself again, so only failed fetches repeat, every 3000 ms.
        @Override
        public void run() {
            if (isDestroy) {
                return;
            }
            Map<String, String> pa = new HashMap<String, String>();
            pa.put("id", "" + mOrder.orderId);
            Invoker.getOrderById(OrderStatusActivity.this, pa, new Invoker.ResultCallback<OrderStatus>() {
                @Override
                public void onInvokeResult(Invoker.Result<OrderStatus> result) {
                    if (result.isSucceeded()) {
                        mOrderStatus = result.getData();
                        // Called inline from the callback rather than posted, so the car panel and
                        // fetch follow the order result at once.
                        getCarStatusRun.run();
                    } else {
                        handler.removeCallbacks(getOrderStatusRun);
                        handler.postDelayed(getOrderStatusRun, 3000);
                    }
                }
            });
        }
    };

    /**
     * Takes the order from the launch extras first, or from the bundle written by
     * onSaveInstanceState after recreation. Sensors are only prepared here: onStart starts them,
     * and polling waits for onResume or a push to deliver a status.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                mOrder = bundle.getParcelable("order");
            }
        } else {
            mOrder = savedInstanceState.getParcelable("order");
        }

        // Reset so the runnables and marker refresh work for this instance.
        isDestroy = false;

        setContentView(R.layout.activity_orderstatus);

        initView();

        // map
        initMyLocation();
        initOrientationListener();
        initOverlay();
    }

    @Override
    @Nullable
    public CharSequence onCreateDescription() {
        return super.onCreateDescription();
    }

    // ========== ui
    private void onRefreshCarMarker() {
        // Adds or moves the car marker at mCarInfo's coordinates, rotated by the phone heading,
        // then replaces the info window above it. The window shows the straight-line distance in
        // whole meters, e.g. 152.8 becomes 152 followed by the meter string, plus the car number.
        // Tapping it dials the driver.
        if (mCarInfo != null && !isDestroy) {
            LatLng carLatLng = new LatLng(mCarInfo.latitude, mCarInfo.longitude);
            // The first call adds the overlay at zIndex 9; later calls reuse it.
            if (mCarMarker == null) {
                OverlayOptions carMarkerOptions = new MarkerOptions().position(carLatLng)
                        .rotate(mXDirection)
                        .icon(carIcon).zIndex(9).draggable(true);

                mCarMarker = (Marker) mBaiduMap.addOverlay(carMarkerOptions);
            } else {
                mCarMarker.setPosition(carLatLng);
            }
            mCarMarker.setRotate(mXDirection);

            // 弹出
            mBaiduMap.hideInfoWindow();
            LatLng myLatLng = new LatLng(mCurrentLatitude, mCurrentLongitude);
            View pop  = LayoutInflater.from(this).inflate(R.layout.custompopupview, null, false);
            TextView distance = (TextView) pop.findViewById(R.id.distance);
            TextView carNoView = (TextView) pop.findViewById(R.id.moble);
            // DistanceUtil returns meters between the car and the last fix of this phone.
            double dt = DistanceUtil.getDistance(carLatLng, myLatLng);
            distance.setText((int)dt + getString(R.string.meter));
            carNoView.setText(TextUtils.isEmpty(mCarInfo.CarNo) ? "" : mCarInfo.CarNo);
            // The window is a bitmap of the inflated view, placed at the car with a y offset of
            // -30.
            InfoWindow infoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(pop), carLatLng, -30,
                    new InfoWindow.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick() {

                            // Only dials when a driver number is known; ACTION_CALL places the
                            // call directly and needs the CALL_PHONE permission.
                            if (mOrderStatus != null && !TextUtils.isEmpty(mOrderStatus.DriverPhoneNumber)) {
                                Intent intent = new Intent(Intent.ACTION_CALL,
                                        Uri.parse("tel:" + mOrderStatus.DriverPhoneNumber));
                                startActivity(intent);
                            }
                        }
                    });
            mBaiduMap.showInfoWindow(infoWindow);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreate under the same key when the activity is recreated.
        outState.putParcelable("order", mOrder);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The cancel item is offered only before any status arrives or at status 0;
        // invalidateOptionsMenu in refreshOrderStatus re-runs this after each status.
        if (mOrderPollStatus == null || mOrderPollStatus.status == 0) {
            getMenuInflater().inflate(R.menu.menu_orderstatus, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();
        // The up button simply closes the screen.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_qxjc) {
            cancelOrderAction();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Before a car is involved it sends mode 1 with the launch order; afterwards mode 2 with
     * mOrderStatus, which stays null until getOrderById first succeeds.
     */
    private void cancelOrderAction() {
        Intent i = new Intent(this, OrderCancelActivity.class);
        Bundle bundle = new Bundle();
        if (mOrderPollStatus == null || mOrderPollStatus.status == 0) {
            bundle.putInt("status", 1);
            bundle.putParcelable("order", mOrder);
        } else {
            bundle.putInt("status", 2);
            bundle.putParcelable("order", mOrderStatus);
        }
        i.putExtras(bundle);
        // A RESULT_OK reply closes this screen in onActivityResult.
        startActivityForResult(i, REQUEST_CODE_CANCEL_ORDER);
    }

    /**
     * Binds the views and the map; both buttons open another screen with the order fetched from
     * the server.
     */
    private void initView() {
        mMapView = (MapView) findViewById(R.id.bmapView);
        status01View = (LinearLayout) findViewById(R.id.status01);
        mAddCostView = (LinearLayout) findViewById(R.id.addcostview);
        mToComment = (Button) findViewById(R.id.comment);
        mToAddCost = (Button) findViewById(R.id.addcost);
        mBaiduMap = mMapView.getMap();
        mToComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(OrderStatusActivity.this, OrderCommentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("order", mOrderStatus);
                i.putExtras(bundle);
                startActivity(i);
            }
        });
        mToAddCost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(OrderStatusActivity.this, AddOrderExtraPriceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("order", mOrderStatus);
                i.putExtras(bundle);
                startActivity(i);
            }
        });
    }

    /**
     * Turns on the my-location layer and starts the location and orientation sources; the
     * isStarted check avoids a second start. onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mBaiduMap.setMyLocationEnabled(true);
        if (mLocationClient != null && !mLocationClient.isStarted()) {
            mLocationClient.start();
        }
        if (myOrientationListener != null) {
            myOrientationListener.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mBaiduMap.setMyLocationEnabled(false);
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        if (myOrientationListener != null) {
            myOrientationListener.stop();
        }
    }

    /**
     * Returning true marks each marker click as handled by this listener.
     */
    public void initOverlay() {

        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            public boolean onMarkerClick(final Marker marker) {
                if (marker == mCarMarker) {
                }
                return true;
            }
        });
    }

    /**
     * Asks for GPS fixes in bd09ll coordinates every 3000 ms, delivered to MyLocationListener;
     * nothing starts until onStart.
     */
    private void initMyLocation() {
        mLocationClient = new LocationClient(this);
        mMyLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(mMyLocationListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setScanSpan(3000);
        mLocationClient.setLocOption(option);
    }

    private void initOrientationListener() {
        myOrientationListener = new MyOrientationListener(
                getApplicationContext());
        myOrientationListener
                .setOnOrientationListener(new MyOrientationListener.OnOrientationListener() {
                    @Override
                    public void onOrientationChanged(float heading) {
                        // The heading is cut to whole degrees, e.g. 87.9 becomes 87.0, then reused
                        // for the car marker rotation.
                        mXDirection = (int) heading;

                        // Republishes the last fix with the new heading so the arrow turns without
                        // waiting for the next fix.
                        MyLocationData locData = new MyLocationData.Builder()
                                .accuracy(mCurrentAccuracy)
                                .direction(mXDirection).latitude(mCurrentLatitude)
                                .longitude(mCurrentLongitude).build();
                        mBaiduMap.setMyLocationData(locData);
                        // 设置自定义图标
                        BitmapDescriptor locationIcon = BitmapDescriptorFactory
                                .fromResource(R.drawable.caricon1);
                        MyLocationConfiguration config = new MyLocationConfiguration(
                                mCurrentMode, true, locationIcon);
                        mBaiduMap.setMyLocationConfigeration(config);
                    }
                });

    }

    @Override
    protected void onDestroy() {

        // Pending polls are removed and the flag is set before the map view is destroyed, so
        // callbacks still in flight stop at their isDestroy check.
        handler.removeCallbacks(getCarStatusRun);
        handler.removeCallbacks(getOrderStatusRun);

        isDestroy = true;
        mMapView.onDestroy();
        super.onDestroy();
        carIcon.recycle();

    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    // =========== status switch

    private void refreshOrderStatus(OrderPollStatus os) {

        // The first status seen is stored as is. Polling starts only if a car is already assigned
        // (status != 0); a fresh order at 0 shows the waiting view and does not poll. An order
        // already cancelled closes the screen.
        if (mOrderPollStatus == null) {
            // An order first seen as -1 or -2 is reported as cancelled and the screen closes
            // without storing it.
            if (os.status == -1 || os.status == -2) {
                displayMessage(getString(R.string.hint_ordercancel));
                finish();
                return;
            }
            mOrderPollStatus = os;

            if (os.status != 0) {
                getOrderStatusRun.run(); // refresh
            }
        } else {
            // On a return to 0 both loops stop and the map is cleared, removing the car marker and
            // info window. The order fetch that follows runs the car runnable when it returns,
            // which shows the waiting panel once mOrderPollStatus holds the new 0.
            if (mOrderPollStatus.status != os.status && os.status == 0) {
                handler.removeCallbacks(getCarStatusRun);
                handler.removeCallbacks(getOrderStatusRun);
                // 刷
                mBaiduMap.clear();
                // The cleared marker is not reused: the next car position adds a new one.
                mCarMarker = null;

                status01View.setVisibility(View.VISIBLE);
                mAddCostView.setVisibility(View.GONE);
                // 开始刷新
                getOrderStatusRun.run();

            }
            // A change into 1, 2 or 3 triggers one order fetch, which restarts the car loop; a
            // repeated identical status triggers nothing.
            if (mOrderPollStatus.status != os.status && os.status == 1) {
                getOrderStatusRun.run();
            }
            if (mOrderPollStatus.status != os.status && os.status == 2) {
                getOrderStatusRun.run();
            }
            if (mOrderPollStatus.status != os.status && os.status == 3) {
                getOrderStatusRun.run();
            }
            // A cancellation after a known status closes the screen before the new status is
            // stored.
            if (mOrderPollStatus.status != os.status && (os.status == -1 || os.status == -2)) {
                displayMessage(getString(R.string.hint_ordercancel));
                finish();
                return;
            }
        }
        // Stored only after the checks above, so they compare against the previous status.
        mOrderPollStatus = os;

        // update menu
        invalidateOptionsMenu();
    }

    /**
     * Pushes for other orders, or any push before mOrder is set, are ignored; a match is wrapped
     * as an OrderPollStatus and handled like a polled one.
     */
    @Override
    protected void onOrderStatusChanged(long orderId, long carId, int status) {
        super.onOrderStatusChanged(orderId, carId, status);
        if (mOrder != null && mOrder.orderId == orderId) {
            OrderPollStatus os = new OrderPollStatus();
            os.status = status;
            os.orderId = orderId;
            os.carId = carId;
            refreshOrderStatus(os);
        }
    }

    @Override
    protected void onResume() {
        // fetch order status
        mMapView.onResume();
        super.onResume();
        // Feeds the first AppSession entry for this order into refreshOrderStatus; after the first
        // status, a resume with the same status only refreshes the menu.
        if (mOrder != null) {
            List<OrderPollStatus> orderstatuslist = AppSession.getInstance().getOrderPollStatus();
            if (orderstatuslist != null && orderstatuslist.size() > 0) {
                for (OrderPollStatus os : orderstatuslist) {
                    if (os.orderId == mOrder.orderId) {
                        refreshOrderStatus(os);
                        break;
                    }
                }
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The cancel screen reported success, so this order screen is no longer needed.
        if (REQUEST_CODE_CANCEL_ORDER == requestCode && resultCode == Activity.RESULT_OK) {
            // 退出
            finish();
        }
    }


    /**
     * Publishes each fix with the current heading to the map, stores its radius and coordinates
     * for the orientation callback and distance display, and pans the map on the first fix only.
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Fixes that arrive as null, or before the map view exists, are dropped.
            if (location != null && mMapView != null) {
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(location.getRadius())
                        .direction(mXDirection).latitude(location.getLatitude())
                        .longitude(location.getLongitude()).build();

                mCurrentAccuracy = location.getRadius();

                mBaiduMap.setMyLocationData(locData);

                mCurrentLatitude = location.getLatitude();
                mCurrentLongitude = location.getLongitude();

                // 设置自定义图标
                BitmapDescriptor locationIcon = BitmapDescriptorFactory
                        .fromResource(R.drawable.caricon1);
                MyLocationConfiguration config = new MyLocationConfiguration(
                        mCurrentMode, true, locationIcon);
                mBaiduMap.setMyLocationConfigeration(config);

                // 第一次定位时，将地图位置移动到当前位置
                if (isFirstLocation) {
                    isFirstLocation = false;
                    LatLng ll = new LatLng(location.getLatitude(),
                            location.getLongitude());
                    mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(ll));
                }

            }
        }
    }

}
