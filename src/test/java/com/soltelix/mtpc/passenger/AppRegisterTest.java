/*
 * Checks that the WeChat refresh broadcast, delivered to the receiver the manifest declares,
 * registers the app's own id with the WeChat API.
 */
package com.soltelix.mtpc.passenger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXApiImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WeChat's refresh broadcast registers the app through the manifest's AppRegister. */
@RunWith(RobolectricTestRunner.class)
public class AppRegisterTest {

    @Test
    public void registersWithWeChatWhenBroadcastArrives() {
        Application app = RuntimeEnvironment.getApplication();
        // A different id is registered first, so the final check fails unless the broadcast
        // registered again.
        WXAPIFactory.createWXAPI(app, null).registerApp("other");
        app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        // Broadcasts are delivered on the main looper, which has to run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Constants.APP_ID, WXApiImpl.getLastRegisteredAppId());
    }
}
