/*
 * Polls the user's order list through Invoker and hands each successful result to
 * AppSession.processOrderPoll. The next round is scheduled only when a result arrives,
 * mPollInterval milliseconds later, so requests never overlap, and a failed result still
 * reschedules. The activity and, through WeakCallback, the poller are held weakly: if the activity
 * is gone when a round runs, no request is sent and polling ends.
 */
package com.soltelix.mtpc.passenger;

import android.app.Activity;
import android.os.Handler;

import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.OrderPollStatus;

import java.lang.ref.WeakReference;
import java.util.List;

public class OrderPoll {
    private boolean mStopped = false;
    private Handler mHandler = new Handler();
    private WeakReference<Activity> mActivityRef;
    private long mUserId;
    private int mPollInterval;

    public OrderPoll() {
    }

    public void start(Activity activity, long userId, int interval) {
        mActivityRef = new WeakReference<>(activity);
        mUserId = userId;
        mPollInterval = interval;
        mPollRunnable.run();
    }

    /**
     * The flag also covers a request already in flight, whose result then neither updates the
     * session nor reschedules.
     */
    public void stop() {
        mStopped = true;
        mHandler.removeCallbacks(mPollRunnable);
    }

    private Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            if (mActivityRef != null) {
                Activity activity = mActivityRef.get();
                if (activity != null) {
                    Invoker.getOrderListForLoop(activity, mUserId, new WeakCallback(OrderPoll.this));
                }
            }
        }
    };

    private void onInvokeResult(Invoker.Result<List<OrderPollStatus>> result) {
        if (!mStopped) {
            if (result.isSucceeded()) {
                AppSession.getInstance().processOrderPoll(result.getData());
            }
            mHandler.postDelayed(mPollRunnable, mPollInterval);
        }
    }

    private static class WeakCallback implements Invoker.ResultCallback<List<OrderPollStatus>> {
        WeakCallback(OrderPoll obj) {
            mWeakRef = new WeakReference<>(obj);
        }

        @Override
        public void onInvokeResult(Invoker.Result<List<OrderPollStatus>> result) {
            OrderPoll obj = mWeakRef.get();
            if (obj != null) {
                obj.onInvokeResult(result);
            }
        }

        WeakReference<OrderPoll> mWeakRef;
    }
}
