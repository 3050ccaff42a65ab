/*
 * Reads application meta-data from the manifest, and keeps the push binding in a private
 * preferences file named "pushInfo". PushReceiver stores the binding through saveBindPush, and
 * readers use the getters. Whatever uploads the ids marks that with savePostPush and records the
 * phone with saveBindUserPhone. Every write uses commit, so the value is on disk when the method
 * returns.
 */
package com.soltelix.mtpc.passenger.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Application meta-data, and the push binding state kept in preferences: the ids Baidu push gave
 * this install, whether they were uploaded, and for which phone.
 */
public class Utils {

    private static final String PREF_PUSH = "pushInfo";
    private static final String KEY_BIND = "bindPush";
    private static final String KEY_USER_ID = "bindUserId";
    private static final String KEY_CHANNEL_ID = "bindChannelId";
    private static final String KEY_POST = "postPush";
    private static final String KEY_PHONE = "bindPhone";

    /**
     * The string meta-data under key in the manifest's application element, or null.
     */
    public static String getMetaValue(Context context, String key) {
        // A NameNotFoundException for the app's own package is printed, and null is returned.
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                // Bundle.getString gives null for a missing key or a value that is not a String.
                return ai.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static SharedPreferences pref(Context context) {
        return context.getSharedPreferences(PREF_PUSH, Context.MODE_PRIVATE);
    }

    /**
     * Stores the push binding. New ids have not been uploaded yet, so the upload flag is cleared.
     */
    public static void saveBindPush(Context context, boolean bind, String userId, String channelId) {
        SharedPreferences p = pref(context);
        SharedPreferences.Editor edit = p.edit();
        // Example: with "u1"/"c1" stored, a rebind to "u1"/"c2" clears the upload flag, while
        // "u1"/"c1" again keeps it; TextUtils.equals counts two nulls as equal.
        if (!TextUtils.equals(userId, p.getString(KEY_USER_ID, null))
                || !TextUtils.equals(channelId, p.getString(KEY_CHANNEL_ID, null))) {
            edit.putBoolean(KEY_POST, false);
        }
        edit.putBoolean(KEY_BIND, bind);
        edit.putString(KEY_USER_ID, userId);
        edit.putString(KEY_CHANNEL_ID, channelId);
        edit.commit();
    }

    public static boolean isBindPush(Context context) {
        return pref(context).getBoolean(KEY_BIND, false);
    }

    public static String getBindPushUserId(Context context) {
        // The id getters and the phone getter return an empty string when nothing is stored.
        return pref(context).getString(KEY_USER_ID, "");
    }

    public static String getBindPushChannelId(Context context) {
        return pref(context).getString(KEY_CHANNEL_ID, "");
    }

    public static boolean isPostPush(Context context) {
        // False until savePostPush(context, true) is called, and reset to false by a binding with
        // new ids.
        return pref(context).getBoolean(KEY_POST, false);
    }

    public static void savePostPush(Context context, boolean post) {
        pref(context).edit().putBoolean(KEY_POST, post).commit();
    }

    public static String getBindPushPhone(Context context) {
        return pref(context).getString(KEY_PHONE, "");
    }

    public static void saveBindUserPhone(Context context, String phone) {
        pref(context).edit().putString(KEY_PHONE, phone).commit();
    }
}
