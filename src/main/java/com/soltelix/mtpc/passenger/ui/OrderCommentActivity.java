/*
 * Shows a rating form for one order and posts the passenger's star rating and text as a new
 * evaluation. The order arrives as a parcelable under the key "order", from the launching intent's
 * extras or, after recreation, from the state that onSaveInstanceState writes back. It must be in
 * place before initView reads its driver and car text. The button runs onCommentAction, which
 * reads the current session, builds a string map and hands it to Invoker.addOrderEvalua.
 */
package com.soltelix.mtpc.passenger.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.soltelix.mtpc.passenger.AppSession;
import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.Order;
import com.soltelix.mtpc.passenger.model.OrderStatus;
import com.soltelix.mtpc.passenger.model.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class OrderCommentActivity extends BaseActivity {
    private OrderStatus mOrderStatus;
    TextView mCommentName;
    EditText mCommentContent;
    Button mComment;
    RatingBar mRatingBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_comment);
        // A null saved state means a fresh launch, so the order comes from the intent; otherwise
        // the copy stored under the same "order" key is restored.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                mOrderStatus = bundle.getParcelable("order");
            }
        } else {
            mOrderStatus = savedInstanceState.getParcelable("order");
        }
        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("order", mOrderStatus);
    }

    private void initView() {
        mCommentName = (TextView) findViewById(R.id.name);
        mCommentContent = (EditText) findViewById(R.id.content);
        mComment = (Button) findViewById(R.id.comment);
        mRatingBar = (RatingBar) findViewById(R.id.ratingBar);
        // Empty parts become "" but the separator stays, so DriverIdText "A" with an empty
        // CarIdText shows "A·".
        String driverAndCar = (TextUtils.isEmpty(mOrderStatus.DriverIdText) ? "" : mOrderStatus.DriverIdText)
                + "·" + (TextUtils.isEmpty(mOrderStatus.CarIdText) ? "" : mOrderStatus.CarIdText);
        mCommentName.setText(driverAndCar);

        mComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCommentAction();
            }
        });
    }

    /**
     * Sends nothing when there is no session or the text box is empty, so a star rating with no
     * text is never posted.
     */
    private void onCommentAction() {
        SessionInfo si = AppSession.getInstance().getSessionInfo(this);
        if (si != null) {
            String commentcontent = mCommentContent.getText().toString();
            if (TextUtils.isEmpty(commentcontent)) return;
            Map<String, String> pa = new HashMap<>();
            pa.put("OrderId", "" + mOrderStatus.Id);
            // getRating returns a float and the cast drops the fraction, so 3.5 stars is sent as
            // "3".
            pa.put("Score", "" + (int)mRatingBar.getRating());
            pa.put("Content", commentcontent);
            // Numbers are concatenated with "" because every value in the request map is a string.
            pa.put("PassengerId", "" + si.userId);
            Invoker.addOrderEvalua(this, pa, new Invoker.ResultCallback<Order>() {
                @Override
                public void onInvokeResult(Invoker.Result<Order> result) {
                    // The server's message is shown on both success and failure, and the screen
                    // stays open either way.
                    displayMessage(result.getMessage());
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The toolbar's home button closes the screen; every other item goes to the superclass,
        // whose answer is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
