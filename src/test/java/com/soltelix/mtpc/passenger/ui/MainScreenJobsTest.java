/*
 * Exercises MainActivity and the screens its drawer opens against an ApiServer started per class,
 * logging each test in with its own phone number. Started intents are read from the application's
 * shadow through next, which removes each intent it returns. Some checks read what the app stored
 * in SharedPreferences ("AppSystemParams", "pushInfo"), and one reads private fields by reflection
 * to reach OrderPoll's interval. Replies are awaited with TestSupport.waitUntil.
 */
package com.soltelix.mtpc.passenger.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.soltelix.mtpc.passenger.AppSession;
import com.soltelix.mtpc.passenger.OrderPoll;
import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.TestSupport;
import com.soltelix.mtpc.server.ApiServer;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen: banner, version check, push ids, drawer, web pages, share. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    private static ApiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static ActivityController<MainActivity> main(String phone) throws Exception {
        TestSupport.login(server, phone);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static ViewGroup slides(MainActivity a) {
        // The slides are the children of the first child of the banner view, so the slide count is
        // that container's child count.
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.infinite_anim_circle)).getChildAt(0);
    }

    /**
     * Reads the private field name as declared on c, from the object o; used for fields with no
     * getter.
     */
    private static Object field(Class<?> c, String name, Object o) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void bannerIsStoredShownOnNextStartAndOpensLinks() throws Exception {
        ActivityController<MainActivity> c = main("13900000001");
        MainActivity a = c.get();
        ViewGroup slides = slides(a);
        // The server sends two slides and a call interval of "5", which the app keeps in
        // AppSystemParams.
        TestSupport.waitUntil("slides", () -> slides.getChildCount() == 2
                && AppSession.getInstance().getSessionInfo() != null);
        assertEquals("5", a.getSharedPreferences("AppSystemParams", 0).getString("AppCallInterval", null));
        // Slide 1 has no link and starts nothing, while slide 0 opens WebViewActivity on its news
        // page.
        slides.getChildAt(1).performClick();
        assertNull(next());
        slides.getChildAt(0).performClick();
        Intent web = next();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/news/1.html"));

        // The stored interval is in seconds.
        a.getSharedPreferences("AppSystemParams", 0).edit().putString("AppCallInterval", "10").commit();
        // The interval is read again on resume and converted to milliseconds: "10" seconds gives
        // 10 × 1000 = 10000.
        c.pause().resume();
        assertEquals(10000, field(OrderPoll.class, "mPollInterval", field(BaseActivity.class, "mOrderPoll", a)));

        // Next start with the server gone: the stored slides show.
        server.stop();
        try {
            // With the server stopped, the two slides stored on the earlier start still show.
            MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(2, slides(b).getChildCount());
        } finally {
            // The restart reassigns the static field so that later tests and the class's stop call
            // use a live server.
            server = TestSupport.startServer();
        }
    }

    @Test
    public void newerVersionShowsUpdateDialogAndItsButtonOpensTheUrl() throws Exception {
        // A screen gone before the reply shows no dialog. The app's requests run in order, held
        // here behind a task until the screen is gone; the session load is answered last.
        TestSupport.login(server, "13900000002");
        // The latch is released only after destroy, so every request the first screen queued on
        // the serial executor waits behind this task. An interrupt turns into a test failure.
        CountDownLatch held = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        held.countDown();
        TestSupport.waitUntil("session", () -> AppSession.getInstance().getSessionInfo() != null);
        assertNull(ShadowDialog.getLatestDialog());

        // A live screen receives the version reply and shows the update dialog with the server's
        // release note.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitUntil("dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1.1版：新增小件物流下单，修复已知问题。",
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the button click posted to the main looper before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("/download/cctaxi-1.1.apk"));
    }

    @Test
    public void pushIdsAreUploadedOncePerPhone() throws Exception {
        ActivityController<MainActivity> c = main("13900000003");
        MainActivity a = c.get();
        // The upload waits for both a stored push binding and a loaded session, and this resume
        // triggers it; the server then holds the user id and channel id for the phone.
        TestSupport.waitUntil("bind and session", () -> Utils.isBindPush(a)
                && AppSession.getInstance().getSessionInfo() != null);
        c.pause().resume();
        TestSupport.waitUntil("upload", () -> server.pushIds("13900000003") != null && Utils.isPostPush(a));
        String[] ids = {Utils.getBindPushUserId(a), Utils.getBindPushChannelId(a)};
        assertArrayEquals(ids, server.pushIds("13900000003"));

        // A stored id changed without a new bind is not sent again for the same phone,
        a.getSharedPreferences("pushInfo", 0).edit().putString("bindUserId", "42").commit();
        // After this resume the first phone still holds its original ids, as the last assertion
        // checks.
        c.pause().resume();
        // but is for another phone.
        TestSupport.login(server, "13900000004");
        // The reset makes the next resume load the session for the new login. A further resume,
        // once the session is present, uploads the changed id "42" for that phone.
        AppSession.getInstance().reset();
        c.pause().resume();
        TestSupport.waitUntil("session", () -> AppSession.getInstance().getSessionInfo() != null);
        c.pause().resume();
        TestSupport.waitUntil("upload 2", () -> server.pushIds("13900000004") != null);
        assertEquals("42", server.pushIds("13900000004")[0]);
        assertArrayEquals(ids, server.pushIds("13900000003"));
    }

    @Test
    public void drawerListsItemsInOrderAndEachGoesToItsScreen() throws Exception {
        MainActivity a = main("13900000005").get();
        ViewGroup items = (ViewGroup) a.findViewById(R.id.navdrawer_items);
        int[] titles = {R.string.navdrawer_item_profile, R.string.navdrawer_item_orders,
                R.string.navdrawer_item_coupon, R.string.navdrawer_item_help, R.string.navdrawer_item_share,
                R.string.navdrawer_item_settings, R.string.navdrawer_item_about};
        Class<?>[] targets = {ProfileActivity.class, OrderListActivity.class, CouponListActivity.class,
                WebViewActivity.class, null, SettingsActivity.class, WebViewActivity.class};
        assertEquals(titles.length, items.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            View item = items.getChildAt(i);
            assertEquals(a.getString(titles[i]),
                    ((TextView) item.findViewById(R.id.navdrawer_item_title)).getText().toString());
            // Only the settings item, at index 5, shows an icon.
            assertEquals(i == 5 ? View.VISIBLE : View.GONE, item.findViewById(R.id.navdrawer_item_icon).getVisibility());
            // Share, at index 4, has no target and is skipped here, since it needs a server reply;
            // help and about both open WebViewActivity, and about loads about_m.html.
            if (targets[i] != null) {
                item.performClick();
                Intent in = next();
                assertEquals(targets[i].getName(), in.getComponent().getClassName());
                if (i == 6) {
                    assertEquals("file:///android_asset/about_m.html", in.getStringExtra("url"));
                }
            }
        }
        // Back on the main screen moves the task to the back instead of finishing the activity.
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }

    @Test
    public void helpPageShowsAssetUnderTitleAndHomeFinishes() throws Exception {
        MainActivity a = main("13900000006").get();
        ((ViewGroup) a.findViewById(R.id.navdrawer_items)).getChildAt(3).performClick();
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, next()).setup().get();
        assertEquals(a.getString(R.string.navdrawer_item_help), w.getTitle().toString());
        assertEquals("file:///android_asset/help_m.html",
                shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadedUrl());
        w.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(w.isFinishing());
    }

    @Test
    public void shareAsksServerThenOpensShareSheetAndFailureShowsMessage() throws Exception {
        MainActivity a = main("13900000007").get();
        TestSupport.waitUntil("session", () -> AppSession.getInstance().getSessionInfo() != null);
        long uid = AppSession.getInstance().getSessionInfo().userId;
        View share = ((ViewGroup) a.findViewById(R.id.navdrawer_items)).getChildAt(4);
        share.performClick();
        Intent[] got = new Intent[1];
        // The array keeps the first intent found, because each call to next removes the intent it
        // returns.
        TestSupport.waitUntil("share sheet", () -> got[0] != null || (got[0] = next()) != null);
        assertEquals(Intent.ACTION_CHOOSER, got[0].getAction());
        Intent send = got[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("送你一张城际拼车优惠券", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text carries the session's userId as uid along with a coupon parameter.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("?uid=" + uid + "&sendCId="));

        // With a userId that is not the logged-in user's, the server refuses and its message is
        // shown, with no share sheet started.
        AppSession.getInstance().getSessionInfo().userId = uid + 1;
        share.performClick();
        TestSupport.waitUntil("message", () -> "只能分享自己的优惠券".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(next());
    }
}
