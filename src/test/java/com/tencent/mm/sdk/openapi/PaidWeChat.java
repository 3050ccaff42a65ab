package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;

/** Test only: a WeChat that takes the pay request (the passenger pays), and its answer intent. */
public final class PaidWeChat {
    private PaidWeChat() {
    }

    /** Pay requests taken since the last answerPaid. */
    public static int sent;

    public static void answerPaid(boolean paid) {
        sent = 0;
        WXAPIFactory.maker = !paid ? null : (context, appId) -> new WXApiImpl(context, appId) {
            @Override
            public boolean sendReq(BaseReq req) {
                sent++;
                return true;
            }
        };
    }

    /** The intent WeChat sends back to WXPayEntryActivity after paying. */
    public static Intent payResponse() {
        return new Intent().putExtra(WXApiImpl.EXTRA_COMMAND_TYPE, ConstantsAPI.COMMAND_PAY_BY_WX)
                .putExtra(WXApiImpl.EXTRA_ERR_CODE, 0);
    }
}
