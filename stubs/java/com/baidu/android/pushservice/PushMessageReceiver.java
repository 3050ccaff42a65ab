// Stand-in for the Baidu push SDK's PushMessageReceiver: turns the push stand-in's "method_bind"
// broadcast into onBind.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    static final String METHOD_BIND = "method_bind";

    public abstract void onBind(Context context, int errorCode, String appid, String userId,
                                String channelId, String requestId);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only bind broadcasts reach a callback here; the SDK's receiver also dispatches messages
        // and notifications to further methods.
        if (ACTION_RECEIVE.equals(intent.getAction())
                && METHOD_BIND.equals(intent.getStringExtra("method"))) {
            onBind(context, intent.getIntExtra("error_msg", 0), intent.getStringExtra("app_id"),
                    intent.getStringExtra("user_id"), intent.getStringExtra("channel_id"),
                    intent.getStringExtra("request_id"));
        }
    }
}
