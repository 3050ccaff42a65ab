/*
 * Cancels one order on the server after the passenger confirms. onCreate reduces either shape of
 * extra to an order id. The confirm button sends that id with cancelOrderByPassenger.
 */
package com.soltelix.mtpc.passenger.ui;

import android.os.Bundle;
import android.view.View;

import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.Order;
import com.soltelix.mtpc.passenger.model.OrderStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the passenger to confirm cancelling an order. "status" 1 brings an Order under "order",
 * 2 an OrderStatus. A successful cancel finishes with RESULT_OK.
 */
public class OrderCancelActivity extends BaseActivity {
    /**
     * Stays 0 when the intent has no extras.
     */
    private int mOrderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_cancel);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Any status but 2, including a missing one read as 0, is treated as an Order.
            if (bundle.getInt("status") == 2) {
                OrderStatus os = bundle.getParcelable("order");
                mOrderId = os.Id;
            } else {
                Order o = bundle.getParcelable("order");
                mOrderId = o.orderId;
            }
        }
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelAction();
            }
        });
    }

    private void onCancelAction() {
        Map<String, String> pa = new HashMap<>();
        pa.put("orderId", "" + mOrderId);
        displayProgress(R.string.prompt_wait, new int[] {R.id.confirm});
        Invoker.cancelOrderByPassenger(this, pa, new Invoker.ResultCallback<Order>() {
            @Override
            public void onInvokeResult(Invoker.Result<Order> result) {
                dismissProgress();
                // The server's message is shown whatever the outcome; only success closes the
                // screen.
                displayMessage(result.getMessage());
                if (result.isSucceeded()) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }
}
