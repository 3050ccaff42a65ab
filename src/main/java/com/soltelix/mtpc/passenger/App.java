/*
 * Runs once at process start and sets up global state in order: AppConfig first, then
 * SDKInitializer and the invoke helpers, and AppSession last, whose singleton getInstance needs.
 */
package com.soltelix.mtpc.passenger;

import android.app.Application;
import android.content.Context;

import com.baidu.mapapi.SDKInitializer;
import com.soltelix.mtpc.app.InvokeHelper;
import com.soltelix.mtpc.passenger.api.Invoker;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        Context appContext = getApplicationContext();
        AppConfig.init(appContext);

        SDKInitializer.initialize(getApplicationContext());
        InvokeHelper.init();
        Invoker.init(appContext);
        AppSession.init();
    }
}
