/*
 * Shows the details of one order and, depending on its payment and trip status, offers a pay
 * button, a link to the trip-status screen or an evaluation form. The order comes from intent
 * extras or saved state under "order", and initView fills every field from it and decides which
 * sections are visible. When the order already has an evaluation, onCreate fetches it through
 * Invoker.getOrderEvalua, and refreshEvaluaView fills the form once it arrives; that fetch also
 * supplies mEvalua, which the update path needs. The comment button either adds a new evaluation
 * or updates the existing one, and both set the static isComment flag on success. A successful
 * return from PayActivity closes this screen with RESULT_OK.
 */
package com.soltelix.mtpc.passenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.soltelix.mtpc.passenger.AppSession;
import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.Evalua;
import com.soltelix.mtpc.passenger.model.Order;
import com.soltelix.mtpc.passenger.model.OrderStatus;
import com.soltelix.mtpc.passenger.model.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public class OrderInfoActivity extends BaseActivity {
    /**
     * Request code passed to startActivityForResult for PayActivity and matched again in
     * onActivityResult.
     */
    public static final int REQUESTCODE_REPAY = 1111;
    /**
     * Static, so it is shared by all instances and readable from other classes; it is reset in
     * each onCreate and set to true only after a successful add or update.
     */
    public static boolean isComment = false;
    private OrderStatus mOrderStatus;
    /**
     * Set only by the getOrderEvalua callback; it stays null when the order has no evaluation or
     * the fetch fails, and onUpdateCommentAction then does nothing.
     */
    private Evalua mEvalua;

    LinearLayout mStatusbg;
    LinearLayout paystatusbg;
    LinearLayout mCcrsView;

    TextView mStartTime;
    TextView mStartPlace;
    TextView mEndPlace;
    TextView mPayStatusTv;
    TextView mOrderNoTv;
    TextView mPassengerInfoTv;
    LinearLayout passengerinfoview;
    TextView mSfyyTv;
    TextView mCcrsTv;
    TextView mPclxTv;
    TextView mDrxdTv;
    TextView mShrTv;
    TextView mSddTv;
    TextView mDdjeTv;
    TextView mYhjeTv;
    TextView mjjjeTv;
    TextView msfjeTv;
    TextView mStatus;
    Button mToMap;

    //评价
    LinearLayout mPingjiaView;
    TextView mCommentName;
    EditText mCommentContent;
    Button mComment;
    RatingBar mRatingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_info);
        // The reset comes before any request, so the flag only reflects evaluations sent from this
        // instance.
        isComment = false;
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                mOrderStatus = bundle.getParcelable("order");
            }
        } else {
            mOrderStatus = savedInstanceState.getParcelable("order");
        }
        initView();

        // The fetch starts after initView, so the rating bar and text box exist when the callback
        // fills them.
        if (mOrderStatus.hasEvalua > 0) {
            Map<String, String> map = new HashMap<>();
            map.put("OrderId", "" + mOrderStatus.Id);
            // The callback arrives later, so the form first shows the layout's defaults and is
            // overwritten only on success.
            Invoker.getOrderEvalua(this, map, new Invoker.ResultCallback<Evalua>() {
                @Override
                public void onInvokeResult(Invoker.Result<Evalua> result) {
                    if (result.isSucceeded()) {
                        mEvalua = result.getData();
                        refreshEvaluaView(mEvalua);
                    }
                }
            });
        }
    }

    /**
     * A score outside 0 to 5 or empty content leaves that part of the form unchanged. The null
     * checks on the views cover a call made before initView has run.
     */
    public void refreshEvaluaView(Evalua evalua) {
        if (mRatingBar != null && evalua.score >= 0 && evalua.score <= 5) {
            mRatingBar.setRating(evalua.score);
        }

        if (mCommentContent != null && !TextUtils.isEmpty(evalua.content)) {
            mCommentContent.setText(evalua.content);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("order", mOrderStatus);
    }

    private void initView() {
        mStartTime = (TextView) findViewById(R.id.startTime);
        mStatus = (TextView) findViewById(R.id.status);
        mStartPlace = (TextView) findViewById(R.id.startplace);
        mEndPlace = (TextView) findViewById(R.id.endplace);
        mStatusbg = (LinearLayout) findViewById(R.id.statusbg);
        paystatusbg = (LinearLayout) findViewById(R.id.paystatusbg);
        mCcrsView = (LinearLayout) findViewById(R.id.ccrsview);

        mPayStatusTv = (TextView) findViewById(R.id.paystatus);
        mOrderNoTv = (TextView) findViewById(R.id.orderno);
        mPassengerInfoTv = (TextView) findViewById(R.id.passengerinfo);
        passengerinfoview = (LinearLayout) findViewById(R.id.passengerinfoview);
        mSfyyTv = (TextView) findViewById(R.id.sfyy);
        mCcrsTv = (TextView) findViewById(R.id.ccrs);
        mPclxTv = (TextView) findViewById(R.id.pclx);
        mDrxdTv = (TextView) findViewById(R.id.drxd);
        mShrTv = (TextView) findViewById(R.id.shr);
        mSddTv = (TextView) findViewById(R.id.sdd);
        mDdjeTv = (TextView) findViewById(R.id.ddje);
        mYhjeTv = (TextView) findViewById(R.id.yhje);
        mjjjeTv = (TextView) findViewById(R.id.jjje);
        msfjeTv = (TextView) findViewById(R.id.sfje);


        // Hidden by default and shown again only when isPassPay is "1".
        passengerinfoview.setVisibility(View.GONE);
        mToMap = (Button) findViewById(R.id.toorderstatus);

        mPingjiaView = (LinearLayout) findViewById(R.id.pingjiaview);
        mCommentName = (TextView) findViewById(R.id.name);
        mCommentContent = (EditText) findViewById(R.id.content);
        mComment = (Button) findViewById(R.id.comment);
        mRatingBar = (RatingBar) findViewById(R.id.ratingBar);

        if (mOrderStatus != null) {
            if (!TextUtils.isEmpty(mOrderStatus.CarShareText)) {
                mPclxTv.setText(mOrderStatus.CarShareText);
            }
            mPayStatusTv.setText(mOrderStatus.IsPayText);
            // The three amounts are shown with the 元 suffix; the amount actually due is Price
            // minus couponPrice plus extraPrice, so 30, 5 and 2 display "27元".
            mDdjeTv.setText(mOrderStatus.Price + "元");
            mYhjeTv.setText(mOrderStatus.couponPrice + "元");
            mjjjeTv.setText(mOrderStatus.extraPrice + "元");
            msfjeTv.setText((mOrderStatus.Price - mOrderStatus.couponPrice + mOrderStatus.extraPrice) + "元");
            mCcrsTv.setText(mOrderStatus.PassengerNum);
            mOrderNoTv.setText(mOrderStatus.OrderNo);
            // The pay-status background starts with the 012 drawable and switches to the 3bg
            // drawable only when IsPay is 1.
            paystatusbg.setBackgroundResource(R.drawable.order_status_012bg);
            // Appointment orders (IsAppointment 1) show AppointmentDate; any other value shows
            // RideTime.
            if (mOrderStatus.IsAppointment == 1) {
                mStartTime.setText(TextUtils.isEmpty(mOrderStatus.AppointmentDate) ? "" : mOrderStatus.AppointmentDate);
            } else {
                mStartTime.setText(TextUtils.isEmpty(mOrderStatus.RideTime) ? "" : mOrderStatus.RideTime);
            }

            mSfyyTv.setText(mOrderStatus.IsAppointmentText);

            // isPassPay is a string and only an exact "1" counts; null, empty or any other value
            // takes the else branch.
            if (!TextUtils.isEmpty(mOrderStatus.isPassPay) && mOrderStatus.isPassPay.equals("1")) {
                passengerinfoview.setVisibility(View.VISIBLE);
                mDrxdTv.setText("是");
                // The name and the parenthesised phone are each dropped when empty, so a rider
                // with no phone shows just the name.
                String name = (TextUtils.isEmpty(mOrderStatus.busRider) ? "" : mOrderStatus.busRider)
                        + (TextUtils.isEmpty(mOrderStatus.busPhone) ? "" : ("(" + mOrderStatus.busPhone + ")"));
                mPassengerInfoTv.setText(name);
            } else {
                mDrxdTv.setText("否");
                passengerinfoview.setVisibility(View.GONE);
            }

            // For CarShare 3 the receiver and drop-off address are shown, the passenger count is
            // forced to "0", and its row is made invisible but still keeps its space.
            if (mOrderStatus.CarShare == 3) {
                String name = (TextUtils.isEmpty(mOrderStatus.Receiver) ? "" : mOrderStatus.Receiver)
                        + (TextUtils.isEmpty(mOrderStatus.ReceiverPhone) ? "" : ("(" + mOrderStatus.ReceiverPhone + ")"));
                mShrTv.setText(name);
                mSddTv.setText(TextUtils.isEmpty(mOrderStatus.DebusAddress) ? "" : mOrderStatus.DebusAddress);
                mCcrsTv.setText("0");
                mCcrsView.setVisibility(View.INVISIBLE);
            }

            String driverAndCar = (TextUtils.isEmpty(mOrderStatus.DriverIdText) ? "" : mOrderStatus.DriverIdText)
                    + "·" + (TextUtils.isEmpty(mOrderStatus.CarIdText) ? "" : mOrderStatus.CarIdText);
            mCommentName.setText(driverAndCar);

            mStartPlace.setText(TextUtils.isEmpty(mOrderStatus.RideAddress) ? "" : mOrderStatus.RideAddress);
            mEndPlace.setText(TextUtils.isEmpty(mOrderStatus.DebusAddress) ? "" : mOrderStatus.DebusAddress);
            // The listener reads hasEvalua at click time, choosing an update for an evaluated
            // order and a new evaluation otherwise.
            mComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOrderStatus.hasEvalua > 0) {
                        onUpdateCommentAction();
                    } else {
                        onCommentAction();
                    }
                }
            });

            // Statuses 0, 1 and 2 share one label and background, 3 has its own, and -1 and -2
            // share a third; any other value keeps the layout's defaults.
            if (mOrderStatus.Status == 0 || mOrderStatus.Status == 1 || mOrderStatus.Status == 2) {
                mStatus.setText(getString(R.string.order_status_012));
                mStatusbg.setBackgroundResource(R.drawable.order_status_012bg);
            } else if (mOrderStatus.Status == 3) {
                mStatus.setText(getString(R.string.order_status_3));
                mStatusbg.setBackgroundResource(R.drawable.order_status_3bg);
            } else if (mOrderStatus.Status == -1 || mOrderStatus.Status == -2) {
                mStatus.setText(getString(R.string.order_status__12));
                mStatusbg.setBackgroundResource(R.drawable.order_status__12bg);
            }

            // IsPay -1 hides both the action button and the evaluation form; IsPay values other
            // than -1, 0 and 1 leave visibility as the layout sets it.
            if(mOrderStatus.IsPay == -1){
                mToMap.setVisibility(View.GONE);
                mPingjiaView.setVisibility(View.GONE);
            }else if (mOrderStatus.IsPay == 0) {
                mPingjiaView.setVisibility(View.GONE);
                mToMap.setVisibility(View.VISIBLE);
                mToMap.setText(getString(R.string.bt_pay));
                mToMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOrderStatus != null) {
                            Intent i = new Intent(OrderInfoActivity.this, PayActivity.class);
                            Bundle bundle = new Bundle();
                            // KEY_ORDERNO carries the numeric Id, not the OrderNo text shown on
                            // screen.
                            bundle.putString("KEY_ORDERNO", "" + mOrderStatus.Id);
                            bundle.putString("KEY_PRICE", mOrderStatus.realPrice);
                            i.putExtras(bundle);
                            startActivityForResult(i, REQUESTCODE_REPAY);
                        }
                    }
                });
            } else if (mOrderStatus.IsPay == 1) {
                paystatusbg.setBackgroundResource(R.drawable.order_status_3bg);
                mToMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOrderStatus != null) {
                            // A minimal Order carrying only id, plate, car id and price is built,
                            // because OrderStatusActivity is given an Order rather than this
                            // OrderStatus.
                            Order o = new Order();
                            o.orderId = mOrderStatus.Id;
                            o.plate = mOrderStatus.CarIdText;
                            o.carId = "" + mOrderStatus.CarId;
                            o.price = mOrderStatus.realPrice;
                            Intent i = new Intent(OrderInfoActivity.this, OrderStatusActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("order", o);
                            i.putExtras(bundle);
                            startActivity(i);
                        }
                    }
                });
                if (mOrderStatus.Status == 0 || mOrderStatus.Status == 1 || mOrderStatus.Status == 2) {
                    mToMap.setVisibility(View.VISIBLE);
                    mPingjiaView.setVisibility(View.GONE);
                } else if (mOrderStatus.Status == 3) {
                    mToMap.setVisibility(View.GONE);
                    mPingjiaView.setVisibility(View.VISIBLE);
                } else if (mOrderStatus.Status == -1 || mOrderStatus.Status == -2) {
                    mToMap.setVisibility(View.GONE);
                    mPingjiaView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Updates the existing evaluation. It needs both a session and the fetched mEvalua, identifies
     * the evaluation by its own id rather than the order id, and sends no passenger id. Empty text
     * sends nothing.
     */
    private void onUpdateCommentAction() {
        SessionInfo si = AppSession.getInstance().getSessionInfo(this);
        if (si != null && mEvalua != null) {
            String commentcontent = mCommentContent.getText().toString();
            if (TextUtils.isEmpty(commentcontent)) return;
            Map<String, String> pa = new HashMap<>();
            pa.put("Id", "" + mEvalua.id);
            pa.put("Score", "" + (int)mRatingBar.getRating());
            pa.put("Content", commentcontent);
            // The progress dialog stays up until the callback dismisses it, on success or failure.
            displayProgress(R.string.prompt_wait, null);
            Invoker.updateOrderEvalua(this, pa, new Invoker.ResultCallback<Order>() {
                @Override
                public void onInvokeResult(Invoker.Result<Order> result) {
                    dismissProgress();
                    if (result.isSucceeded()) {
                        OrderInfoActivity.isComment = true;
                    }
                    displayMessage(result.getMessage());
                }
            });
        }
    }

    /**
     * Adds a new evaluation with the same fields OrderCommentActivity sends, but shows progress
     * while waiting and sets isComment on success.
     */
    private void onCommentAction() {
        SessionInfo si = AppSession.getInstance().getSessionInfo(this);
        if (si != null) {
            String commentcontent = mCommentContent.getText().toString();
            if (TextUtils.isEmpty(commentcontent)) return;
            Map<String, String> pa = new HashMap<>();
            pa.put("OrderId", "" + mOrderStatus.Id);
            pa.put("Score", "" + (int)mRatingBar.getRating());
            pa.put("Content", commentcontent);
            pa.put("PassengerId", "" + si.userId);
            displayProgress(R.string.prompt_wait, null);
            Invoker.addOrderEvalua(this, pa, new Invoker.ResultCallback<Order>() {
                @Override
                public void onInvokeResult(Invoker.Result<Order> result) {
                    dismissProgress();
                    if (result.isSucceeded()) {
                        OrderInfoActivity.isComment = true;
                    }
                    displayMessage(result.getMessage());
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the pay request is passed back to the caller and closes this
        // screen; a cancelled payment leaves it open.
        if (requestCode == REQUESTCODE_REPAY && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen, but every item, home included, is still passed to the
        // superclass, whose answer is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
