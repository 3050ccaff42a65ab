/*
 * Keeps process-wide session state: the loaded SessionInfo, the last polled status of each order,
 * the bound user's phone and id, and weakly held listeners. loadSessionInfo fetches SessionInfo
 * through Invoker with at most one load in flight. processOrderPoll, fed by OrderPoll, replaces
 * the order map and tells listeners about new orders and changed statuses. getInstance returns
 * null until init has run.
 */
package com.soltelix.mtpc.passenger;

import android.app.Activity;
import android.os.Handler;

import com.soltelix.mtpc.app.InvokeHelper;
import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.OrderPollStatus;
import com.soltelix.mtpc.passenger.model.SessionInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppSession {
    public interface Callback {
        void onSessionInfoAvailable();

        void onOrderStatusChanged(long orderId, long carId, int status);
    }

    private static AppSession sInstance;

    public static void init() {
        sInstance = new AppSession();
        sInstance.reset();
    }

    private boolean mSessionInfoLoading;
    /** Counts resets, so a load started before one is dropped when it answers. */
    private int mResetCount;
    private SessionInfo mSessionInfo;
    /**
     * Weak references let a listener be collected without unregistering; collected entries stay in
     * the list and are skipped when firing.
     */
    private List<WeakReference<Callback>> mCallbacks;
    private Map<Long, OrderPollStatus> mOrderMap;
    private String mUserPhone;
    private long mUserId;

    /**
     * Bound to the looper of the thread that builds the session, the main thread when init runs
     * from App.onCreate.
     */
    private Handler mHandler = new Handler();

    public void startup() {
        fetchCarStatusRunnable.run();
    }

    /**
     * Also drops every listener and the order map, but keeps the bound phone and user id.
     */
    public void reset() {
        mSessionInfo = null;
        mSessionInfoLoading = false;
        mCallbacks = new ArrayList<WeakReference<Callback>>();
        mOrderMap = new HashMap<Long, OrderPollStatus>();
        mHandler.removeCallbacks(fetchCarStatusRunnable);
        mResetCount++;
    }

    /**
     * Compares by identity, so registering the same object twice keeps one entry.
     */
    public void registerCallback(Callback callback) {
        for (WeakReference<Callback> e : mCallbacks) {
            if (e.get() == callback) {
                return;
            }
        }
        mCallbacks.add(new WeakReference<Callback>(callback));
    }

    /**
     * Removes only the first match; breaking right after remove avoids indices shifted by it.
     */
    public void unregisterCallback(Callback callback) {
        int count = mCallbacks.size();
        for (int i = 0; i != count; i++) {
            if (mCallbacks.get(i).get() == callback) {
                mCallbacks.remove(i);
                break;
            }
        }
    }

    private void fireOnSessionInfoAvailable() {
        if (mCallbacks == null || mCallbacks.isEmpty())
            return;
        // Iterates a copy so a listener may register or unregister during dispatch without
        // breaking the loop.
        List<WeakReference<Callback>> ls = new ArrayList<WeakReference<Callback>>(mCallbacks);
        for (WeakReference<Callback> e : ls) {
            Callback callback = e.get();
            if (callback != null) {
                callback.onSessionInfoAvailable();
            }
        }
    }

    private void fireOnOrderStatusChanged(long orderId, long carId, int status) {
        if (mCallbacks == null || mCallbacks.isEmpty())
            return;
        List<WeakReference<Callback>> ls = new ArrayList<WeakReference<Callback>>(mCallbacks);
        for (WeakReference<Callback> e : ls) {
            Callback callback = e.get();
            if (callback != null) {
                callback.onOrderStatusChanged(orderId, carId, status);
            }
        }
    }

    public static AppSession getInstance() {
        return sInstance;
    }

    /**
     * Returns a fresh list in the map's unspecified order; changing it does not touch the session.
     */
    public List<OrderPollStatus> getOrderPollStatus() {
        return mOrderMap != null ? new ArrayList<OrderPollStatus>(mOrderMap.values()) : new ArrayList<OrderPollStatus>();
    }

    /**
     * The new map holds only orders in this poll, so an order missing from it is dropped without
     * an event. Example: old {1: status 2}, poll [1: status 3, 5: status 0] fires for order 1
     * (changed) and order 5 (new). A null list leaves the map as it is.
     */
    public void processOrderPoll(List<OrderPollStatus> ls) {
        if (ls == null)
            return;

        Map<Long, OrderPollStatus> newMap = new HashMap<Long, OrderPollStatus>();
        List<OrderPollStatus> changeList = new ArrayList<OrderPollStatus>();
        for (OrderPollStatus e : ls) {
            OrderPollStatus oldStatus = mOrderMap.get(e.orderId);
            if (oldStatus == null) {
                newMap.put(e.orderId, e);
                changeList.add(e);
            } else {
                newMap.put(e.orderId, e);
                if (oldStatus.status != e.status) {
                    changeList.add(e);
                }
            }
        }

        // Replaced before events fire, so a listener calling getOrderPollStatus sees the new
        // state.
        mOrderMap = newMap;

        for (OrderPollStatus e : changeList) {
            fireOnOrderStatusChanged(e.orderId, e.carId, e.status);
        }
    }

    private Runnable fetchCarStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSessionInfo != null) {
            }
        }
    };

    public void setProfileData(String nickname, int sex) {
        if (mSessionInfo != null) {
            mSessionInfo.nickname = nickname;
            mSessionInfo.sex = sex;
        }
    }

    public void bindUserInfo(String phone, long userId) {
        mUserPhone = phone;
        mUserId = userId;
    }

    public void clearUserInfo() {
        mUserPhone = null;
        mUserId = 0;
    }

    public SessionInfo getSessionInfo() {
        return mSessionInfo;
    }

    /**
     * Starts a load when nothing is cached and returns at once, usually null; the value arrives
     * later through onSessionInfoAvailable.
     */
    public SessionInfo getSessionInfo(Activity activity) {
        if (mSessionInfo == null) {
            loadSessionInfo(activity);
        }
        return mSessionInfo;
    }

    /**
     * On a failed status the loading flag is cleared but nothing is stored or fired, so a later
     * call retries.
     */
    public void loadSessionInfo(Activity activity) {
        if (mSessionInfo != null || mSessionInfoLoading)
            return;
        mSessionInfoLoading = true;
        final int resetCount = mResetCount;

        Invoker.loadSessionInfo(activity, mUserPhone, mUserId, new Invoker.ResultCallback2<SessionInfo>() {
            @Override
            public void onInvokeResult(InvokeHelper.Status status, SessionInfo result) {
                if (resetCount != mResetCount)
                    return;
                mSessionInfoLoading = false;
                if (status == InvokeHelper.Status.Ok) {
                    mSessionInfo = result;

                    fireOnSessionInfoAvailable();
                }
            }
        });
    }
}
