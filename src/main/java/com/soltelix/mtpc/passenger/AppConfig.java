/*
 * Caches the package's version code and name and two string resources, filled once by init and
 * read through static getters that return 0 or null before init runs.
 */
package com.soltelix.mtpc.passenger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public class AppConfig {
    private static int sVersionCode;
    private static String sVersionName;
    private static String sApiBaseUrl;
    private static String sAccountPrefName;

    /**
     * A missing entry for the app's own package is rethrown unchecked, stopping startup rather
     * than continuing without version data.
     */
    static void init(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sVersionCode = pi.versionCode;
            sVersionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        Resources res = context.getApplicationContext().getResources();
        sApiBaseUrl = res.getString(R.string.cfg_apiBaseUrl);
        sAccountPrefName = res.getString(R.string.cfg_accountPrefName);
    }

    public static int getVersionCode() {
        return sVersionCode;
    }

    public static String getVersionName() {
        return sVersionName;
    }

    public static String getApiBaseUrl() {
        return sApiBaseUrl;
    }

    public static String getAccountPrefName() {
        return sAccountPrefName;
    }

    /**
     * Plain concatenation: base URL B gives B/pay/AliPayNotify, and a trailing slash on B would be
     * doubled.
     */
    public static String getOrderNotifyUrl() {
        return sApiBaseUrl + "/pay/AliPayNotify";
    }

    public static String getOrderExtraNotifyUrl() {
        return sApiBaseUrl + "/pay/AliPayExtraPriceNotify";
    }
}
