// Stand-in for WeChat SDK's WXAPIFactory: makes the IWXAPI handle.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    /** Makes an IWXAPI; replaced only by test code placed in this package. */
    interface Maker {
        IWXAPI make(Context context, String appId);
    }

    /** Null means the stand-in WXApiImpl. No production code sets it. */
    static Maker maker;

    public static IWXAPI createWXAPI(Context context, String appId) {
        Maker m = maker;
        return m != null ? m.make(context, appId) : new WXApiImpl(context, appId);
    }
}
