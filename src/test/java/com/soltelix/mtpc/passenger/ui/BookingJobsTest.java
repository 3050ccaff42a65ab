/*
 * Drives the app's booking screens under Robolectric against an ApiServer on TestSupport.PORT,
 * which is started once for the class and stopped after it. Each test logs a new phone in through
 * open and then fills a form by answering each PoiSearchActivity request with a fixed Place.
 * Pressing go either shows a toast, checked by go, or starts AddOrderActivity, whose intent is
 * awaited and inspected. Confirm-screen tests build AddOrderActivity from that intent and submit
 * it. They then read the stored order back from the server through Invoker, using the order number
 * handed to PayActivity.
 */
package com.soltelix.mtpc.passenger.ui;

import static com.soltelix.mtpc.passenger.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soltelix.mtpc.passenger.AppSession;
import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.TestSupport;
import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.Order;
import com.soltelix.mtpc.passenger.model.OrderStatus;
import com.soltelix.mtpc.passenger.model.Place;
import com.soltelix.mtpc.passenger.model.PriceInfo;
import com.soltelix.mtpc.server.ApiServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The booking forms and confirming an order. */
@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {
    /**
     * Shared by every test in the class; replies to requests come from this server, so tests run
     * only between start and stop.
     */
    private static ApiServer server;
    /**
     * Incremented by each open call, so each test logs in a distinct number: the first call gives
     * "139000051" plus "01", that is 13900005101, and the second gives 13900005102.
     */
    private static int sPhone = 0;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Logs a new passenger in, loads the session (as the main screen does), then opens the form. */
    private static <T extends Activity> T open(Class<T> c) throws Exception {
        TestSupport.login(server, String.format("139000051%02d", ++sPhone));
        // This first instance exists only so that its startup fills AppSession; once the wait
        // below sees the session, a second instance is built and returned, so the returned form
        // starts with the session already present.
        Robolectric.buildActivity(c).setup();
        waitUntil("session", () -> AppSession.getInstance().getSessionInfo() != null);
        return Robolectric.buildActivity(c).setup().get();
    }

    static Place place(String name, double lat, double lng) {
        // The address is the name plus "地址", so assertions can match on the name alone; the
        // coordinates are latitude and longitude in degrees.
        Place p = new Place();
        p.name = name;
        p.addr = name + "地址";
        p.latitude = lat;
        p.longitude = lng;
        return p;
    }

    /** Taps a place field and answers the search screen it opens with p. */
    private static void pick(Activity a, int field, Place p) {
        // The click must start PoiSearchActivity or the assertion fails. The answer is RESULT_OK
        // with the place under the extra "Place", and the Parcelable cast selects that putExtra
        // overload.
        a.findViewById(field).performClick();
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(PoiSearchActivity.class.getName(), search.getComponent().getClassName());
        shadowOf(a).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("Place", (Parcelable) p));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Used for presses that fail validation: the form stays put and the newest toast must equal
     * hint exactly.
     */
    private static void go(Activity a, String hint) {
        a.findViewById(R.id.btn_go).performClick();
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
    }

    private static Intent awaitStarted(Activity a, Class<?> c) throws Exception {
        AtomicReference<Intent> got = new AtomicReference<>();
        // Each poll removes one started intent from the activity's queue. Intents for other
        // classes are dropped, and a match is kept in got because later polls would consume
        // further intents; with no match, waitUntil fails after its 10 s limit.
        waitUntil(c.getSimpleName(), () -> {
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(c.getName())) got.set(i);
            return got.get() != null;
        });
        return got.get();
    }

    /** Fills a form with a good start and end, goes, and returns the confirm screen's intent. */
    private static Intent fill(Activity a) throws Exception {
        // Both places lie on the form's default line, so go passes validation. The confirm screen
        // is awaited rather than read at once because it may start only after a reply arrives.
        pick(a, R.id.input_start, place("长春站", 43.9074, 125.3297));
        pick(a, R.id.input_end, place("吉林站", 43.8595, 126.56));
        a.findViewById(R.id.btn_go).performClick();
        return awaitStarted(a, AddOrderActivity.class);
    }

    /** The server's order with this id, as Invoker reads it. */
    private static OrderStatus serverOrder(Activity a, String id) throws Exception {
        AtomicReference<Invoker.Result<OrderStatus>> got = new AtomicReference<>();
        // Invoker expects the order number under the key "id"; the callback's data is the
        // OrderStatus as the server stored it, letting tests check what the confirm screen
        // actually sent.
        Invoker.getOrderById(a, Collections.singletonMap("id", id), got::set);
        waitUntil("order", () -> got.get() != null);
        return got.get().getData();
    }

    /**
     * Each press of go reports only the first unmet check, in a fixed order: start place, end
     * place, a delayed time with no time chosen, the name of the person paying, then the phone. A
     * 7-digit phone such as "1390000" is rejected while an 11-digit one passes. The default line
     * is 长春市 to 吉林市, priced at 40 for one person. Type 1 marks a shared ride, appointment is 0
     * after choosing time_now, and the passenger-pays flag and phone travel in the extras.
     */
    @Test
    public void sharedRideFormChecksInOrderThenOpensConfirm() throws Exception {
        PCOptionActivity a = open(PCOptionActivity.class);
        assertEquals("长春市", text(a, R.id.line_start));
        assertEquals("吉林市", text(a, R.id.line_end));
        go(a, a.getString(R.string.hint_select_startplace_error));
        pick(a, R.id.input_start, place("长春站", 43.9074, 125.3297));
        go(a, a.getString(R.string.hint_select_endplace_error));
        pick(a, R.id.input_end, place("吉林站", 43.8595, 126.56));
        a.findViewById(R.id.time_delay).performClick();
        go(a, a.getString(R.string.hint_select_time_error));
        a.findViewById(R.id.time_now).performClick();
        a.findViewById(R.id.ispassepay).performClick();
        go(a, a.getString(R.string.hint_bc_passepay_name));
        ((EditText) a.findViewById(R.id.passepayname)).setText("张三");
        ((EditText) a.findViewById(R.id.passepayphone)).setText("1390000");
        go(a, a.getString(R.string.hint_bc_passepay_phone));
        ((EditText) a.findViewById(R.id.passepayphone)).setText("13900000001");
        a.findViewById(R.id.btn_go).performClick();
        Bundle b = awaitStarted(a, AddOrderActivity.class).getExtras();
        assertEquals(40f, ((PriceInfo) b.getParcelable("KEY_PRICE")).price, 0.001);
        assertEquals(1, b.getInt("KEY_TYPE"));
        assertEquals(1, b.getInt("KEY_PERSON"));
        assertEquals(0, b.getInt("KEY_ISAPPOINTMENT"));
        assertEquals("吉林站", ((Place) b.getParcelable("KEY_ENDPLACE")).name);
        assertEquals(1, b.getInt("KEY_ISPASSEPAY"));
        assertEquals("13900000001", b.getString("KEY_ISPASSEPAY_PHONE"));
    }

    @Test
    public void lineMenuBothWaysSwapAndNoticeDialog() throws Exception {
        // The line menu lists six lines, and index 1 is the reverse of the default line. The
        // exchange button swaps the start and end cities shown.
        PCOptionActivity a = open(PCOptionActivity.class);
        shadowOf(a).clickMenuItem(R.id.action_change_line);
        AlertDialog lines = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(6, lines.getListView().getAdapter().getCount());
        assertEquals("吉林市到长春市", lines.getListView().getAdapter().getItem(1));
        // Position 5 is the sixth entry, which sets 松原市 to 长春市; the view argument is passed as
        // null.
        lines.getListView().performItemClick(null, 5, 5);
        assertEquals("松原市", text(a, R.id.line_start));
        assertEquals("长春市", text(a, R.id.line_end));
        a.findViewById(R.id.exchangeline).performClick();
        assertEquals("长春市", text(a, R.id.line_start));
        assertEquals("松原市", text(a, R.id.line_end));
        pick(a, R.id.input_start, place("长春站", 43.9074, 125.3297));
        pick(a, R.id.input_end, place("松原站", 45.153, 124.811));
        a.findViewById(R.id.btn_go).performClick();
        // The wait skips the line dialog, which is still the latest dialog until the notice
        // appears; nothing is started before the notice's positive button is pressed.
        waitUntil("notice", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != lines);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(shadowOf(a).getNextStartedActivity());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent i = awaitStarted(a, AddOrderActivity.class);
        // This line, in the order 长春市 to 松原市, is priced at 60 for one person.
        assertEquals(60f, ((PriceInfo) i.getParcelableExtra("KEY_PRICE")).price, 0.001);
    }

    @Test
    public void locationFixPicksLineAndStartPlace() throws Exception {
        // Reversed by the user, a line still starts at the located begin city on the next form.
        System.setProperty("baidu.location", "43.9074,125.3297");
        try {
            PCOptionActivity first = open(PCOptionActivity.class);
            waitUntil("located", () -> text(first, R.id.input_start).contains("长春市,宽城区"));
            first.findViewById(R.id.exchangeline).performClick();
            assertEquals("吉林市", text(first, R.id.line_start));
            // Built directly rather than through open, so the same login and session carry over to
            // the new form.
            PCOptionActivity again = Robolectric.buildActivity(PCOptionActivity.class).setup().get();
            waitUntil("located again", () -> text(again, R.id.input_start).contains("长春市,宽城区"));
            assertEquals("长春市", text(again, R.id.line_start));

            // A fix in 四平 makes the form choose the line 四平市 to 长春市 and fill the start with the
            // full located address.
            System.setProperty("baidu.location", "43.17,124.359");
            PCOptionActivity a = Robolectric.buildActivity(PCOptionActivity.class).setup().get();
            waitUntil("located line", () -> text(a, R.id.line_start).equals("四平市"));
            assertEquals("长春市", text(a, R.id.line_end));
            assertTrue(text(a, R.id.input_start).contains("四平市,铁西区,吉林省,英雄大路,1号"));
            pick(a, R.id.input_end, place("长春站", 43.9074, 125.3297));
            a.findViewById(R.id.btn_go).performClick();
            // Built from the awaited intent, so the confirm screen receives the form's extras. The
            // located address must survive both the confirm screen and submission to become the
            // order's RideAddress on the server.
            AddOrderActivity o = Robolectric.buildActivity(AddOrderActivity.class, awaitStarted(a, AddOrderActivity.class)).setup().get();
            assertEquals("四平市,铁西区,吉林省,英雄大路,1号", text(o, R.id.start));
            o.findViewById(R.id.submit).performClick();
            OrderStatus order = serverOrder(o, awaitStarted(o, PayActivity.class).getStringExtra("KEY_ORDERNO"));
            assertEquals("四平市,铁西区,吉林省,英雄大路,1号", order.RideAddress);
        } finally {
            System.clearProperty("baidu.location");
        }
    }

    @Test
    public void charterAndParcelSendTheirTypeAndParcelNamesTheReceiver() throws Exception {
        // For the same two stations, the charter form sends type 2 and price 260.
        Bundle charter = fill(open(BCActivity.class)).getExtras();
        assertEquals(2, charter.getInt("KEY_TYPE"));
        assertEquals(260f, ((PriceInfo) charter.getParcelable("KEY_PRICE")).price, 0.001);

        XJWLActivity x = open(XJWLActivity.class);
        // On the parcel form, the pays-by-other inputs hold the receiver, and the server order
        // shows them as Receiver and ReceiverPhone with CarShare 3.
        x.findViewById(R.id.ispassepay).performClick();
        ((EditText) x.findViewById(R.id.passepayname)).setText("李四");
        ((EditText) x.findViewById(R.id.passepayphone)).setText("13900000002");
        Intent parcel = fill(x);
        assertEquals(3, parcel.getIntExtra("KEY_TYPE", 0));
        AddOrderActivity o = Robolectric.buildActivity(AddOrderActivity.class, parcel).setup().get();
        o.findViewById(R.id.submit).performClick();
        OrderStatus order = serverOrder(o, awaitStarted(o, PayActivity.class).getStringExtra("KEY_ORDERNO"));
        assertEquals(3, order.CarShare);
        assertEquals("李四", order.Receiver);
        assertEquals("13900000002", order.ReceiverPhone);
    }

    @Test
    public void confirmWithCouponPayThenMainOpensTripStatus() throws Exception {
        PCOptionActivity form = open(PCOptionActivity.class);
        Intent toConfirm = fill(form);
        // Shows the whole path from confirm through coupon and payment to trip status; with no
        // coupon, both price fields read 40.00元.
        AddOrderActivity o = Robolectric.buildActivity(AddOrderActivity.class, toConfirm).setup().get();
        assertEquals("长春站", text(o, R.id.start));
        assertEquals("吉林站", text(o, R.id.end));
        assertEquals("1人", text(o, R.id.person));
        assertEquals("40.00元", text(o, R.id.price));
        assertEquals("40.00元", text(o, R.id.realprice));

        o.findViewById(R.id.coupon).performClick();
        Intent toCoupons = shadowOf(o).getNextStartedActivity();
        assertTrue(toCoupons.getBooleanExtra(CouponListActivity.KEY_SELECTACTION, false));
        CouponListActivity c = Robolectric.buildActivity(CouponListActivity.class, toCoupons).setup().get();
        RecyclerView list = (RecyclerView) c.findViewById(R.id.main_list);
        // At least four coupons must load before the rows are scanned. Only the list's current
        // child views are searched, and each row showing the coupon title is clicked.
        waitUntil("coupons", () -> list.getAdapter().getItemCount() >= 4);
        PickerJobsTest.layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, "新用户专享券", View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) list.getChildAt(i).performClick();
        }
        assertTrue(c.isFinishing());
        // The list's result is passed back to the confirm screen by hand; with the new-user
        // coupon, the real price falls from 40.00元 to 30.00元.
        shadowOf(o).receiveResult(toCoupons, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        assertEquals("30.00元", text(o, R.id.realprice));

        o.findViewById(R.id.submit).performClick();
        Intent toPay = awaitStarted(o, PayActivity.class);
        // The discounted price reaches PayActivity as the string "30", with no decimals.
        assertEquals("30", toPay.getStringExtra("KEY_PRICE"));
        // RESULT_OK with no data is enough for the confirm screen to finish and return an "order"
        // extra whose orderId equals the KEY_ORDERNO sent to pay.
        shadowOf(o).receiveResult(toPay, Activity.RESULT_OK, null);
        assertTrue(o.isFinishing());
        Intent done = shadowOf(o).getResultIntent();
        assertEquals(toPay.getStringExtra("KEY_ORDERNO"), "" + ((Order) done.getParcelableExtra("order")).orderId);

        // The form finishes once it receives that result. Its own result, passed to MainActivity
        // for the PCOptionActivity it started, makes main open OrderStatusActivity for the same
        // order.
        shadowOf(form).receiveResult(toConfirm, Activity.RESULT_OK, done);
        assertTrue(form.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.pingche).performClick();
        Intent toForm = awaitStarted(main, PCOptionActivity.class);
        shadowOf(main).receiveResult(toForm, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        Intent status = awaitStarted(main, OrderStatusActivity.class);
        assertEquals(toPay.getStringExtra("KEY_ORDERNO"), "" + ((Order) status.getParcelableExtra("order")).orderId);
    }

    @Test
    public void failedSubmitShowsServerMessageAndStays() throws Exception {
        // Called only for the login and session; the returned form goes unused.
        open(PCOptionActivity.class);
        // Built by hand with area ids the server has no line for, so submission fails. The
        // server's message appears as a toast, and the screen neither finishes nor starts payment
        // until home is pressed.
        PriceInfo price = new PriceInfo();
        price.origAreaId = 220200; // 吉林 to 四平: no such line
        price.destAreaId = 220300;
        Intent i = new Intent().putExtra("KEY_PRICE", price).putExtra("KEY_TYPE", 1).putExtra("KEY_PERSON", 1)
                .putExtra("KEY_STARTPLACE", (Parcelable) place("吉林站", 43.8595, 126.56))
                .putExtra("KEY_ENDPLACE", (Parcelable) place("四平站", 43.17, 124.359));
        AddOrderActivity o = Robolectric.buildActivity(AddOrderActivity.class, i).setup().get();
        o.findViewById(R.id.submit).performClick();
        waitUntil("message", () -> "没有该线路".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(o.isFinishing());
        assertNull(shadowOf(o).getNextStartedActivity());
        assertTrue((o.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(o).clickMenuItem(android.R.id.home);
        assertTrue(o.isFinishing());
    }
}
