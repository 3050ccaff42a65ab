/*
 * Runs a WeChat payment for one order and returns the outcome to the caller through the activity
 * result. The order id, prepay id and price come from the launch intent, or from the saved state
 * after recreation, and are saved again in onSaveInstanceState. The pay request is sent only on
 * first creation. When the WeChat API delivers a pay response to onResp, the order is reloaded
 * through Invoker.getOrderById, and the screen finishes with RESULT_OK only if the server reports
 * the order paid.
 */
package com.obbelia.cctaxi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obbelia.cctaxi.R;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.OrderStatus;
import com.soltelix.mtpc.pay.wx.WXPayUtils;

import java.util.HashMap;
import java.util.Map;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    private IWXAPI msgApi;
    private ProgressBar mProgressBar;
    
	public static int REQUESTCODE_WXPAY = 1101;
	
	public static final String KEY_ORDERID = "orderidkey";
	public static final String KEY_PREPAY_ID = "ordernokey";
	public static final String KEY_ORDERPRICE = "orderpricekey";
	private String mOrderId;
	private String mPrepayId;
	private String mOrderPrice;
	
	/**
	 * Created when the activity object is built, so runnables posted through it run on that
	 * thread, which for an activity is the main thread.
	 */
	private Handler mHandler = new Handler();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.pay_result);

		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        
        if (savedInstanceState != null) {
			mOrderId = savedInstanceState.getString(KEY_ORDERID);
			mPrepayId = savedInstanceState.getString(KEY_PREPAY_ID);
			mOrderPrice = savedInstanceState.getString(KEY_ORDERPRICE);
        } else {
			mOrderId = getIntent().getStringExtra(KEY_ORDERID);
			mPrepayId = getIntent().getStringExtra(KEY_PREPAY_ID);
			mOrderPrice = getIntent().getStringExtra(KEY_ORDERPRICE);
        }
        
        msgApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        // The intent has to be handed to the WeChat API before the payment request is sent, so a
        // response delivered with the launch intent is dispatched to onResp. A recreated screen
        // has sent its request already.
        msgApi.handleIntent(getIntent(), this);
        if (savedInstanceState == null)
            onPayAction();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this intent; it is handed to the WeChat
        // API before the order fields are reread from it.
        setIntent(intent);
        msgApi.handleIntent(intent, this);
        
		mOrderId = intent.getStringExtra(KEY_ORDERID);
		mPrepayId = intent.getStringExtra(KEY_PREPAY_ID);
		mOrderPrice = intent.getStringExtra(KEY_ORDERPRICE);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(KEY_ORDERID, mOrderId);
		outState.putString(KEY_PREPAY_ID, mPrepayId);
		outState.putString(KEY_ORDERPRICE, mOrderPrice);
    }
    
    /**
     * Sends the payment request for mPrepayId. With no prepay id, or if the request cannot be
     * sent, the activity finishes with RESULT_CANCELED.
     */
    public void onPayAction() {
    	// The bar is shown and hidden within this one call, and the hide still runs after
    	// finish(), since finish() does not end the method.
    	mProgressBar.setVisibility(View.VISIBLE);
    	
		// TextUtils.isEmpty treats both null and "" as missing, so either one cancels without
		// building a request.
		if (!TextUtils.isEmpty(mPrepayId)) {
			PayReq req = WXPayUtils.genPayReq(
					mPrepayId,
					"YOUR_WX_APP_ID", 
					"YOUR_PARTNER_ID",
					"YOUR_API_KEY");
			
			if (!WXPayUtils.sendPayReq(msgApi, req, "YOUR_WX_APP_ID")) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		} else {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}

		mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
    	// Other response types are ignored, and the response's own code is not read, so success is
    	// decided only by the server's order record.
    	if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
    		mProgressBar.setVisibility(View.VISIBLE);
    		
	        Map<String, String> pa = new HashMap<String, String>();
	        pa.put("isRefreshPayStatus", "true");
	        pa.put("id", mOrderId);
			Invoker.getOrderById(this, pa, 
				new Invoker.ResultCallback<OrderStatus>() {
					// Every branch finishes the activity. Only a succeeded result whose data is
					// non-null with IsPay equal to 1 yields RESULT_OK, so IsPay 0 or a null status
					// gives RESULT_CANCELED.
					public void onInvokeResult(final Invoker.Result<OrderStatus> result) {
						// Hiding the bar is posted through mHandler so the view change runs on the
						// thread that created the handler, whichever thread delivers this result.
						mHandler.post(new Runnable() {
							public void run() {
								mProgressBar.setVisibility(View.GONE);
							}
						});
						
				        if (result == null) {
							setResult(Activity.RESULT_CANCELED);
							finish();
				        } else if (result.isSucceeded()) {
				        	OrderStatus status = result.getData();
				        	if (status != null && status.IsPay == 1) {
					    		setResult(Activity.RESULT_OK);
					    		finish();
				        	} else {
								setResult(Activity.RESULT_CANCELED);
								finish();
				        	}
				        } else {
							// A failure with an exception also shows its message as a short toast
							// before cancelling; a failure without one cancels silently.
							if (result.getException() != null) {
								Toast.makeText(WXPayEntryActivity.this, result.getException().getMessage(), Toast.LENGTH_SHORT).show();
								
								setResult(Activity.RESULT_CANCELED);
								finish();
							} else {
								setResult(Activity.RESULT_CANCELED);
								finish();
							}
						}
					}
			});
    	}
    }
}
