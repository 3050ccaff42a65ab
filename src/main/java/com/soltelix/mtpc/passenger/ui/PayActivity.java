/*
 * Runs a WeChat payment between two server calls. onPayAction fetches the prepay id with
 * getPayInfo and starts WXPayEntryActivity. Its answer comes back to onActivityResult, which on
 * success reports the payment with paySuccess. Only then does the screen finish with RESULT_OK.
 * The order id and price are kept as strings and saved with the instance state under the extra
 * keys, so the screen survives recreation while WeChat is in front.
 */
package com.soltelix.mtpc.passenger.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obbelia.cctaxi.wxapi.WXPayEntryActivity;
import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.Order;

import java.util.HashMap;
import java.util.Map;

/**
 * Pays one order through WeChat. KEY_ORDERNO holds the order id, KEY_PRICE the price to show.
 * Finishes with RESULT_OK once the server has been told of the payment.
 */
public class PayActivity extends BaseActivity {
    public static final String KEY_ORDERNO = "KEY_ORDERNO";
    public static final String KEY_PRICE = "KEY_PRICE";

    /**
     * The order id as decimal text, sent unchanged as "orderId" in both server calls.
     */
    private String mOrderId;
    private String mPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (bundle != null) {
            mOrderId = bundle.getString(KEY_ORDERNO);
            mPrice = bundle.getString(KEY_PRICE);
        }
        ((TextView) findViewById(R.id.price)).setText((mPrice == null ? "" : mPrice) + "元");
        findViewById(R.id.pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPayAction();
            }
        });
    }

    /**
     * Opens this screen for an order that the server has just created or priced.
     */
    static void startForResult(Activity from, Order order, int requestCode) {
        Intent i = new Intent(from, PayActivity.class);
        // The int id goes in as text, e.g. orderId 42 becomes "42".
        i.putExtra(KEY_ORDERNO, "" + order.orderId);
        i.putExtra(KEY_PRICE, order.price);
        from.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_ORDERNO, mOrderId);
        outState.putString(KEY_PRICE, mPrice);
    }

    /**
     * Asks the server for the prepay id, then hands it to WeChat through WXPayEntryActivity.
     */
    private void onPayAction() {
        Map<String, String> pa = new HashMap<>();
        pa.put("orderId", mOrderId);
        displayProgress(R.string.prompt_wait, new int[] {R.id.pay});
        Invoker.getPayInfo(this, pa, new Invoker.ResultCallback<Order>() {
            @Override
            public void onInvokeResult(Invoker.Result<Order> result) {
                dismissProgress();
                if (result.isSucceeded()) {
                    Intent i = new Intent(PayActivity.this, WXPayEntryActivity.class);
                    i.putExtra(WXPayEntryActivity.KEY_ORDERID, mOrderId);
                    // Of the returned Order, only prepayId is used; the id and price passed to
                    // WeChat are this screen's own.
                    i.putExtra(WXPayEntryActivity.KEY_PREPAY_ID, result.getData().prepayId);
                    i.putExtra(WXPayEntryActivity.KEY_ORDERPRICE, mPrice);
                    startActivityForResult(i, WXPayEntryActivity.REQUESTCODE_WXPAY);
                } else {
                    displayMessage(result.getMessage());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Answers to other request codes are ignored here.
        if (requestCode != WXPayEntryActivity.REQUESTCODE_WXPAY) {
            return;
        }
        if (resultCode != RESULT_OK) {
            // The screen stays, so the passenger can try again.
            displayMessage(getString(R.string.hint_pay_fail));
            return;
        }
        Map<String, String> pa = new HashMap<>();
        pa.put("orderId", mOrderId);
        displayProgress(R.string.prompt_wait, new int[] {R.id.pay});
        // If this report fails, its message is shown and the screen stays; pressing pay again
        // starts over with getPayInfo.
        Invoker.paySuccess(this, pa, new Invoker.ResultCallback<Order>() {
            @Override
            public void onInvokeResult(Invoker.Result<Order> result) {
                dismissProgress();
                if (result.isSucceeded()) {
                    displayMessage(getString(R.string.hint_pay_success));
                    setResult(RESULT_OK);
                    finish();
                } else {
                    displayMessage(result.getMessage());
                }
            }
        });
    }
}
