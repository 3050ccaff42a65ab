package com.soltelix.mtpc.passenger;

import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.soltelix.mtpc.passenger.ui.Utils;

/**
 * Keeps the ids that Baidu push binds this install to, and tells MainActivity through
 * PUSH_BINDED_BROADCAST so that it can upload them.
 */
public class PushReceiver extends PushMessageReceiver {

    @Override
    public void onBind(Context context, int errorCode, String appid, String userId,
                       String channelId, String requestId) {
        if (errorCode == 0) {
            Utils.saveBindPush(context, true, userId, channelId);
            Intent intent = new Intent("PUSH_BINDED_BROADCAST");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }
}
