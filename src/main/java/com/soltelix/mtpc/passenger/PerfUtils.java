/*
 * Stores the login phone, code and user id in private preferences named by AppConfig, and mirrors
 * them into InvokeHelper's credentials and AppSession's user info.
 */
package com.soltelix.mtpc.passenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.soltelix.mtpc.app.InvokeHelper;

public class PerfUtils {
    /**
     * A null userId removes the stored id and clears the session's user info; apply writes to disk
     * asynchronously, while the in-memory updates take effect at once.
     */
    public static void saveLogin(Context context, String phone, String code, Long userId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(AppConfig.getAccountPrefName(), Context.MODE_PRIVATE).edit();
        editor.putString("loginPhone", phone);
        editor.putString("loginCode", code);
        if (userId != null) {
            editor.putLong("userId", userId);
        } else {
            editor.remove("userId");
        }
        editor.apply();

        InvokeHelper.getInstance().setUsernameAndPassword(phone, code);
        if (userId != null) {
            AppSession.getInstance().bindUserInfo(phone, userId);
        } else {
            AppSession.getInstance().clearUserInfo();
        }
    }

    /**
     * Restores the login only when a user id was saved and both phone and code are non-empty; the
     * -1 default is never used because the key's presence was checked.
     */
    public static boolean loadLogin(Context context) {
        boolean success = false;

        SharedPreferences pref = context.getSharedPreferences(AppConfig.getAccountPrefName(), Context.MODE_PRIVATE);
        if (pref.contains("userId")) {
            String phone = pref.getString("loginPhone", null);
            String code = pref.getString("loginCode", null);
            long userId = pref.getLong("userId", -1);
            if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code)) {
                InvokeHelper.getInstance().setUsernameAndPassword(phone, code);
                AppSession.getInstance().bindUserInfo(phone, userId);
                success = true;
            }
        }
        return success;
    }

    /**
     * Saving nulls removes the user id, so a later loadLogin returns false.
     */
    public static void clearLogin(Context context) {
        saveLogin(context, null, null, null);
    }
}
