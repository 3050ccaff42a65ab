/*
 * Shows the signed-in passenger's orders as a paged list with pull-to-refresh and load-more. The
 * first display and each pull call reload(), which asks Invoker for page 1; scrolling to the end
 * calls load() for mNextPage. Both pass a WeakGetOrderList callback that routes the answer to
 * onReloadResult or onLoadResult. Those clear the busy flag, update mNextPage and mNoMoreData from
 * totalCount, and give the orders to MyAdapter, which replaces or extends its item list. Tapping
 * an order stores it in the static mSelectOrder and opens OrderInfoActivity with request 1111,
 * whose answer onActivityResult handles.
 */
package com.soltelix.mtpc.passenger.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltelix.mtpc.passenger.AppSession;
import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.Order;
import com.soltelix.mtpc.passenger.model.OrderList;
import com.soltelix.mtpc.passenger.model.OrderStatus;
import com.soltelix.mtpc.passenger.model.SessionInfo;
import com.soltelix.mtpc.passenger.ui.widget.MySwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的用车
 */
public class OrderListActivity extends BaseActivity {
    public static final int ORDERLISTACTIVITY_CODE = 1010;
    /**
     * Number of orders asked for per request, sent with every page number.
     */
    protected int mPageSize = 10;
    private MySwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mMainList;
    private MyAdapter mAdapter;
    /**
     * Set once the held orders reach totalCount; while true, onLoadMore asks for nothing more
     * until a reload finds that more orders remain.
     */
    private boolean mNoMoreData;
    /**
     * One-based page number the next load() will request; reload() resets it to 1 and each result
     * that shows more orders remain advances it by one.
     */
    private int mNextPage;
    /**
     * mReloading and mLoading are never both set: reload() and load() refuse while either is true,
     * so at most one list request runs at a time.
     */
    private boolean mReloading;
    private boolean mLoading;
    /**
     * Static, so it is shared by every instance and outlives a recreated activity; the adapter's
     * click handler sets it and onActivityResult reads it.
     */
    private static OrderStatus mSelectOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);

        mReloading = false;
        mLoading = false;
        mNoMoreData = false;
        mNextPage = 1;
        // Kept when recreated, since the details screen it was set for may still answer.
        if (savedInstanceState == null)
            mSelectOrder = null;

        mSwipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.progress1,
                R.color.progress2, R.color.progress3,
                R.color.progress4, R.color.progress5);
        mSwipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        //refresh data here
                        showReloading(true);
                        // If reload() refuses because a request is already running or there is no
                        // session, the spinner is cleared and swiping re-enabled straight away.
                        if (!reload()) {
                            showReloading(false);
                        }
                    }
                });
        mSwipeRefreshLayout
                .setOnLoadMoreListener(new MySwipeRefreshLayout.OnLoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        if (!mNoMoreData) {
                            showLoading(true);
                            // If load() refuses, the footer that showLoading just added is taken
                            // out again.
                            if (!load(mNextPage)) {
                                showLoading(false);
                            }
                        }
                    }
                });

        mMainList = (RecyclerView) findViewById(R.id.main_list);

        mAdapter = new MyAdapter(this);
        mMainList.setAdapter(mAdapter);

        // Posted to the view's queue so it runs after onCreate returns; this first request shows
        // the spinner directly and does not disable the layout as showReloading(true) would.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                reload();
            }
        });
    }

    /**
     * Disabling the layout while reloading stops a second pull from starting; onReloadResult calls
     * this with false to re-enable it.
     */
    private void showReloading(boolean reloading) {
        if (mSwipeRefreshLayout != null) {
            if (reloading) {
                mSwipeRefreshLayout.setRefreshing(true);
                mSwipeRefreshLayout.setEnabled(false);
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayout.setEnabled(true);
            }
        }
    }

    /**
     * The footer item is added before the request and removed in onLoadResult before new orders
     * are appended, so they land where the footer was and the adapter count used there excludes
     * it.
     */
    private void showLoading(boolean loading) {
        if (mSwipeRefreshLayout != null) {
            if (loading) {
                mSwipeRefreshLayout.setEnabled(false);
                mAdapter.addProgressItem();
                mMainList.scrollToPosition(mAdapter.getItemCount() - 1);
            } else {
                mSwipeRefreshLayout.setEnabled(true);
                mAdapter.removeProgressItem();
            }
        }
    }

    private boolean reload() {
        if (!mReloading && !mLoading) {
            // With no session no request is made and false is returned, so callers undo the busy
            // UI.
            SessionInfo sessionInfo = AppSession.getInstance().getSessionInfo();
            if (sessionInfo != null) {
                mReloading = true;
                mNextPage = 1;
                Invoker.getOrderList(this, sessionInfo.userId, mNextPage, mPageSize,
                        new WeakGetOrderList(this, true));
                return true;
            }
        }
        return false;
    }

    private boolean load(long page) {
        // Same single-request rule as reload(). mNextPage is not changed here; it is only
        // advanced when a result shows more orders remain.
        if (!mReloading && !mLoading) {
            SessionInfo sessionInfo = AppSession.getInstance().getSessionInfo();
            if (sessionInfo != null) {
                mLoading = true;
                Invoker.getOrderList(this, sessionInfo.userId, (int) page, mPageSize,
                        new WeakGetOrderList(this, false));
                return true;
            }
        }

        return false;
    }

    /**
     * The busy flag is cleared before anything else so that a failed result still lets the next
     * pull or load run.
     */
    private void onReloadResult(Invoker.Result<OrderList> result) {
        mReloading = false;
        showReloading(false);

        if (result.isSucceeded()) {
            OrderList listdata = result.getData();
            // After a reload only the first page is held, so comparing with this page's size is
            // enough. For example, totalCount 25 with 10 orders moves mNextPage from 1 to 2
            // for the next load.
            if (listdata.totalCount > listdata.orders.size()) {
                ++mNextPage;
                mNoMoreData = false;
            } else {
                mNoMoreData = true;
            }

            if (mAdapter != null) mAdapter.reload(result.getData());
        } else {
            displayMessage(result.getMessage());
        }
    }

    /**
     * The adapter still holds only earlier pages here, since the footer was removed and nothing
     * appended yet. For example, 10 held, 10 received and totalCount 25 gives 25 > 20, so
     * mNextPage moves from 2 to 3; with totalCount 20 mNoMoreData is set instead.
     */
    private void onLoadResult(Invoker.Result<OrderList> result) {
        mLoading = false;
        showLoading(false);

        if (result.isSucceeded()) {
            OrderList listdata = result.getData();
            if (listdata.totalCount > (mAdapter.getItemCount() + listdata.orders.size())) {
                ++mNextPage;
            } else {
                mNoMoreData = true;
            }

            if (mAdapter != null) mAdapter.append(result.getData());
        } else {
            displayMessage(result.getMessage());
        }
    }

    protected int getItemLayoutId() {
        return R.layout.item_order;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1111 is the one the adapter's click starts. When the static flag
        // OrderInfoActivity.isComment is set, the count is raised on the very OrderStatus object
        // the list holds and the flag is cleared so it is counted once.
        if (requestCode == 1111 && OrderInfoActivity.isComment) {
            mSelectOrder.hasEvalua++;
            OrderInfoActivity.isComment = false;
        }
        // On RESULT_OK the selected order's id and number are copied into a new Order and returned
        // to this activity's caller with the action "toOrderStatusActivity", then this screen
        // closes.
        if (requestCode == 1111 && resultCode == RESULT_OK) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("action", "toOrderStatusActivity");
            Order order = new Order();
            order.orderId = mSelectOrder.Id;
            order.orderNo = mSelectOrder.OrderNo;
            bundle.putParcelable("order", order);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home finishes the screen but still falls through to the superclass handler.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The base class is handed the activity and gives it back in onResult; mReload, fixed at
     * construction, decides whether the answer counts as a reload or a page load.
     */
    private static class WeakGetOrderList extends Invoker.WeakResultCallback<
            OrderListActivity, OrderList> {
        private boolean mReload;

        protected WeakGetOrderList(OrderListActivity obj, boolean reload) {
            super(obj);
            this.mReload = reload;
        }

        @Override
        protected void onResult(OrderListActivity obj,
                                Invoker.Result<OrderList> result) {
            if (this.mReload) {
                obj.onReloadResult(result);
            } else {
                obj.onLoadResult(result);
            }
        }
    }

    private static class MyViewHolder extends RecyclerView.ViewHolder {

        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds one list mixing order rows (DataItem) and at most one trailing progress footer (a
     * plain MyItem); each item's layoutId serves as its view type.
     */
    private static class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {

        private List<MyItem> mItemList;
        private Activity mContext;

        public MyAdapter(Activity context) {
            this.mContext = context;
        }

        public int getItemSize() {
            return mItemList != null ? mItemList.size() : 0;
        }

        /**
         * A null or empty page returns without notifying; otherwise only the inserted range is
         * announced, e.g. 10 held plus 5 new notifies positions 10 to 14.
         */
        void append(OrderList orderList) {
            if (orderList == null || orderList.orders.isEmpty()) return;

            if (this.mItemList == null) this.mItemList = new ArrayList<MyItem>();

            int startPosition = this.mItemList.size();

            for (OrderStatus order : orderList.orders) {
                DataItem dataItem = new DataItem();
                dataItem.order = order;
                this.mItemList.add(dataItem);
            }

            this.notifyItemRangeInserted(startPosition, this.mItemList.size() - startPosition);
        }

        /**
         * Always clears or creates the list and redraws the whole set, so a null or empty result
         * leaves an empty list rather than the old rows.
         */
        void reload(OrderList orderList) {
            if (this.mItemList == null) {
                this.mItemList = new ArrayList<MyItem>();
            } else {
                this.mItemList.clear();
            }
            if (orderList != null && !orderList.orders.isEmpty()) {
                for (OrderStatus order : orderList.orders) {
                    DataItem dataItem = new DataItem();
                    dataItem.order = order;
                    this.mItemList.add(dataItem);
                }
            }
            this.notifyDataSetChanged();
        }

        /**
         * Appends the footer at the end and notifies that single position; showLoading then
         * scrolls to it.
         */
        void addProgressItem() {
            if (this.mItemList == null)
                this.mItemList = new ArrayList<MyItem>();

            int pos = this.mItemList.size();

            MyItem item = new MyItem();
            item.layoutId = R.layout.item_driver_order_more;
            this.mItemList.add(item);

            this.notifyItemInserted(pos);
        }

        /**
         * Removes only when the last item is the footer, so a call without a matching add leaves
         * order rows untouched.
         */
        void removeProgressItem() {
            if (this.mItemList == null || this.mItemList.isEmpty()) return;

            int pos = this.mItemList.size() - 1;

            if (this.mItemList.get(pos).layoutId == R.layout.item_driver_order_more) {
                this.mItemList.remove(pos);
                this.notifyItemRemoved(pos);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return this.mItemList.get(position).layoutId;
        }

        /**
         * Inflates by the layout id used as view type; a type other than the two known layouts
         * yields a null holder.
         */
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder holder = null;

            if (viewType == R.layout.item_order) {
                View root = LayoutInflater.from(parent.getContext()).inflate(viewType,
                        parent, false);
                holder = new DataHolder(root);
            } else if (viewType == R.layout.item_driver_order_more) {
                holder = new MoreHolder(LayoutInflater.from(
                        parent.getContext()).inflate(viewType, parent, false));
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            MyItem item = this.mItemList.get(position);
            if (item.layoutId == R.layout.item_order) {
                DataHolder dataHolder = (DataHolder) holder;
                final DataItem dataItem = (DataItem) item;

                if (dataItem.order != null) {

                    final OrderStatus order = dataItem.order;

                    // Status 0, 1 and 2 share one label and background, 3 has its own, and -1 and
                    // -2 share a third.
                    if (order.Status == 0 || order.Status == 1 || order.Status == 2) {
                        dataHolder.mStatus.setText(mContext.getString(R.string.order_status_012));
                        dataHolder.mStatusbg
                                .setBackgroundResource(R.drawable.order_status_012bg);
                    } else if (order.Status == 3) {
                        dataHolder.mStatus.setText(mContext.getString(R.string.order_status_3));
                        dataHolder.mStatusbg
                                .setBackgroundResource(R.drawable.order_status_3bg);
                    } else if (order.Status == -1 || order.Status == -2) {
                        dataHolder.mStatus.setText(mContext.getString(R.string.order_status__12));
                        dataHolder.mStatusbg
                                .setBackgroundResource(R.drawable.order_status__12bg);
                    }

                    dataHolder.mStartTime.setText(TextUtils.isEmpty(order.RideTime) ? "" : order.RideTime);
                    dataHolder.mStartPlace.setText(TextUtils.isEmpty(order.RideAddress) ? "" : order.RideAddress);
                    dataHolder.mEndPlace.setText(TextUtils.isEmpty(order.DebusAddress) ? "" : order.DebusAddress);

                    // Set on every bind so a recycled row opens the order it now shows;
                    // mSelectOrder is stored before OrderInfoActivity starts so onActivityResult
                    // can find it.
                    dataHolder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, OrderInfoActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("order", order);
                            mSelectOrder = order;
                            intent.putExtras(bundle);
                            mContext.startActivityForResult(intent, 1111);
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            return this.mItemList != null ? this.mItemList.size() : 0;
        }

        /**
         * Base item type; its layoutId alone selects the row's view type and holder.
         */
        private static class MyItem {
            int layoutId;
        }

        /**
         * Fixes its layoutId to the order row layout so onBindViewHolder can cast it by that id.
         */
        private static class DataItem extends MyItem {
            OrderStatus order;

            DataItem() {
                this.layoutId = R.layout.item_order;
            }
        }

        private static class MoreItem extends MyItem {
        }

        private static class MoreHolder extends MyViewHolder {
            public MoreHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Looks up the row's text and status views once per inflated view so binding only sets
         * their contents.
         */
        private static class DataHolder extends MyViewHolder {
            View root;

            TextView mStatus;
            TextView mStartTime;
            TextView mStartPlace;
            TextView mEndPlace;
            LinearLayout mStatusbg;

            public DataHolder(View itemView) {
                super(itemView);

                this.root = itemView;
                this.mStartTime = (TextView) root.findViewById(R.id.startTime);
                this.mStatus = (TextView) root.findViewById(R.id.status);
                this.mStartPlace = (TextView) root.findViewById(R.id.startplace);
                this.mEndPlace = (TextView) root.findViewById(R.id.endplace);
                this.mStatusbg = (LinearLayout) root.findViewById(R.id.statusbg);
            }
        }
    }
}
