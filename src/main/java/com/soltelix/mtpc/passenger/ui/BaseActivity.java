/*
 * Gives every passenger screen shared behaviour: a navigation drawer, toast and progress-dialog
 * helpers, order polling, and an optional one-shot location lookup. Polling and the session
 * callback are set up in onPostResume and taken down in onPause, so order status changes reach
 * onOrderStatusChanged only while the screen is in the foreground. When a subclass returns true
 * from isGetLocCity, onCreate starts a location request. MyLocationListener stores the fix and
 * asks mGeoCoder for a reverse geocode, whose result reaches onLocationAddressCallBack. Drawer
 * screens are opened with request code 1010, and onActivityResult can then forward to
 * OrderStatusActivity.
 */
package com.soltelix.mtpc.passenger.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.soltelix.mtpc.passenger.AppSession;
import com.soltelix.mtpc.passenger.OrderPoll;
import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.AppSystemParams;
import com.soltelix.mtpc.passenger.model.Order;
import com.soltelix.mtpc.passenger.model.SessionInfo;
import com.soltelix.mtpc.passenger.model.ShareCoupon;
import com.soltelix.mtpc.unit.ShareUnit;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends NavigationActivity implements OnGetGeoCoderResultListener {

    private static final String TAG_PROGRESS_DIALOG = "progressDialog";

    /**
     * The last toast is kept so that displayMessage can cancel it before showing a new one.
     */
    private Toast mToast;
    /**
     * Set only by displayProgress and cleared only by dismissProgress, so at most one progress
     * dialog is tracked at a time.
     */
    private boolean mInProgress = false;
    /**
     * These views were disabled when the progress dialog opened and are enabled again when it
     * closes.
     */
    private int[] mInProgressDisabledIds = null;
    private OrderPoll mOrderPoll;
    /**
     * The latest fix from MyLocationListener, used to build the reverse-geocode request.
     */
    private double mLocLatitude;
    private double mLocLongitude;
    private LocationClient mLocationClient;
    public MyLocationListener mMyLocationListener;
    private MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
    private volatile boolean isFirstLocation = true;
    /**
     * Created only in initMyLocation, which is why onDestroy null-checks it.
     */
    private GeoCoder mGeoCoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Location lookup is opt-in; the base class returns false, so only subclasses that
        // override isGetLocCity start the location client.
        if(isGetLocCity()) {
            initMyLocation();
        }
    }

    protected boolean isGetLocCity() {
        return false;
    }

    private void initMyLocation() {
        mLocationClient = new LocationClient(this); // 声明LocationClient类
        mMyLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(mMyLocationListener); // 注册监听函数
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开GPS
        // Requests coordinates in Baidu's bd09ll latitude/longitude system, which matches what the
        // Baidu GeoCoder expects.
        option.setCoorType("bd09ll");
        // A scan span of 0 asks for a single fix rather than periodic updates.
        option.setScanSpan(0);
        mLocationClient.setLocOption(option);
        // The geocoder is created before start() so that it exists by the time the first fix
        // reaches MyLocationListener.
        mGeoCoder = GeoCoder.newInstance();
        mGeoCoder.setOnGetGeoCodeResultListener(this);
        mLocationClient.start();
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
        // The SDK can report a result without an address detail; in either case no callback is
        // made.
        if (reverseGeoCodeResult != null) {
            ReverseGeoCodeResult.AddressComponent addressComponent = reverseGeoCodeResult.getAddressDetail();
            if (addressComponent != null) {
                // The name argument is always empty here; only the coordinates and the address
                // parts come from the geocoder.
                onLocationAddressCallBack("",reverseGeoCodeResult.getLocation().latitude,
                        reverseGeoCodeResult.getLocation().longitude,addressComponent.city, addressComponent.district,addressComponent.province,addressComponent.street,addressComponent.streetNumber);
            }
        }
    }

    /**
     * Empty hook that subclasses override to receive the reverse-geocoded address.
     */
    public void onLocationAddressCallBack(String name,double latitude,double longitude,String city,String district,String province,String street,String streetNumber) {

    }

    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Each non-null fix overwrites the stored coordinates and starts a new reverse
            // geocode; the answer arrives asynchronously in onGetReverseGeoCodeResult.
            if (null != location) {
                mLocLatitude = location.getLatitude();
                mLocLongitude = location.getLongitude();

                ReverseGeoCodeOption option = new ReverseGeoCodeOption();
                LatLng latlng = new LatLng(mLocLatitude, mLocLongitude);
                option.location(latlng);
                mGeoCoder.reverseGeoCode(option);
            }
        }
    }


    @Override
    protected int getSelfNavDrawerItem() {
        return -0x04;
    }

    protected static final int NAVDRAWER_ITEM_MAIN = 0x64;
    protected static final int NAVDRAWER_ITEM_PROFILE = 0x00;
    protected static final int NAVDRAWER_ITEM_ORDERS = 0x01;
    protected static final int NAVDRAWER_ITEM_COUPON = 0x02;
    protected static final int NAVDRAWER_ITEM_HELP = 0x03;
    protected static final int NAVDRAWER_ITEM_SHARE = 0x04;
    protected static final int NAVDRAWER_ITEM_SETTINGS = 0x05;
    protected static final int NAVDRAWER_ITEM_ABOUT = 0x06;

    // Fills the drawer titles and icons declared in NavigationActivity
    static {
        // Each position in this array matches the NAVDRAWER_ITEM_ constant of the same value, from
        // PROFILE at 0 to ABOUT at 6; NAVDRAWER_ITEM_MAIN has no entry.
        NAVDRAWER_TITLE_RES_ID = new int[] {
                R.string.navdrawer_item_profile,
                R.string.navdrawer_item_orders,
                R.string.navdrawer_item_coupon,
                R.string.navdrawer_item_help,
                R.string.navdrawer_item_share,
                R.string.navdrawer_item_settings,
                R.string.navdrawer_item_about,
        };

        // Indexed like the titles; only the settings item gets a drawable, and the others hold -1.
        NAVDRAWER_ICON_RES_ID = new int[] {
                -1,
                -1,
                -1,
                -1,
                -1,
                R.drawable.ic_drawer_settings,
                -1,
        };
    }

    @Override
    protected void populateNavDrawer() {
        // The order of these calls is the order of the items in the drawer.
        addNavDrawerItem(NAVDRAWER_ITEM_PROFILE);
        addNavDrawerItem(NAVDRAWER_ITEM_ORDERS);
        addNavDrawerItem(NAVDRAWER_ITEM_COUPON);
        addNavDrawerItem(NAVDRAWER_ITEM_HELP);

        addNavDrawerItem(NAVDRAWER_ITEM_SHARE);

        addNavDrawerItem(NAVDRAWER_ITEM_SETTINGS);
        addNavDrawerItem(NAVDRAWER_ITEM_ABOUT);
    }

    @Override
    protected void goToNavDrawerItem(int item) {
        switch (item) {
            case NAVDRAWER_ITEM_PROFILE:
                goToNavDrawerHelper(ProfileActivity.class);
                break;
            case NAVDRAWER_ITEM_ORDERS:
                goToNavDrawerHelper(OrderListActivity.class);
                break;
            case NAVDRAWER_ITEM_COUPON:
                goToNavDrawerHelper(CouponListActivity.class);
                break;
            case NAVDRAWER_ITEM_HELP:
                // Help and About open bundled HTML pages from the assets folder in
                // WebViewActivity, passing the title and URL as extras.
                Intent helpIntent = new Intent(getApplicationContext(), WebViewActivity.class);
                helpIntent.putExtra("title", getString(R.string.navdrawer_item_help));
                helpIntent.putExtra("url", "file:///android_asset/help_m.html");
                startActivity(helpIntent);
                break;
            case NAVDRAWER_ITEM_SHARE:
                // Share does not open a screen; it first fetches share content from the server.
                onGetShareAction();
                break;
            case NAVDRAWER_ITEM_SETTINGS:
                goToNavDrawerHelper(SettingsActivity.class);
                break;
            case NAVDRAWER_ITEM_ABOUT:
                Intent aboutIntent = new Intent(getApplicationContext(), WebViewActivity.class);
                aboutIntent.putExtra("title", getString(R.string.navdrawer_item_about));
                aboutIntent.putExtra("url", "file:///android_asset/about_m.html");
                startActivity(aboutIntent);
                break;
            default: break;
        }
    }

    private void goToNavDrawerHelper(Class clz) {
        Intent intent = new Intent(getApplicationContext(), clz);
        // Request code 1010 marks drawer navigation, so onActivityResult can act on what those
        // screens return.
        startActivityForResult(intent, 1010);
    }

    private void onGetShareAction() {
        // Without session info nothing happens, because the request needs the user id.
        SessionInfo si = AppSession.getInstance().getSessionInfo(this);
        if (si != null) {
            Map<String, String> pa = new HashMap<>();
            pa.put("uid", si.userId + "");
            // The dialog opened here is closed in the callback whether the call succeeds or fails.
            displayProgress(R.string.prompt_wait, null);
            Invoker.getShareCoupon(this, pa, new Invoker.ResultCallback<ShareCoupon>() {
                @Override
                public void onInvokeResult(Invoker.Result<ShareCoupon> result) {
                    dismissProgress();
                    if (result.isSucceeded()) {
                        onShareAction(result.getData());
                    }
                    else {
                        displayMessage(result.getMessage());
                    }
                }
            });
        }
    }

    private void onShareAction(ShareCoupon shareCoupon) {
        if (shareCoupon != null) {
            ShareUnit.showShare(getApplicationContext(), shareCoupon.title,
                    shareCoupon.content, shareCoupon.url, shareCoupon.url);
        }
    }

    @Override
    public void onBackPressed() {
        // At the top drawer item, back sends the whole task to the background instead of finishing
        // this activity.
        if (isTopItem())
            moveTaskToBack(true);
        else
            super.onBackPressed();
    }

    protected void displayMessage(String message) {

        // Cancelling the old toast first makes rapid messages replace each other instead of
        // queueing up.
        if (mToast == null) {
            mToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        } else {
            mToast.cancel();
            mToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        }
        mToast.show();
    }

    protected void displayProgress(String message, int[] disableIds) {
        displayProgress(message, -1, disableIds);
    }

    protected void displayProgress(int messageId, int[] disableIds) {
        displayProgress(null, messageId, disableIds);
    }

    private void displayProgress(String message, int messageId, int[] disableIds) {
        // A call made while a dialog is already showing is ignored, including its disableIds, so
        // those views stay enabled.
        if (!mInProgress) {
            ProgressFragment dialog = ProgressFragment.newInstance(message, messageId, false);
            // The tag lets dismissProgress find this fragment again; cancelable is false, so the
            // user cannot close it with back.
            dialog.show(this.getSupportFragmentManager(), TAG_PROGRESS_DIALOG);
            mInProgress = true;
            mInProgressDisabledIds = disableIds;
            enableAll(mInProgressDisabledIds, false);
        }
    }

    protected void dismissProgress() {
        // Without a shown dialog this does nothing, so calling it twice is harmless.
        if (mInProgress) {
            mInProgress = false;
            enableAll(mInProgressDisabledIds, true);
            mInProgressDisabledIds = null;
            // The fragment may already be gone, for example after the activity was recreated,
            // hence the null check.
            ProgressFragment pf = (ProgressFragment)this.getSupportFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG);
            if (pf != null)
                pf.dismiss();
        }
    }

    private void enableAll(int[] ids, boolean enable) {
        if (ids != null) {
            for (int id : ids) {
                // IDs that are not present in the current layout are skipped.
                View v = findViewById(id);
                if (v != null) {
                    v.setEnabled(enable);
                }
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // A new poller is made on every resume; onPause stops it and drops it.
        mOrderPoll = new OrderPoll();

        SessionInfo si = AppSession.getInstance().getSessionInfo();
        if (si != null) {
            // The stored interval is read as a string. The default 5000 is used as milliseconds as
            // it is; any other value is treated as seconds and multiplied by 1000, so "10" becomes
            // 10000.
            int interval = Integer.parseInt(getSharedPreferences(AppSystemParams.SHARE_NAME, Activity.MODE_PRIVATE).getString(AppSystemParams.SHARE_KEY_APPCALLINTERVAL, "5000"));
            if (interval != 5000)
                interval = interval * 1000;
            mOrderPoll.start(this, si.userId, interval);
        }

        // Registered here and unregistered in onPause, so session callbacks are delivered only
        // while this activity is resumed.
        AppSession.getInstance().registerCallback(mSessionCallback);
    }

    @Override
    protected void onPause() {

        AppSession.getInstance().unregisterCallback(mSessionCallback);

        if (mOrderPoll != null) {
            mOrderPoll.stop();
            mOrderPoll = null;
        }

        super.onPause();
    }

    /**
     * Empty hook that subclasses override; mSessionCallback forwards order status changes to it.
     */
    protected void onOrderStatusChanged(long orderId, long carId, int status) {

    }

    private AppSession.Callback mSessionCallback = new AppSession.Callback() {
        @Override
        public void onSessionInfoAvailable() {

        }

        @Override
        public void onOrderStatusChanged(long orderId, long carId, int status) {
            BaseActivity.this.onOrderStatusChanged(orderId, carId, status);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The geocoder and the location client exist only when isGetLocCity returned true.
        if (mGeoCoder != null) {
            mGeoCoder.destroy();
        }

        if (mLocationClient != null) {
            mLocationClient.stop();
        }
    }

    /**
     * Indeterminate progress dialog. Its settings are kept in the arguments Bundle, so the
     * framework can rebuild it through the no-argument constructor.
     */
    public static class ProgressFragment extends DialogFragment {

        private static final String ARG_MESSAGE = "message";
        private static final String ARG_MESSAGE_ID = "messageId";
        private static final String ARG_CANCELABLE = "cancelable";
        public ProgressFragment() {
        }

        public static ProgressFragment newInstance(String message, int messageId, boolean cancelable) {
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            args.putInt(ARG_MESSAGE_ID, messageId);
            args.putBoolean(ARG_CANCELABLE, cancelable);
            ProgressFragment fragment = new ProgressFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            String message = args.getString(ARG_MESSAGE);
            // A non-null message string wins; otherwise the resource id is resolved.
            // displayProgress(int, ...) passes a null message so that this path is used.
            if (message == null)
                message = getActivity().getString(args.getInt(ARG_MESSAGE_ID));

            boolean cancelable = args.getBoolean(ARG_CANCELABLE);
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            dialog.setIndeterminate(true);
            return dialog;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from drawer screens (request 1010) that finished with RESULT_OK and carry
        // the action "toOrderStatusActivity" plus an Order are handled here.
        if (requestCode == 1010 && resultCode  == Activity.RESULT_OK) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    String action = bundle.getString("action");
                    if (!TextUtils.isEmpty(action)) {
                        if (action.equals("toOrderStatusActivity")) {
                            Order order = bundle.getParcelable("order");
                            if (order != null) {
                                Intent i = new Intent(this, OrderStatusActivity.class);
                                // The whole returned bundle, order included, is passed on to
                                // OrderStatusActivity.
                                i.putExtras(bundle);
                                startActivity(i);
                                // Returning skips the super call, because this result has been
                                // handled.
                                return;
                            }
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
