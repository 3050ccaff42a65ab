/*
 * Drives the passenger app's order screens under Robolectric against one local ApiServer, started
 * once for the class and shared by all its tests; PayJobsTest reuses the same server and helpers.
 * Each test logs in a different phone number through session, creates orders through Invoker,
 * changes their state on the server, then builds an activity and checks its views, the intents it
 * starts and the toasts it shows. Server replies arrive off the main thread, so the helpers poll
 * with TestSupport.waitUntil. The later helper advances the paused main looper's clock so that
 * delayed posts and status polls run.
 */
package com.soltelix.mtpc.passenger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.soltelix.mtpc.passenger.AppSession;
import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.TestSupport;
import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.Evalua;
import com.soltelix.mtpc.passenger.model.Order;
import com.soltelix.mtpc.passenger.model.OrderList;
import com.soltelix.mtpc.passenger.model.OrderStatus;
import com.soltelix.mtpc.server.ApiServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Order list, details and rating, trip status, comment, cancel. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    /**
     * Set in start and stopped in stop; PayJobsTest reads this same field through
     * OrderJobsTest.start, so both classes talk to one server.
     */
    static ApiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Turns a callback-style Invoker call into a blocking one: the callback stores the result in
     * the reference, and waitUntil polls until a result is there, which is then returned.
     */
    static <T> Invoker.Result<T> await(Consumer<Invoker.ResultCallback<T>> call) throws Exception {
        AtomicReference<Invoker.Result<T>> got = new AtomicReference<>();
        call.accept(got::set);
        TestSupport.waitUntil("reply", () -> got.get() != null);
        return got.get();
    }

    /**
     * Builds a map from alternating keys and values, so map("orderId", "7") gives {orderId=7}. An
     * odd count throws ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps
     * its last value.
     */
    static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Logs in and loads the session, as the main screen does. */
    static long session(String phone) throws Exception {
        long id = TestSupport.login(server, phone);
        // The user is bound before the session is loaded, and the wait below lets screens that
        // read getSessionInfo find it already filled.
        AppSession.getInstance().bindUserInfo(phone, id);
        AppSession.getInstance().loadSessionInfo(null);
        TestSupport.waitUntil("session", () -> AppSession.getInstance().getSessionInfo() != null);
        return id;
    }

    static int addOrder() throws Exception {
        // Creates one immediate, single-passenger order with a fixed route, and the ride and
        // drop-off names that the list test checks row by row.
        Invoker.Result<Order> r = await(cb -> Invoker.addOrderForApp(null, map("lineId", "1", "type", "1",
                "origCityId", "220100", "destCityId", "220200", "userNum", "1", "isAppointment", "0",
                "origAdd", "125.32,43.81", "destAdd", "126.54,43.83", "rideAddress", "长春站",
                "debusAddress", "吉林站"), cb));
        // A refused order fails the test here with the server's message, before getData could be
        // null.
        assertTrue(r.getMessage(), r.isSucceeded());
        return r.getData().orderId;
    }

    static void paid(int id) throws Exception {
        // Marks the order paid on the server so that later screens and lists see IsPay set.
        assertTrue(OrderJobsTest.<Order>await(cb -> Invoker.paySuccess(null, map("orderId", "" + id), cb)).isSucceeded());
    }

    /** The order as the order list hands it on. */
    static OrderStatus listed(long me, int id) throws Exception {
        // Reads page 1 with a page size of 100, so the returned OrderStatus is exactly what the
        // list screen would hand on; an order outside those first 100 ends in the AssertionError.
        for (OrderStatus o : OrderJobsTest.<OrderList>await(cb
                -> Invoker.getOrderList(null, me, 1, 100, cb)).getData().orders) {
            if (o.Id == id) {
                return o;
            }
        }
        throw new AssertionError("order " + id + " not listed");
    }

    static Intent with(Class<?> c, String key, Parcelable p) {
        // Builds an explicit intent for activity c that carries p under key, as the screens'
        // launchers do.
        return new Intent(RuntimeEnvironment.getApplication(), c).putExtra(key, p);
    }

    static Intent next() {
        // Pops the next started-activity intent recorded by the shadow application; each call
        // consumes one, and it is null when nothing has started since.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next activity started, once a reply has started it. */
    static Intent started() throws Exception {
        AtomicReference<Intent> i = new AtomicReference<>();
        TestSupport.waitUntil("started", () -> {
            // Once an intent has been found, it is kept, so that later polls cannot consume a
            // second one.
            if (i.get() == null) {
                i.set(next());
            }
            return i.get() != null;
        });
        return i.get();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void later(int seconds) {
        // Runs every main-looper task due within the given number of seconds, such as a screen's
        // delayed status polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static View row(RecyclerView list, int pos) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
        // scroll or wait for layout first.
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** How many times r waits in the main looper's queue. */
    private static int queued(Object r) {
        MessageQueue q = Looper.getMainLooper().getQueue();
        // Holding the queue's own lock keeps the looper from changing the message chain during the
        // walk.
        synchronized (q) {
            try {
                Field head = MessageQueue.class.getDeclaredField("mMessages");
                Field next = Message.class.getDeclaredField("next");
                head.setAccessible(true);
                next.setAccessible(true);
                int n = 0;
                // Walks the private singly linked list from mMessages through each next field, and
                // counts the messages whose callback is r by identity.
                for (Message m = (Message) head.get(q); m != null; m = (Message) next.get(m)) {
                    n += m.getCallback() == r ? 1 : 0;
                }
                return n;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void orderListPagesRefreshesAndHandsTheTripBack() throws Exception {
        // Each test uses its own phone number, so its orders never mix with another test's orders
        // on the shared server.
        long me = session("13900006001");
        int newest = 0;
        // Twelve orders fill one page of ten plus a second page of two. Ids increase, so newest is
        // the last one created, and it is listed first.
        for (int i = 0; i < 12; i++) {
            newest = addOrder();
        }
        // The first three rows then get three different states: done, cancelled, and the creation
        // status. The label and colour pairs in rows below are in that same order.
        server.setOrderStatus(newest, 3);
        server.setOrderStatus(newest - 1, -1);
        ActivityController<OrderListActivity> c = Robolectric.buildActivity(OrderListActivity.class).setup();
        OrderListActivity a = c.get();
        RecyclerView list = a.findViewById(R.id.main_list);
        TestSupport.waitUntil("page 1", () -> list.getAdapter().getItemCount() == 10);
        // The one-second idle lets the adapter bind and lay out the rows before they are read.
        later(1);
        int[][] rows = {{R.string.order_status_3, R.color.status_done}, {R.string.order_status__12, R.color.status_cancelled},
                {R.string.order_status_012, R.color.status_going}};
        for (int i = 0; i < rows.length; i++) {
            View v = row(list, i);
            assertEquals(a.getString(rows[i][0]), ((TextView) v.findViewById(R.id.status)).getText().toString());
            assertEquals(a.getColor(rows[i][1]), ((GradientDrawable) v.findViewById(R.id.statusbg).getBackground())
                    .getColor().getDefaultColor());
            assertEquals("长春站", ((TextView) v.findViewById(R.id.startplace)).getText().toString());
            assertEquals("吉林站", ((TextView) v.findViewById(R.id.endplace)).getText().toString());
            assertFalse(((TextView) v.findViewById(R.id.startTime)).getText().toString().isEmpty());
        }

        // Scrolling far past the end triggers the next page load, which brings the count up to the
        // total of 12.
        list.scrollBy(0, 100000);
        TestSupport.waitUntil("page 2", () -> list.getAdapter().getItemCount() == 12);
        later(1);
        // A short scroll back followed by a scroll to the end again must not fetch a third page
        // once the total is reached.
        list.scrollBy(0, -50);
        list.scrollBy(0, 100000);
        later(1);
        assertEquals("no page after the total", 12, list.getAdapter().getItemCount());

        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener is
        // read and onRefresh is called as a pull would. The reload replaces the list, so the count
        // drops back to ten.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(R.id.swipe_refresh))).onRefresh();
        TestSupport.waitUntil("reloaded", () -> list.getAdapter().getItemCount() == 10);
        // Row 0 needs a view holder for the click below, so the list goes back to the top first.
        list.scrollToPosition(0);
        later(1);

        row(list, 0).performClick();
        Intent info = next();
        assertEquals(OrderInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(newest, ((OrderStatus) info.getParcelableExtra("order")).Id);
        // The list is recreated while the details are open.
        OrderListActivity b = c.recreate().get();
        // Once the details return OK to the recreated list, it must finish, and its own result
        // must carry the action and an Order whose orderId matches the tapped OrderStatus.
        shadowOf(b).receiveResult(info, Activity.RESULT_OK, null);
        assertTrue(b.isFinishing());
        Intent back = shadowOf(b).getResultIntent();
        assertEquals("toOrderStatusActivity", back.getStringExtra("action"));
        assertEquals(newest, ((Order) back.getParcelableExtra("order")).orderId);
    }

    @Test
    public void orderInfoShowsByPayAndStatusAndSavesTheRating() throws Exception {
        long me = session("13900006002");
        // IsPay, Status, then whether the button and the rating panel show
        int[][] cases = {{0, 0, 1, 0}, {1, 1, 1, 0}, {1, 3, 0, 1}, {1, -1, 0, 0}, {-1, -2, 0, 0}};
        // Each case builds its OrderStatus by hand, with a fixed id and price. For example, {0, 0,
        // 1, 0} is unpaid and new: the button shows and reads as pay. {1, 3, 0, 1} is paid and
        // done: only the rating panel shows.
        for (int[] c : cases) {
            OrderStatus os = new OrderStatus();
            os.Id = 77;
            os.IsPay = c[0];
            os.Status = c[1];
            os.realPrice = "40";
            OrderInfoActivity a = Robolectric.buildActivity(OrderInfoActivity.class,
                    with(OrderInfoActivity.class, "order", os)).setup().get();
            View button = a.findViewById(R.id.toorderstatus);
            // The assertion message names the IsPay/Status pair, so a failing case can be
            // identified.
            assertEquals(c[0] + "/" + c[1], c[2] == 1, button.getVisibility() == View.VISIBLE);
            assertEquals(c[0] + "/" + c[1], c[3] == 1, a.findViewById(R.id.pingjiaview).getVisibility() == View.VISIBLE);
            if (c[2] == 1) {
                button.performClick();
                Intent i = next();
                // An unpaid order's button starts PayActivity with the id and price as strings. A
                // paid one starts OrderStatusActivity with an Order holding the same id.
                if (c[0] == 0) {
                    assertEquals(a.getString(R.string.bt_pay), ((TextView) button).getText().toString());
                    assertEquals(PayActivity.class.getName(), i.getComponent().getClassName());
                    assertEquals("77", i.getStringExtra("KEY_ORDERNO"));
                    assertEquals("40", i.getStringExtra("KEY_PRICE"));
                } else {
                    assertEquals(OrderStatusActivity.class.getName(), i.getComponent().getClassName());
                    assertEquals(77, ((Order) i.getParcelableExtra("order")).orderId);
                }
            }
        }

        // The rating path uses a real order that is paid and set to status 3, because the comment
        // goes to the server.
        int id = addOrder();
        paid(id);
        server.setOrderStatus(id, 3);
        OrderInfoActivity a = Robolectric.buildActivity(OrderInfoActivity.class,
                with(OrderInfoActivity.class, "order", listed(me, id))).setup().get();
        ((RatingBar) a.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) a.findViewById(R.id.content)).setText("准时");
        // The first submission adds a rating, which the success toast and the isComment flag
        // confirm.
        a.findViewById(R.id.comment).performClick();
        TestSupport.waitUntil("added", () -> "评价成功".equals(toast()));
        assertTrue(OrderInfoActivity.isComment);

        // After rating, the order lists with hasEvalua 1. A new details screen then loads the
        // saved text and score asynchronously, hence the wait before reading them.
        OrderStatus rated = listed(me, id);
        assertEquals(1, rated.hasEvalua);
        OrderInfoActivity b = Robolectric.buildActivity(OrderInfoActivity.class,
                with(OrderInfoActivity.class, "order", rated)).setup().get();
        EditText content = b.findViewById(R.id.content);
        TestSupport.waitUntil("evaluation shown", () -> "准时".equals(content.getText().toString()));
        assertEquals(4f, ((RatingBar) b.findViewById(R.id.ratingBar)).getRating(), 0);
        ((RatingBar) b.findViewById(R.id.ratingBar)).setRating(5);
        content.setText("很好");
        // Submitting on an already rated order updates the evaluation rather than adding one: the
        // toast differs, and the server returns the new score and text.
        b.findViewById(R.id.comment).performClick();
        TestSupport.waitUntil("updated", () -> "评价已修改".equals(toast()));
        Evalua e = OrderJobsTest.<Evalua>await(cb
                -> Invoker.getOrderEvalua(null, map("OrderId", "" + id), cb)).getData();
        assertEquals("很好", e.content);
        assertEquals(5f, e.score, 0);
    }

    @Test
    public void tripStatusFollowsTheCarAndClosesWhenCancelled() throws Exception {
        // This property holds the position that the distance check below uses as the passenger's
        // end. The finally block clears it so later tests do not see it.
        System.setProperty("baidu.location", "43.87,125.33");
        try {
            session("13900006003");
            Order o = new Order();
            o.orderId = addOrder();
            OrderStatusActivity a = Robolectric.buildActivity(OrderStatusActivity.class,
                    with(OrderStatusActivity.class, "order", o)).setup().get();
            // One entry in AppSession's poll status shows that the first status poll ran. With no
            // car yet, the waiting panel shows and the menu offers cancel.
            TestSupport.waitUntil("polled", () -> AppSession.getInstance().getOrderPollStatus().size() == 1);
            assertEquals(View.VISIBLE, a.findViewById(R.id.status01).getVisibility());
            RoboMenu menu = new RoboMenu(a);
            a.onCreateOptionsMenu(menu);
            assertNotNull(menu.findItem(R.id.action_qxjc));

            // Five seconds of looper time let the next poll see the assigned car. The map then
            // holds one overlay and the info view with distance and plate.
            server.assignCar(o.orderId, 11);
            later(5);
            MapView mapView = a.findViewById(R.id.bmapView);
            BaiduMap map = mapView.getMap();
            TestSupport.waitUntil("car shown", () -> map.getOverlays().size() == 1
                    && mapView.findViewById(R.id.distance) != null);
            assertEquals(View.VISIBLE, a.findViewById(R.id.addcostview).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.status01).getVisibility());
            TextView distance = mapView.findViewById(R.id.distance);
            // The expected text is whole metres, cut down by the int cast, from the car's first
            // position to the passenger's position, followed by the meter string.
            int metres = (int) DistanceUtil.getDistance(new LatLng(43.88, 125.33), new LatLng(43.87, 125.33));
            assertEquals(metres + a.getString(R.string.meter), distance.getText().toString());
            assertEquals("吉A·D3210", ((TextView) mapView.findViewById(R.id.moble)).getText().toString());
            menu = new RoboMenu(a);
            a.onCreateOptionsMenu(menu);
            // Once a car is assigned, the cancel item is no longer offered.
            assertNull(menu.findItem(R.id.action_qxjc));

            // The car poll moves the existing marker rather than adding a new one, so the first
            // overlay is the one checked.
            server.setCarPosition(11, 43.9, 125.35);
            later(3);
            Marker car = (Marker) map.getOverlays().get(0);
            TestSupport.waitUntil("car moved", () -> car.getPosition().latitude == 43.9);

            ((View) mapView.findViewById(R.id.distance).getParent()).performClick();
            Intent call = next();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:13904310001", call.getDataString());

            // Each status change leaves one car poll waiting.
            Field f = OrderStatusActivity.class.getDeclaredField("getCarStatusRun");
            f.setAccessible(true);
            Object carPoll = f.get(a);
            for (int status : new int[] {2, 3}) {
                server.setOrderStatus(o.orderId, status);
                later(5);
            }
            // After waiting for a car poll to be queued, the sleep lets replies still in flight
            // arrive and idle runs the ready tasks. Exactly one copy must then be waiting; more
            // would mean each status change had added another polling chain.
            TestSupport.waitUntil("car polled", () -> queued(carPoll) > 0);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, queued(carPoll));

            // Back to waiting clears the map; a car assigned again shows again.
            server.setOrderStatus(o.orderId, 0);
            later(5);
            TestSupport.waitUntil("waiting", () -> a.findViewById(R.id.status01).getVisibility() == View.VISIBLE);
            server.setOrderStatus(o.orderId, 1);
            later(5);
            TestSupport.waitUntil("car shown again", () -> map.getOverlays().size() == 1);

            // Status -2 makes the next poll close the screen with the cancellation toast.
            server.setOrderStatus(o.orderId, -2);
            later(5);
            TestSupport.waitUntil("closed", a::isFinishing);
            assertEquals(a.getString(R.string.hint_ordercancel), toast());

            // An order cancelled before the screen opens closes it at its first status.
            Order gone = new Order();
            // This order is cancelled before its screen opens, so the first status reply alone
            // must close it.
            gone.orderId = addOrder();
            server.setOrderStatus(gone.orderId, -1);
            OrderStatusActivity b = Robolectric.buildActivity(OrderStatusActivity.class,
                    with(OrderStatusActivity.class, "order", gone)).setup().get();
            TestSupport.waitUntil("closed at once", b::isFinishing);
        } finally {
            // Cleared even when an assertion fails, so the fixed position never leaks into another
            // test.
            System.clearProperty("baidu.location");
        }
    }

    @Test
    public void commentSendsRatingAndTextOnly() throws Exception {
        long me = session("13900006004");
        int id = addOrder();
        server.setOrderStatus(id, 3);
        OrderCommentActivity a = Robolectric.buildActivity(OrderCommentActivity.class,
                with(OrderCommentActivity.class, "order", listed(me, id))).setup().get();
        // With no rating or text, the click sends nothing: the server still answers with its
        // no-evaluation message, and no toast has appeared.
        a.findViewById(R.id.comment).performClick();
        assertEquals("暂无评价", OrderJobsTest.<Evalua>await(cb -> Invoker.getOrderEvalua(null, map("OrderId", "" + id), cb)).getMessage());
        assertNull(toast());

        ((RatingBar) a.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) a.findViewById(R.id.content)).setText("司机很好");
        a.findViewById(R.id.comment).performClick();
        TestSupport.waitUntil("sent", () -> "评价成功".equals(toast()));
        Evalua e = OrderJobsTest.<Evalua>await(cb
                -> Invoker.getOrderEvalua(null, map("OrderId", "" + id), cb)).getData();
        assertEquals(4f, e.score, 0);
        assertEquals("司机很好", e.content);

        // The same screen refuses a second submission, and the server's refusal shows as a toast.
        a.findViewById(R.id.comment).performClick();
        TestSupport.waitUntil("refused", () -> "该订单不能评价".equals(toast()));
    }

    @Test
    public void cancelFromTripStatusClosesIt() throws Exception {
        long me = session("13900006005");
        Order o = new Order();
        o.orderId = addOrder();
        ActivityController<OrderStatusActivity> s = Robolectric.buildActivity(OrderStatusActivity.class,
                with(OrderStatusActivity.class, "order", o)).setup();
        TestSupport.waitUntil("polled", () -> AppSession.getInstance().getOrderPollStatus().size() == 1);
        // Recreated, the screen keeps its order.
        OrderStatusActivity a = s.recreate().get();
        // Even after recreation, the cancel item starts the cancel screen with status 1 and an
        // Order carrying the same id.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_qxjc));
        Intent i = next();
        assertEquals(1, i.getIntExtra("status", 0));
        assertEquals(o.orderId, ((Order) i.getParcelableExtra("order")).orderId);
        OrderCancelActivity c = Robolectric.buildActivity(OrderCancelActivity.class, i).setup().get();
        // Confirming finishes the cancel screen with OK and its toast, and the server then lists
        // the order as -1.
        c.findViewById(R.id.confirm).performClick();
        TestSupport.waitUntil("cancelled", c::isFinishing);
        assertEquals("订单已取消", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertEquals(-1, listed(me, o.orderId).Status);
        // The OK result from cancelling makes the status screen finish as well.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());

        // status 2 brings an OrderStatus; the server refuses a trip under way
        int id = addOrder();
        server.assignCar(id, 12);
        server.setOrderStatus(id, 2);
        Intent i2 = with(OrderCancelActivity.class, "order", listed(me, id)).putExtra("status", 2);
        OrderCancelActivity c2 = Robolectric.buildActivity(OrderCancelActivity.class, i2).setup().get();
        c2.findViewById(R.id.confirm).performClick();
        TestSupport.waitUntil("refused", () -> "当前订单状态不能取消".equals(toast()));
        assertFalse(c2.isFinishing());
    }
}
