// Stand-in for the Baidu location SDK's LocationClient, a device: start() reads the system
// property "baidu.location" ("lat,lng") and reports that fix on the main looper, again every
// scan span when it is 1000 ms or more; no property, no fix.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    /** Accuracy radius in metres reported with every fix. */
    private static final float RADIUS = 10f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private Runnable report;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        String value = System.getProperty("baidu.location");
        if (value == null) {
            return;
        }
        String[] parts = value.split(",");
        final BDLocation fix = new BDLocation(Double.parseDouble(parts[0].trim()),
                Double.parseDouble(parts[1].trim()), RADIUS);
        report = new Runnable() {
            @Override
            public void run() {
                for (BDLocationListener l : new ArrayList<>(listeners)) {
                    l.onReceiveLocation(fix);
                }
                if (option.scanSpan >= 1000) {
                    handler.postDelayed(this, option.scanSpan);
                }
            }
        };
        handler.post(report);
    }

    public void stop() {
        started = false;
        if (report != null) {
            handler.removeCallbacks(report);
            report = null;
        }
    }
}
