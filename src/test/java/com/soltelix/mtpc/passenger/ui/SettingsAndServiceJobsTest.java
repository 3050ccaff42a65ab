/*
 * Drives the settings screen and the order-list service under Robolectric against one local API
 * server, started before the tests and stopped after them. Robolectric only queues started
 * activities, so the settings test pops each intent with getNextStartedActivity and hands it to
 * one LoginActivity root through newIntent. It then checks what that root does after logout, goTo
 * and exit.
 */
package com.soltelix.mtpc.passenger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.soltelix.mtpc.passenger.PerfUtils;
import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.TestSupport;
import com.soltelix.mtpc.server.ApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The settings screen (log out, exit, goTo) and GetOrderListService. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndServiceJobsTest {
    private static ApiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void settingsLogsOutAndExitsThroughLoginRoot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // newIntent below imitates singleTop delivery, so the test first checks that the manifest
        // declares LoginActivity singleTop.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP,
                app.getPackageManager().getActivityInfo(new ComponentName(app, LoginActivity.class), 0).launchMode);
        TestSupport.login(server, "13900000011");
        // Built after login, the root goes straight on to MainActivity, and asserting that intent
        // also pops it so it can't be mistaken for logout's intent.
        ActivityController<LoginActivity> root = Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        s.findViewById(R.id.logoutButton).performClick();
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), out.getComponent().getClassName());
        assertTrue((out.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // A CLEAR_TOP intent to a singleTop activity reaches the existing instance as a new
        // intent, not a fresh activity; newIntent replays that.
        root.newIntent(out);
        assertFalse(PerfUtils.loadLogin(app));
        assertFalse(root.get().isFinishing());
        assertTrue(root.get().findViewById(R.id.phone_edit).isShown());

        LoginActivity.goTo(s, ProfileActivity.class);
        // The intent goTo queues is handed to the root, and the next intent started after that
        // must be for ProfileActivity.
        root.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals(ProfileActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        s.findViewById(R.id.exitButton).performClick();
        root.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(root.get().isFinishing());
    }

    @Test
    public void orderListServiceTakesStartAndEndAndBinds() {
        GetOrderListService s = Robolectric.buildService(GetOrderListService.class).create().get();
        // Action values 0 and 1, with start ids 1 and 2, must each return START_REDELIVER_INTENT,
        // so the system would redeliver the intent if the service were killed.
        assertEquals(Service.START_REDELIVER_INTENT, s.onStartCommand(new Intent().putExtra("action", 0), 0, 1));
        assertEquals(Service.START_REDELIVER_INTENT, s.onStartCommand(new Intent().putExtra("action", 1), 0, 2));
        // Bound clients reach the service through MsgBinder.getService, which must give back this
        // same instance.
        assertSame(s, ((GetOrderListService.MsgBinder) s.onBind(new Intent())).getService());
    }
}
