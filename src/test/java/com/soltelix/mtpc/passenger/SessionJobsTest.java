/*
 * Covers AppSession: loading session info, polling order status into open screens, the coupon list
 * screen, and the rules for when a poll notifies callbacks. Most tests log in against one
 * ApiServer and wait for asynchronous replies with waitUntil. The last test feeds processOrderPoll
 * directly and needs no server. Heard records what AppSession reports to a registered callback and
 * StatusScreen records what reaches a BaseActivity, both as strings, so whole sequences can be
 * compared.
 */
package com.soltelix.mtpc.passenger;

import static com.soltelix.mtpc.passenger.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.soltelix.mtpc.app.InvokeHelper;
import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.Coupon;
import com.soltelix.mtpc.passenger.model.Order;
import com.soltelix.mtpc.passenger.model.OrderPollStatus;
import com.soltelix.mtpc.passenger.model.SessionInfo;
import com.soltelix.mtpc.passenger.ui.BaseActivity;
import com.soltelix.mtpc.passenger.ui.CouponListActivity;
import com.soltelix.mtpc.server.ApiServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Session info, order polling, the coupon list; AppSession's change detection. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    /**
     * The server is replaced at the end of the first test, which empties its lines.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Records what AppSession tells its listeners, as "orderId:carId:status" or "session". */
    static class Heard implements AppSession.Callback {
        /**
         * Events are kept in arrival order and compared as whole lists.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onSessionInfoAvailable() {
            events.add("session");
        }

        @Override
        public void onOrderStatusChanged(long orderId, long carId, int status) {
            events.add(orderId + ":" + carId + ":" + status);
        }
    }

    /** A screen of the app's kind that records the status changes reaching it. */
    public static class StatusScreen extends BaseActivity {
        /**
         * Being a BaseActivity is enough for polled changes to reach this screen; the test adds no
         * other wiring.
         */
        final List<String> changes = new ArrayList<>();

        @Override
        protected void onOrderStatusChanged(long orderId, long carId, int status) {
            changes.add(orderId + ":" + carId + ":" + status);
        }
    }

    @Test
    public void sessionInfoLoadsAndNoLinesFails() throws Exception {
        long id = TestSupport.login(server, "13900000007");
        Heard heard = new Heard();
        AppSession.getInstance().registerCallback(heard);
        SessionInfo si = AccountJobsTest.loadSession();
        // Registered before the load, the callback hears exactly one event.
        assertEquals(Arrays.asList("session"), heard.events);
        assertEquals(id, si.userId);
        assertEquals("13900000007", si.phoneNumber);
        assertNull(si.nickname);
        // The server's data gives three lines, and the first is checked by name, end city and end
        // latitude.
        assertEquals(3, si.allLines.size());
        assertEquals("长春-吉林", si.allLines.get(0).LineName);
        assertEquals("吉林市", si.allLines.get(0).EndCityName);
        assertEquals(43.837883, si.allLines.get(0).endLatitude, 1e-9);

        // A load still under way when the session is reset leaves nothing behind; loads run in order.
        AppSession.getInstance().reset();
        AppSession.getInstance().loadSessionInfo(null);
        AppSession.getInstance().reset();
        AtomicReference<InvokeHelper.Status> status = new AtomicReference<>();
        // This direct call acts as a barrier: when its reply arrives, the load begun before the
        // second reset has also ended, and the info is still null.
        Invoker.loadSessionInfo(null, "13900000007", id, (s, r) -> status.set(s));
        waitUntil("load after the reset one", () -> status.get() != null);
        assertNull(AppSession.getInstance().getSessionInfo());

        AppSession.getInstance().reset();
        AppSession.getInstance().registerCallback(heard);
        server.clearLines();
        AppSession.getInstance().loadSessionInfo(null);
        status.set(null);
        Invoker.loadSessionInfo(null, "13900000007", id, (s, r) -> status.set(s));
        waitUntil("second load", () -> status.get() != null);
        // With no lines, the server's reply is a TransportError and no info is stored.
        assertEquals(InvokeHelper.Status.TransportError, status.get());
        assertNull(AppSession.getInstance().getSessionInfo());
        // This is still the single event from the first load; the failed load adds none.
        assertEquals(1, heard.events.size());
        server.stop();
        // A new server restores the lines for the other tests.
        server = TestSupport.startServer();
    }

    @Test
    public void polledStatusChangeReachesOpenScreen() throws Exception {
        TestSupport.login(server, "13900000008");
        AccountJobsTest.loadSession();
        Map<String, String> pa = new HashMap<>();
        pa.put("lineId", "1");
        pa.put("origCityId", "220100");
        pa.put("destCityId", "220200");
        pa.put("type", "1");
        pa.put("userNum", "1");
        pa.put("isAppointment", "0");
        AtomicReference<Invoker.Result<Order>> added = new AtomicReference<>();
        Invoker.addOrderForApp(null, pa, added::set);
        waitUntil("order", () -> added.get() != null);
        long orderId = added.get().getData().orderId;

        StatusScreen screen = Robolectric.buildActivity(StatusScreen.class).setup().get();
        // The first poll reports the order as new, with car 0 and status 0.
        waitUntil("first poll", () -> screen.changes.contains(orderId + ":0:0"));
        server.assignCar(orderId, 11);
        // Moves the main looper clock ahead so the next scheduled poll runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        waitUntil("assigned status", () -> screen.changes.contains(orderId + ":11:1"));
        // There are two changes in all: the first sighting and the assignment to car 11.
        assertEquals(2, screen.changes.size());
    }

    /**
     * A tall screen lets all four rows be laid out at once.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void couponListAndSelectMode() throws Exception {
        TestSupport.login(server, "13900000029");
        AccountJobsTest.loadSession();
        CouponListActivity list = Robolectric.buildActivity(CouponListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.main_list);
        showRows(rv);
        // Rules in the data file: 10 usable, 5 usable, 20 used, 8 expired.
        long end = System.currentTimeMillis() + 30 * 86400000L;
        TextView name = rv.getChildAt(0).findViewById(R.id.name);
        assertEquals("新用户专享券", name.getText().toString());
        assertEquals("10.00", text(rv, 0, R.id.valueText));
        // 86400000 ms is one day, so end lies 30 days ahead; the first row's end text must show
        // that day in year-month-day form.
        assertEquals(String.format("有效期至%tY-%tm-%td(未使用)", end, end, end), text(rv, 0, R.id.endTimeText));
        // Usable rows use accent1, while the used and expired rows 2 and 3 use divider_color.
        int usable = list.getResources().getColor(R.color.accent1);
        int grey = list.getResources().getColor(R.color.divider_color);
        assertEquals(usable, name.getCurrentTextColor());
        for (int i = 2; i < 4; i++) {
            assertEquals(grey, ((TextView) rv.getChildAt(i).findViewById(R.id.valueText)).getCurrentTextColor());
        }
        assertTrue(text(rv, 3, R.id.endTimeText).endsWith("(已过期)"));

        // KEY_SELECTACTION opens the list as a picker that returns a coupon.
        Intent select = new Intent(list, CouponListActivity.class).putExtra(CouponListActivity.KEY_SELECTACTION, true);
        CouponListActivity picker = Robolectric.buildActivity(CouponListActivity.class, select).setup().get();
        RecyclerView prv = picker.findViewById(R.id.main_list);
        showRows(prv);
        // The used coupon cannot be picked, so the screen stays open.
        prv.getChildAt(2).performClick();
        assertFalse(picker.isFinishing());
        prv.getChildAt(1).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Row 1 is the coupon worth 5, sent back under KEY_SELECT_COUPON with RESULT_OK.
        Coupon c = shadowOf(picker).getResultIntent().getParcelableExtra(CouponListActivity.KEY_SELECT_COUPON);
        assertEquals(5.0, c.value, 0);
        assertEquals("拼车立减券", c.name);
    }

    /** Waits for the four coupons, then lets a frame pass so that the rows are laid out. */
    private static void showRows(RecyclerView rv) throws Exception {
        waitUntil("coupons", () -> rv.getAdapter().getItemCount() == 4);
        // Advancing the clock lets a layout pass run before the children are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(4, rv.getChildCount());
    }

    private static String text(RecyclerView rv, int row, int id) {
        return ((TextView) rv.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static OrderPollStatus poll(long orderId, int status) {
        OrderPollStatus s = new OrderPollStatus();
        s.orderId = orderId;
        // Every entry uses car 11, so events differ only in order id and status.
        s.carId = 11;
        s.status = status;
        return s;
    }

    @Test
    public void orderPollFiresForNewAndChangedOrdersOnly() {
        AppSession s = AppSession.getInstance();
        Heard heard = new Heard();
        s.registerCallback(heard);
        // Although it is registered twice, two new orders give two events, not four.
        s.registerCallback(heard);
        s.processOrderPoll(Arrays.asList(poll(1, 0), poll(2, 0)));
        assertEquals(2, heard.events.size());
        heard.events.clear();
        // Only order 2 changed, so only it is reported.
        s.processOrderPoll(Arrays.asList(poll(1, 0), poll(2, 1)));
        assertEquals(Arrays.asList("2:11:1"), heard.events);
        s.processOrderPoll(Arrays.asList(poll(2, 1)));
        // A null poll is ignored and keeps the stored statuses; order 1, missing from the previous
        // poll, is no longer stored.
        s.processOrderPoll(null);
        assertEquals(1, s.getOrderPollStatus().size());
        assertEquals(1, heard.events.size());
        // An order dropped from a poll counts as new when it comes back.
        s.processOrderPoll(Arrays.asList(poll(1, 0), poll(2, 1)));
        assertEquals(Arrays.asList("2:11:1", "1:11:0"), heard.events);
        // One unregister removes the callback even though it was registered twice, so the change
        // of order 1 to status 3 is not heard.
        s.unregisterCallback(heard);
        s.processOrderPoll(Arrays.asList(poll(1, 3)));
        assertEquals(2, heard.events.size());
    }
}
