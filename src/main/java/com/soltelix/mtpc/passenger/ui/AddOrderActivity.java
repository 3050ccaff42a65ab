/*
 * Shows the trip that the form put in the extras (places, time, seats and price), lets the
 * passenger pick a coupon, submits the order and opens payment. Two request codes keep the answers
 * apart. A coupon answer replaces mCoupon and redraws the real price. A successful payment
 * finishes this screen with the created order and the appointment flag. mBundle is kept from
 * onCreate because submitting reads the same extras again. mOrder is set only by a successful
 * submit, and it is what the payment result hands back.
 */
package com.soltelix.mtpc.passenger.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.Coupon;
import com.soltelix.mtpc.passenger.model.Order;
import com.soltelix.mtpc.passenger.model.Place;
import com.soltelix.mtpc.passenger.model.PriceInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Confirms the order that PCOptionActivity (and its charter and parcel forms) put in the extras,
 * with an optional coupon, submits it, then opens payment.
 */
public class AddOrderActivity extends BaseActivity {
    /**
     * Request codes tell onActivityResult which launched screen is answering, so they only need to
     * differ from each other.
     */
    private static final int REQUESTCODE_COUPON = 1;
    private static final int REQUESTCODE_PAY = 2;

    /**
     * The launching intent's extras, read again at submit time for the places, type, seat count
     * and pay-for-another fields.
     */
    private Bundle mBundle;
    private PriceInfo mPriceInfo;
    /**
     * Null until a coupon is picked; null means no discount here and a couponId of "0" on submit.
     */
    private Coupon mCoupon;
    /**
     * Set only by a successful addOrderForApp, and returned to the caller once that order is paid.
     */
    private Order mOrder;
    private TextView mCouponTv, mRealPriceTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_order);
        mBundle = getIntent().getExtras();
        // KEY_PRICE, KEY_STARTPLACE and KEY_ENDPLACE are read with no null check, so the launching
        // form must always supply them.
        mPriceInfo = mBundle.getParcelable("KEY_PRICE");
        Place start = mBundle.getParcelable("KEY_STARTPLACE");
        Place end = mBundle.getParcelable("KEY_ENDPLACE");
        ((TextView) findViewById(R.id.start)).setText(label(start));
        ((TextView) findViewById(R.id.end)).setText(label(end));
        ((TextView) findViewById(R.id.time)).setText(mBundle.getString("KEY_APPOINTMENTDATE"));
        ((TextView) findViewById(R.id.person)).setText(getString(R.string.fmt_order_person, mBundle.getInt("KEY_PERSON")));
        ((TextView) findViewById(R.id.price)).setText(getString(R.string.fmt_order_price, String.format("%.2f", mPriceInfo.price)));
        mCouponTv = (TextView) findViewById(R.id.coupon);
        mRealPriceTv = (TextView) findViewById(R.id.realprice);
        // With no coupon yet, the real price shown equals the list price.
        showRealPrice();
        mCouponTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AddOrderActivity.this, CouponListActivity.class);
                // The flag asks the coupon list to hand a chosen coupon back instead of only
                // listing them.
                i.putExtra(CouponListActivity.KEY_SELECTACTION, true);
                startActivityForResult(i, REQUESTCODE_COUPON);
            }
        });
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitAction();
            }
        });
    }

    /** A place's name, or its address where it has no name (a place taken from the location fix). */
    private static String label(Place place) {
        return TextUtils.isEmpty(place.name) ? place.addr : place.name;
    }

    /** The price less the coupon's value, never below 0. */
    private void showRealPrice() {
        // Example: a price of 50.00 with a coupon worth 60 gives -10, which the max below shows as
        // 0.00.
        double real = mPriceInfo.price - (mCoupon == null ? 0 : mCoupon.value);
        mRealPriceTv.setText(getString(R.string.fmt_order_price, String.format("%.2f", Math.max(0, real))));
    }

    private void onSubmitAction() {
        Place start = mBundle.getParcelable("KEY_STARTPLACE");
        Place end = mBundle.getParcelable("KEY_ENDPLACE");
        // The form subclasses set this: BCActivity gives 2 and XJWLActivity gives 3.
        int type = mBundle.getInt("KEY_TYPE");
        Map<String, String> pa = new HashMap<>();
        pa.put("origCityId", "" + mPriceInfo.origAreaId);
        pa.put("destCityId", "" + mPriceInfo.destAreaId);
        pa.put("type", "" + type);
        pa.put("userNum", "" + mBundle.getInt("KEY_PERSON"));
        // The request map holds only strings, so the int extras are sent as decimal text, e.g. 1
        // becomes "1".
        pa.put("isAppointment", "" + mBundle.getInt("KEY_ISAPPOINTMENT"));
        pa.put("date", mBundle.getString("KEY_APPOINTMENTDATE"));
        // Coordinates as "longitude,latitude", as the price request sends them.
        pa.put("origAdd", String.format(Locale.US, "%f,%f", start.longitude, start.latitude));
        pa.put("destAdd", String.format(Locale.US, "%f,%f", end.longitude, end.latitude));
        pa.put("rideAddress", label(start));
        pa.put("debusAddress", label(end));
        pa.put("couponId", mCoupon == null ? "0" : "" + mCoupon.couponId);
        pa.put("isPassePay", "" + mBundle.getInt("KEY_ISPASSEPAY"));
        // The name and phone are added only when the flag is exactly 1; any other value sends the
        // flag alone.
        if (mBundle.getInt("KEY_ISPASSEPAY") == 1) {
            // For a parcel (type 3) the other person is the receiver, otherwise the rider.
            pa.put(type == 3 ? "receiver" : "busRider", mBundle.getString("KEY_ISPASSEPAY_NAME"));
            pa.put(type == 3 ? "receiverPhone" : "busPhone", mBundle.getString("KEY_ISPASSEPAY_PHONE"));
        }
        // Progress is shown with the submit button's id, and the callback dismisses it first on
        // either outcome.
        displayProgress(R.string.prompt_wait, new int[]{R.id.submit});
        Invoker.addOrderForApp(this, pa, new Invoker.ResultCallback<Order>() {
            @Override
            public void onInvokeResult(Invoker.Result<Order> result) {
                dismissProgress();
                if (result.isSucceeded()) {
                    mOrder = result.getData();
                    // Payment uses the order the server returned, so PayActivity shows the
                    // server's price, not this screen's real price.
                    PayActivity.startForResult(AddOrderActivity.this, mOrder, REQUESTCODE_PAY);
                } else {
                    displayMessage(result.getMessage());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a null result keeps the earlier coupon and price.
        if (requestCode == REQUESTCODE_COUPON && resultCode == Activity.RESULT_OK && data != null) {
            mCoupon = data.getParcelableExtra(CouponListActivity.KEY_SELECT_COUPON);
            mCouponTv.setText(getString(R.string.fmt_order_coupon, mCoupon.name, String.format("%.2f", mCoupon.value)));
            showRealPrice();
        } else if (requestCode == REQUESTCODE_PAY && resultCode == Activity.RESULT_OK) {
            Intent i = new Intent();
            // The caller gets the paid order under "order" and the appointment flag as an int
            // under "isAppointment".
            i.putExtra("order", mOrder);
            i.putExtra("isAppointment", mBundle.getInt("KEY_ISAPPOINTMENT"));
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes without setting a result, so the caller sees RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
