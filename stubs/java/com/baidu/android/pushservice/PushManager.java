// Stand-in for the Baidu push SDK's PushManager, a push server: startWork binds this install,
// whose user and channel ids are made once and kept in SharedPreferences "baidu_push", and sends
// them to the app's PushMessageReceiver as a "method_bind" broadcast.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Random;

public class PushManager {

    public static void startWork(Context context, int loginType, String apiKey) {
        SharedPreferences sp = context.getSharedPreferences("baidu_push", Context.MODE_PRIVATE);
        Random random = new Random();
        if (!sp.contains("user_id")) {
            sp.edit()
                    .putString("user_id", digits(random, 18))
                    .putString("channel_id", digits(random, 19))
                    .commit();
        }
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("method", PushMessageReceiver.METHOD_BIND);
        intent.putExtra("error_msg", 0);
        intent.putExtra("app_id", apiKey);
        intent.putExtra("user_id", sp.getString("user_id", null));
        intent.putExtra("channel_id", sp.getString("channel_id", null));
        intent.putExtra("request_id", digits(random, 10));
        // Delivered later on the main looper, as broadcasts are.
        context.sendBroadcast(intent);
    }

    private static String digits(Random random, int n) {
        StringBuilder sb = new StringBuilder();
        sb.append(1 + random.nextInt(9));
        while (sb.length() < n) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
