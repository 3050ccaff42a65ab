/*
 * Lists the signed-in user's coupons in a RecyclerView, loading the first page of 15 from the
 * server on start and on each swipe-to-refresh. reload sends the request through
 * WeakGetCouponList, which hands the result to onGetCouponListResult; that stops the spinner and,
 * on success, rebuilds the adapter's items. When started with KEY_SELECTACTION true, tapping a
 * coupon that is not in status 2 or 3 returns it under KEY_SELECT_COUPON with RESULT_OK and
 * finishes. The select flag is saved in the instance state so that it survives recreation.
 */
package com.soltelix.mtpc.passenger.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.soltelix.mtpc.passenger.AppSession;
import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.Coupon;
import com.soltelix.mtpc.passenger.model.CouponList;
import com.soltelix.mtpc.passenger.model.SessionInfo;

import java.util.ArrayList;
import java.util.List;

public class CouponListActivity extends BaseActivity {

    public static final String KEY_SELECT_COUPON = "KEY_SELECT_COUPON";
    public static final String KEY_SELECTACTION = "KEY_SELECTACTION";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mMainList;
    /**
     * Read from the launching intent on first creation and from the saved state after recreation;
     * it is handed to the adapter once in onCreate.
     */
    private boolean isSelectAction = false;
    private MyAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_list);

        if (savedInstanceState == null) {
            isSelectAction = getIntent().getBooleanExtra(KEY_SELECTACTION,false);
        }
        else {
            // After recreation the saved flag is used, so the original intent's extra is not read
            // again.
            isSelectAction = savedInstanceState.getBoolean(KEY_SELECTACTION,false);
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                reload();
            }
        });

        mMainList = (RecyclerView)findViewById(R.id.main_list);
        mAdapter = new MyAdapter(this,isSelectAction);
        mMainList.setAdapter(mAdapter);

        // Posted so that it runs after the layout is attached; the refresh indicator is shown for
        // the first load, just as for a user pull.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                reload();
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // Both save overloads write the flag, so it is stored whichever one the framework calls.
        outState.putBoolean(KEY_SELECTACTION,isSelectAction);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_SELECTACTION,isSelectAction);
    }

    private void reload() {
        SessionInfo si = AppSession.getInstance().getSessionInfo(this);
        if (si != null) {
            // Always requests page 1 with 15 items, so later pages are never loaded here.
            Invoker.getCouponList(this, si.userId, 1, 15, new WeakGetCouponList(this));
        }
        else {
            // Without a session no request is sent, so the spinner has to be stopped here.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void onGetCouponListResult(Invoker.Result<CouponList> result) {
        // The spinner stops whether or not the call succeeded; on failure the list keeps its old
        // items.
        mSwipeRefreshLayout.setRefreshing(false);
        if (result.isSucceeded()) {
            mAdapter.reload(result.getData());
        }
    }

    private static class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {

        private Activity mContext;
        private List<MyItem> mItemList;
        private boolean isSelect = false;

        private MyAdapter(Activity context,boolean isSelectAction) {
            mContext = context;
            isSelect = isSelectAction;
        }

        /**
         * Replaces the whole list. A null or empty CouponList gives an empty list, so nothing is
         * shown.
         */
        void reload(CouponList couponList) {
            List<MyItem> ls = new ArrayList<MyItem>();

            if (couponList != null) {
                if (!couponList.items.isEmpty()) {
                    for (Coupon e : couponList.items) {
                        DataItem dataItem = new DataItem();
                        dataItem.coupon = e;
                        ls.add(dataItem);
                    }
                }
            }

            mItemList = ls;

            this.notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // The item's layout resource id doubles as the view type, so onCreateViewHolder can
            // inflate it directly.
            return mItemList.get(position).layoutId;
        }


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == R.layout.item_coupon) {
                return new DataHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
            }
            return null;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            MyItem item = mItemList.get(position);
            if (item.layoutId == R.layout.item_coupon) {
                final DataHolder h = (DataHolder) holder;
                DataItem d = (DataItem) item;

                final Coupon coupon = d.coupon;

                h.mName.setText(TextUtils.isEmpty(coupon.name)?"":coupon.name);
                // The value is shown with two decimals, e.g. 5 becomes "5.00".
                h.mValueText.setText(String.format("%.2f", coupon.value));
                // Prints the prefix string, then year-month-day of endTime, then the status text
                // in parentheses; endTime is passed three times because each %t conversion uses
                // its own argument.
                h.mEndTimeText.setText(String.format("%s%tY-%tm-%td(%s)", h.mEndTimeText.getContext().getString(R.string.coupon_end_prefix),
                        coupon.endTime, coupon.endTime, coupon.endTime, coupon.statusText));

                // Coupons in status 2 or 3 are drawn in the divider colour on a gray background;
                // all others use accent1 and the normal background.
                if (coupon.status == 0x02 || coupon.status == 0x03) {
                    h.mName.setTextColor(mContext.getResources().getColor(R.color.divider_color));
                    h.mValueText.setTextColor(mContext.getResources().getColor(R.color.divider_color));
                    h.mEndTimeText.setTextColor(mContext.getResources().getColor(R.color.divider_color));
                    h.mUnit.setTextColor(mContext.getResources().getColor(R.color.divider_color));
                    h.mContainer.setBackgroundResource(R.drawable.bg_coupon_gray);
                } else {
                    h.mName.setTextColor(mContext.getResources().getColor(R.color.accent1));
                    h.mValueText.setTextColor(mContext.getResources().getColor(R.color.accent1));
                    h.mEndTimeText.setTextColor(mContext.getResources().getColor(R.color.accent1));
                    h.mUnit.setTextColor(mContext.getResources().getColor(R.color.accent1));
                    h.mContainer.setBackgroundResource(R.drawable.bg_coupon);
                }

                // A click listener is set on every bind, but it acts only in select mode.
                h.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isSelect) {
                            // Status 2 and 3 coupons cannot be picked; the chosen coupon goes back
                            // to the caller as a Parcelable and the activity closes.
                            if (coupon.status != 0x02 && coupon.status != 0x03) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable(KEY_SELECT_COUPON, coupon);
                                Intent i = new Intent();
                                i.putExtras(bundle);
                                mContext.setResult(Activity.RESULT_OK, i);
                                mContext.finish();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 before the first reload, when the list is still null.
            return mItemList != null ? mItemList.size() : 0;
        }
    }

    private static class MyViewHolder extends RecyclerView.ViewHolder
    {
        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class DataHolder extends MyViewHolder {

        View root;
        FrameLayout mContainer;
        TextView mValueText;
        TextView mUnit;
        TextView mEndTimeText;
        TextView mName;

        public DataHolder(View itemView) {
            super(itemView);
            root = itemView;
            mEndTimeText = (TextView)itemView.findViewById(R.id.endTimeText);
            mValueText = (TextView)itemView.findViewById(R.id.valueText);
            mName = (TextView)itemView.findViewById(R.id.name);
            mUnit = (TextView)itemView.findViewById(R.id.unit);
            mContainer = (FrameLayout)itemView.findViewById(R.id.container);

        }
    }

    private static class MyItem {
        /**
         * Set by subclasses to the layout to inflate; it is also returned as the view type.
         */
        int layoutId;
    }

    private static class DataItem extends MyItem {
        Coupon coupon;
        DataItem() {
            super();
            layoutId = R.layout.item_coupon;
        }
    }

    private static class MoreItem extends MyItem {
        private MoreItem() {
            super();
        }
    }

    /**
     * Callback passed to Invoker; it receives the activity given at construction and routes the
     * result to onGetCouponListResult.
     */
    private static class WeakGetCouponList extends Invoker.WeakResultCallback<CouponListActivity, CouponList> {
        protected WeakGetCouponList(CouponListActivity obj) {
            super(obj);
        }

        @Override
        protected void onResult(CouponListActivity obj, Invoker.Result<CouponList> result) {
            obj.onGetCouponListResult(result);
        }
    }
}
