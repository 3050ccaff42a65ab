/*
 * Adds an extra amount to a running order and pays it. The order arrives as an OrderStatus under
 * "order" and is saved under the same key, so it survives recreation. A positive amount is sent
 * with addOrderExtraPrice. The Order the server returns goes to PayActivity, and a paid result
 * closes this screen with RESULT_OK.
 */
package com.soltelix.mtpc.passenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.Order;
import com.soltelix.mtpc.passenger.model.OrderStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds a cost to the order under "order" and pays it through PayActivity.
 */
public class AddOrderExtraPriceActivity extends BaseActivity {
    /**
     * Public, and matched in onActivityResult against PayActivity's answer.
     */
    public static final int REQUESTCODE_PAY = 1112;
    private OrderStatus mOrderStatus;
    private EditText mPriceEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_order_extra_price);
        // After recreation the saved state wins over the extras; both keep the order under
        // "order".
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (bundle != null) {
            mOrderStatus = bundle.getParcelable("order");
        }
        mPriceEdit = (EditText) findViewById(R.id.extraprice);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddAction();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("order", mOrderStatus);
    }

    private void onAddAction() {
        // The trimmed text is what gets sent, e.g. "12.5" is parsed only to check it is positive
        // and then sent as "12.5".
        String price = mPriceEdit.getText().toString().trim();
        float amount;
        try {
            amount = Float.parseFloat(price);
        } catch (NumberFormatException e) {
            amount = 0;
        }
        // An empty, unreadable or zero amount sends nothing.
        if (amount <= 0) {
            displayMessage(getString(R.string.hint_extraprice));
            return;
        }
        Map<String, String> pa = new HashMap<>();
        pa.put("orderId", "" + mOrderStatus.Id);
        pa.put("price", price);
        displayProgress(R.string.prompt_wait, new int[] {R.id.submit});
        // The returned Order carries the id and price that PayActivity shows and pays.
        Invoker.addOrderExtraPrice(this, pa, new Invoker.ResultCallback<Order>() {
            @Override
            public void onInvokeResult(Invoker.Result<Order> result) {
                dismissProgress();
                if (result.isSucceeded()) {
                    PayActivity.startForResult(AddOrderExtraPriceActivity.this, result.getData(), REQUESTCODE_PAY);
                } else {
                    displayMessage(result.getMessage());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Once the added cost is paid this screen closes.
        if (requestCode == REQUESTCODE_PAY && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
