/*
 * Provides the home screen: order-entry buttons, an image carousel of notices, a version-update
 * prompt and push-device registration. onCreate starts the version check and the system-parameter
 * request, builds the views, starts the push service and initializes the map SDK. System
 * parameters come back through mHandler on the UI thread, are saved to SharedPreferences, and
 * rebuild the carousel, which initView first fills from the cached copy. Push registration is
 * checked on every resume, and also whenever a PUSH_BINDED_BROADCAST arrives while the screen is
 * started. Results from the order screens are routed in onActivityResult to OrderStatusActivity.
 */
package com.soltelix.mtpc.passenger.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import cn.lightsky.infiniteindicator.InfiniteIndicatorLayout;
import cn.lightsky.infiniteindicator.slideview.BaseSliderView;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mapapi.SDKInitializer;
import com.soltelix.mtpc.passenger.AppSession;
import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.AppNoticeArg;
import com.soltelix.mtpc.passenger.model.AppSystemParams;
import com.soltelix.mtpc.passenger.model.Order;
import com.soltelix.mtpc.passenger.model.SessionInfo;
import com.soltelix.mtpc.passenger.model.SharedPreferencesUnit;
import com.soltelix.mtpc.passenger.model.VersionUpdateInfo;
import com.soltelix.mtpc.unit.DensityUtil;
import com.soltelix.mtpc.unit.ShareUnit;
import com.soltelix.mtpc.widget.CustomSliderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity {


    /**
     * Reports NAVDRAWER_ITEM_MAIN as this screen's drawer entry to BaseActivity.
     */
    @Override
    protected int getSelfNavDrawerItem() {
        return NAVDRAWER_ITEM_MAIN;
    }

    /**
     * Handler message code for parsed system parameters; code 1111 means check push registration.
     */
    private static final int MSG_KEY_REFRESHAPPSYSTEMPARAMS = 1213;
    /**
     * Shared by the carpool, charter and XJWL entry screens, so onActivityResult treats their
     * results alike.
     */
    public static final int REQUEST_CODE_ADD_ORDER = 1212;

    private LinearLayout mPinChe, mBaoChe, mXJWL;// 包车，拼车
    private InfiniteIndicatorLayout mAnimCircleIndicator;//轮播图片控件

    //广播接受者
    private MyBroadcastReceiver mMyBroadcastReceiver;

    /**
     * Created with the activity on the main thread. Work posted here from network callbacks and
     * the receiver therefore runs on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1111:
                    checkPushInfo();
                    break;
                case MSG_KEY_REFRESHAPPSYSTEMPARAMS:
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        // Uses the same "data" key that the onCreate callback puts into the
                        // bundle.
                        AppSystemParams data = (AppSystemParams) bundle.getSerializable("data");
                        onRefreshAppSystemParams(data);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 检查软件版本更新
     */
    private void checkVersionInfo() {
        Map<String, String> pa = new HashMap<>();
        pa.put("type", "1");            //乘客端的是1
        // If the package lookup fails, an empty string is sent as the version.
        pa.put("versionNum", getVersionName());
        Invoker.checkVersionIsUpdate(this, pa, new Invoker.ResultCallback<VersionUpdateInfo>() {
            @Override
            public void onInvokeResult(Invoker.Result<VersionUpdateInfo> result) {
                // Any successful result shows the dialog; no version comparison is done here. A
                // screen already gone shows none.
                if (result.isSucceeded() && !isFinishing() && !isDestroyed()) {
                    popVersionUpdateDialog(result.getData());
                }
            }
        });
    }

    //版本更新提示
    private void popVersionUpdateDialog(final VersionUpdateInfo info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.versionupdatetitle);
        // A null or empty description shows an empty message, not a crash.
        builder.setMessage(TextUtils.isEmpty(info.Description) ? "" : info.Description);
        builder.setPositiveButton(R.string.versionupdate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The update button opens the server-supplied Url with any app that handles
                // ACTION_VIEW. The cancel button only closes the dialog.
                Uri uri = Uri.parse(info.Url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });
        builder.setNegativeButton(R.string.cancelstr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    //获取版本号
    private String getVersionName() {
        // Stays empty when this app's own package info cannot be found.
        String versionName = "";
        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the request starts here. The dialog appears later from the callback, once the
        // layout is in place.
        checkVersionInfo();

        ShareUnit.initShareImage(getApplicationContext());

        setContentView(R.layout.activity_main);

        // Must run after setContentView, since it looks up views in activity_main.
        initView();

        //百度推送
        PushManager.startWork(getApplicationContext(), 0,
                Utils.getMetaValue(this, "com.baidu.lbsapi.API_KEY"));

        //百度地图
        SDKInitializer.initialize(getApplicationContext());

        //系统参数
        Invoker.getAppSystemParams(MainActivity.this, new Invoker.ResultCallback<AppSystemParams>() {
            @Override
            public void onInvokeResult(Invoker.Result<AppSystemParams> result) {
                // Failures are dropped, so the carousel keeps whatever the cached list produced.
                // The result is handed to mHandler rather than applied here.
                if (result.isSucceeded()) {
                    Message msg = new Message();
                    msg.what = MSG_KEY_REFRESHAPPSYSTEMPARAMS;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data", result.getData());
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * 刷新系统参数
     *
     * @param params AppSystemParams
     */
    private void onRefreshAppSystemParams(AppSystemParams params) {
        // A null result changes neither the stored values nor the carousel.
        if (null != params) {
            SharedPreferences sharedPreferences = this.getSharedPreferences(AppSystemParams.SHARE_NAME, MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // Saves the two interval values as strings under AppSystemParams.SHARE_NAME with a
            // synchronous commit.
            edit.putString(AppSystemParams.SHARE_KEY_APPCALLINTERVAL, params.AppCallInterval)
                    .putString(AppSystemParams.SHARE_KEY_SUBMITCOORDINATEINTERVAL, params.SubmitCoordinateInterval).commit();
            // Caches the notice list under the key that initView reads on the next launch.
            SharedPreferencesUnit.saveSerializableObjectList(this, AppSystemParams.SHARE_NAME, AppSystemParams.SHARE_KEY_APPNOTICEARGS, params.mAppNoticeArgs);

            // Only a non-empty list replaces the slides. An empty list leaves the slides already
            // shown.
            if (null != params.mAppNoticeArgs && params.mAppNoticeArgs.size() > 0) {
                // Clears slides built from the cache first, so fresh notices do not pile up after
                // them.
                mAnimCircleIndicator.RemoveAllSlider();
                for (AppNoticeArg val : params.mAppNoticeArgs) {
                    // Each notice becomes one slide; its AppNoticeArg is stored as "extra" so the
                    // click listener can read the link back.
                    CustomSliderView sliderView = new CustomSliderView(this);
                    // initialize a SliderLayout
                    sliderView.image(val.img)
                            .showImageResForEmpty(R.drawable.ic_empty)
                            .showImageResForError(R.drawable.ic_error)
                            .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                            .setOnSliderClickListener(mOnSliderClickListener);

                    //add your extra information
                    sliderView.getBundle()
                            .putParcelable("extra", val);

                    mAnimCircleIndicator.addSlider(sliderView);
                }
                // Refresh and auto-scroll start only after every slide has been added.
                mAnimCircleIndicator.setIndicatorPosition(InfiniteIndicatorLayout.IndicatorPosition.Center_Bottom);
                mAnimCircleIndicator.notifyDataChange();
                mAnimCircleIndicator.startAutoScroll();
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Reloads session info each time the screen resumes, so the entry buttons and
        // checkPushInfo see the current login.
        AppSession.getInstance().loadSessionInfo(MainActivity.this);
    }

    //初始化布局
    private void initView() {

        //我的订单
        findViewById(R.id.my_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each entry button acts only when session info exists; otherwise the click starts
                // nothing here.
                if (null != AppSession.getInstance().getSessionInfo(MainActivity.this)) {
                    Intent i = new Intent(MainActivity.this, OrderListActivity.class);
                    // Its result is matched by ORDERLISTACTIVITY_CODE in onActivityResult.
                    startActivityForResult(i, OrderListActivity.ORDERLISTACTIVITY_CODE);
                }
            }
        });

        findViewById(R.id.action_xjwl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != AppSession.getInstance().getSessionInfo(MainActivity.this)) {
                    Intent i = new Intent(getApplicationContext(), XJWLActivity.class);
                    startActivityForResult(i, REQUEST_CODE_ADD_ORDER);
                }
            }
        });

        //拼车
        mPinChe = (LinearLayout) findViewById(R.id.pingche);
        mPinChe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != AppSession.getInstance().getSessionInfo(MainActivity.this)) {
                    Intent i = new Intent(MainActivity.this, PCOptionActivity.class);
                    startActivityForResult(i, REQUEST_CODE_ADD_ORDER);
                }
            }
        });

        //包车
        mBaoChe = (LinearLayout) findViewById(R.id.baoche);
        mBaoChe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != AppSession.getInstance().getSessionInfo(MainActivity.this)) {
                    Intent i = new Intent(getApplicationContext(), BCActivity.class);
                    startActivityForResult(i, REQUEST_CODE_ADD_ORDER);
                }
            }
        });

        //轮播图片
        mAnimCircleIndicator = (InfiniteIndicatorLayout) findViewById(R.id.infinite_anim_circle);
        // Height is 23/50 of the window width with integer division. For example, a width of 1080
        // gives 1080*23/50 = 496.
        int height = DensityUtil.getWindowWidth(this) * 23 / 50;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        // A raw pixel value, not converted by density.
        lp.bottomMargin = 15;
        mAnimCircleIndicator.setLayoutParams(lp);

        // Any failure reading or casting the cached list is only logged, leaving the carousel
        // empty until fresh parameters arrive.
        try {
            ArrayList<AppNoticeArg> appNoticeArgs = (ArrayList<AppNoticeArg>) SharedPreferencesUnit.getSerializableObjectList(this, AppSystemParams.SHARE_NAME,
                    AppSystemParams.SHARE_KEY_APPNOTICEARGS);

            if (null != appNoticeArgs && appNoticeArgs.size() > 0) {
                mAnimCircleIndicator.RemoveAllSlider();
                for (AppNoticeArg val : appNoticeArgs) {
                    CustomSliderView sliderView = new CustomSliderView(this);
                    sliderView.image(val.img)
                            .showImageResForEmpty(R.drawable.ic_empty)
                            .showImageResForError(R.drawable.ic_error)
                            .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                            .setOnSliderClickListener(mOnSliderClickListener);

                    //add your extra information
                    sliderView.getBundle()
                            .putParcelable("extra", val);

                    mAnimCircleIndicator.addSlider(sliderView);
                }
                mAnimCircleIndicator.setIndicatorPosition(InfiniteIndicatorLayout.IndicatorPosition.Center_Bottom);
                mAnimCircleIndicator.notifyDataChange();
                mAnimCircleIndicator.startAutoScroll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //轮播图片点击事件
    BaseSliderView.OnSliderClickListener mOnSliderClickListener = new BaseSliderView.OnSliderClickListener() {
        @Override
        public void onSliderClick(BaseSliderView slider) {
            // Reads back the AppNoticeArg stored when the slide was built. Slides without a link
            // do nothing on click.
            AppNoticeArg data = slider.getBundle()
                    .getParcelable("extra");
            if (null != data) {
                if (!TextUtils.isEmpty(data.link)) {
                    Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                    intent.putExtra("url", data.link);
                    startActivity(intent);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The order list asks for a status screen by returning action "toOrderStatusActivity" with
        // an order. That case returns early and skips super.
        if (requestCode == OrderListActivity.ORDERLISTACTIVITY_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null)
                    if (!TextUtils.isEmpty(bundle.getString("action")) && bundle.getString("action").equals("toOrderStatusActivity")) {
                        Order order = bundle.getParcelable("order");
                        if (order != null) {
                            Intent i = new Intent(MainActivity.this, OrderStatusActivity.class);
                            i.putExtras(bundle);
                            startActivity(i);
                            return;
                        }
                    }
            }
        }

        // An order screen returning OK opens the status screen unless isAppointment is 1. A
        // missing key reads as 0, so such a result opens the status screen too.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ADD_ORDER) {
            if (resultCode == RESULT_OK && data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null)
                    if (bundle.getInt("isAppointment") != 1) {//不是预约的
                        Intent i = new Intent(MainActivity.this, OrderStatusActivity.class);
                        i.putExtras(bundle);
                        startActivity(i);
                    }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on each resume so a login made meanwhile gets its push IDs uploaded.
        checkPushInfo();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 检查绑定设备号
     */
    private void checkPushInfo() {
        // Uploads the push IDs when the device is bound and either nothing was posted yet or the
        // last post was for another phone. For example, if IDs were posted for phone A and the
        // session is now phone B, they are sent again. On success the flag and phone are saved, so
        // later resumes with the same phone skip the call.
        final SessionInfo si = AppSession.getInstance().getSessionInfo(MainActivity.this);
        //百度推送成功--如果登录过需要上传Userid
        if (null != si) {
            if (Utils.isBindPush(MainActivity.this)) {
                if (!Utils.isPostPush(MainActivity.this) || (Utils.isPostPush(MainActivity.this) && !Utils.getBindPushPhone(MainActivity.this).equals(si.phoneNumber))) {
                    Map<String, String> pa = new HashMap<>();
                    pa.put("PhoneNumber", si.phoneNumber);
                    // Platform is sent as "0" with the push user and channel IDs.
                    pa.put("Platform", "0");
                    pa.put("BaiduUserId", Utils.getBindPushUserId(MainActivity.this));
                    pa.put("BaiduChannelId", Utils.getBindPushChannelId(MainActivity.this));
                    Invoker.updateBaiduUserId(MainActivity.this, pa, new Invoker.ResultCallback<Order>() {
                        @Override
                        public void onInvokeResult(Invoker.Result<Order> result) {
                            if (result.isSucceeded()) {
                                Utils.savePostPush(MainActivity.this, true);
                                Utils.saveBindUserPhone(MainActivity.this, si.phoneNumber);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is live only between onStart and onStop, so broadcasts arriving while
        // stopped are missed and the check waits for onResume.
        registerBroadcast();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unRegisterBroadcast();
    }

    private void registerBroadcast() {
        // A new receiver is made on each start and registered for the push-bind action only.
        mMyBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter inf = new IntentFilter();
        inf.addAction("PUSH_BINDED_BROADCAST");
        registerReceiver(mMyBroadcastReceiver, inf);
    }

    private void unRegisterBroadcast() {
        if (mMyBroadcastReceiver != null)
            unregisterReceiver(mMyBroadcastReceiver);
        // Clearing the field makes a repeated stop skip unregisterReceiver.
        mMyBroadcastReceiver = null;
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores the intent's contents and only posts code 1111, so checkPushInfo runs on the
            // UI thread.
            Message msg = new Message();
            msg.what = 1111;
            mHandler.sendMessage(msg);
        }
    }
}
