// Stand-in for WeChat SDK's IWXAPI implementation, as when WeChat is not installed: registerApp and
// handleIntent work, sendReq is refused.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXApiImpl implements IWXAPI {

    /** Extras of an intent carrying a response from WeChat. */
    public static final String EXTRA_COMMAND_TYPE = "_wxapi_command_type";
    public static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    public static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";

    private static volatile String lastRegisteredAppId;

    protected final Context context;
    protected final String appId;

    public WXApiImpl(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    /** The app id of the last registerApp call, or null when none was made. */
    public static String getLastRegisteredAppId() {
        return lastRegisteredAppId;
    }

    @Override
    public boolean registerApp(String appId) {
        lastRegisteredAppId = appId;
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || handler == null
                || intent.getIntExtra(EXTRA_COMMAND_TYPE, 0) != ConstantsAPI.COMMAND_PAY_BY_WX) {
            return false;
        }
        PayResp resp = new PayResp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
        resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
        handler.onResp(resp);
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        return false;
    }
}
