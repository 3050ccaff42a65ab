/*
 * A bindable service that reads the session info when a start command carries the int extra
 * "action" 0, and removes its pending runnable from mHandler for action 1 and in onDestroy.
 * START_REDELIVER_INTENT asks the system to deliver the last intent again if the process is
 * killed. Binding returns a MsgBinder whose getService gives clients the service instance.
 */
package com.soltelix.mtpc.passenger.ui;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.soltelix.mtpc.passenger.AppSession;

public class GetOrderListService extends Service {

    private Handler mHandler = new Handler();

    private Runnable fetchOrderListStatusRunnable = new Runnable() {
        @Override
        public void run() {
            AppSession.getInstance().getSessionInfo();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent,flags,startId);
        // Intents with no extras are ignored, and a missing "action" key reads as 0, which starts
        // the fetch.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            int action = bundle.getInt("action");
            switch (action) {
                case 0://start action
                    // run() is called directly on the calling thread rather than posted to
                    // mHandler.
                    fetchOrderListStatusRunnable.run();
                    break;
                case 1://end action
                    if (this.mHandler != null && fetchOrderListStatusRunnable != null) {
                        this.mHandler.removeCallbacks(fetchOrderListStatusRunnable);
                    }
                    break;
            }
        }
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.mHandler != null && fetchOrderListStatusRunnable != null) {
            this.mHandler.removeCallbacks(fetchOrderListStatusRunnable);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new MsgBinder();
    }

    public class MsgBinder extends Binder {
        public GetOrderListService getService() {
            return GetOrderListService.this;
        }
    }
}
