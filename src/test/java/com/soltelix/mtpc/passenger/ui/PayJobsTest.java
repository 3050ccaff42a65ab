/*
 * Pays orders through WXPayEntryActivity, and covers an added cost that is created and then paid,
 * reusing OrderJobsTest's server and helpers. PaidWeChat's answerPaid flag decides whether the
 * WeChat screen's request succeeds. Every path that sets it true turns it off again, so each test
 * starts with payment refused. A payment goes from PayActivity, which fetches pay info from the
 * server, to the WeChat screen. That screen checks the order with the server before it returns OK,
 * and the OK result then flows back to PayActivity and its caller.
 */
package com.soltelix.mtpc.passenger.ui;

import static com.soltelix.mtpc.passenger.ui.OrderJobsTest.await;
import static com.soltelix.mtpc.passenger.ui.OrderJobsTest.listed;
import static com.soltelix.mtpc.passenger.ui.OrderJobsTest.map;
import static com.soltelix.mtpc.passenger.ui.OrderJobsTest.next;
import static com.soltelix.mtpc.passenger.ui.OrderJobsTest.session;
import static com.soltelix.mtpc.passenger.ui.OrderJobsTest.started;
import static com.soltelix.mtpc.passenger.ui.OrderJobsTest.toast;
import static com.soltelix.mtpc.passenger.ui.OrderJobsTest.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.obbelia.cctaxi.wxapi.WXPayEntryActivity;
import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.TestSupport;
import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.OrderStatus;
import com.tencent.mm.sdk.openapi.PaidWeChat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Paying an order through WeChat, and paying an added cost. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        // Delegates to OrderJobsTest so both classes share one static server field, which the
        // added-cost test reads as OrderJobsTest.server.
        OrderJobsTest.start();
    }

    @AfterClass
    public static void stop() {
        // The flag is reset before the shared server stops, so that a class running later does not
        // start with payment accepted.
        PaidWeChat.answerPaid(false);
        OrderJobsTest.stop();
    }

    /** Clicks pay and returns the WeChat screen's intent that PayActivity started. */
    private static Intent askWeChat(PayActivity pay) throws Exception {
        // PayActivity starts the WeChat screen only after the server's pay-info reply, so started
        // waits for the intent instead of reading it at once.
        pay.findViewById(R.id.pay).performClick();
        Intent wx = started();
        assertEquals(WXPayEntryActivity.class.getName(), wx.getComponent().getClassName());
        return wx;
    }

    /** WeChat takes the request, tells the operator, then answers the app; PayActivity finishes. */
    private static void payInWeChat(PayActivity pay, Intent wxIntent, int orderId) throws Exception {
        // The flag is set before the screen is built, so that the WeChat request it sends is
        // accepted and the screen stays open waiting for the answer.
        PaidWeChat.answerPaid(true);
        try {
            ActivityController<WXPayEntryActivity> c = Robolectric.buildActivity(WXPayEntryActivity.class, wxIntent).setup();
            assertFalse(c.get().isFinishing());
            // Recreated while WeChat pays, the screen sends no second request.
            c.recreate();
            // A recreate while paying must leave the send count at one.
            assertEquals(1, PaidWeChat.sent);
            // The order is marked paid on the server before the response arrives, because the
            // screen finishes OK only once its server check agrees.
            OrderJobsTest.paid(orderId);
            c.newIntent(PaidWeChat.payResponse());
            TestSupport.waitUntil("server check", c.get()::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        } finally {
            PaidWeChat.answerPaid(false);
        }
        // Forwarding OK to PayActivity makes it finish with OK and the success toast.
        shadowOf(pay).receiveResult(wxIntent, Activity.RESULT_OK, null);
        TestSupport.waitUntil("paid", pay::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertEquals(pay.getString(R.string.hint_pay_success), toast());
    }

    @Test
    public void payFromOrderInfoThroughWeChat() throws Exception {
        long me = session("13900006101");
        int id = OrderJobsTest.addOrder();
        // The listed OrderStatus carries the server's price, which the pay screen must show with
        // its currency suffix.
        OrderStatus os = listed(me, id);
        OrderInfoActivity info = Robolectric.buildActivity(OrderInfoActivity.class,
                with(OrderInfoActivity.class, "order", os)).setup().get();
        info.findViewById(R.id.toorderstatus).performClick();
        Intent payIntent = next();
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, payIntent).setup().get();
        assertEquals(os.realPrice + "元", ((TextView) pay.findViewById(R.id.price)).getText().toString());

        // the WeChat stand-in refuses the request: not paid, the screen stays
        Intent wx = askWeChat(pay);
        // The WeChat intent carries the order id as a string, a prepay id starting with "wx", and
        // the order's price.
        assertEquals("" + id, wx.getStringExtra(WXPayEntryActivity.KEY_ORDERID));
        assertTrue(wx.getStringExtra(WXPayEntryActivity.KEY_PREPAY_ID).startsWith("wx"));
        assertEquals(os.realPrice, wx.getStringExtra(WXPayEntryActivity.KEY_ORDERPRICE));
        // With the flag off, the WeChat screen finishes at once. Its result code, passed back,
        // makes PayActivity show the failure toast and stay open for another try.
        WXPayEntryActivity refused = Robolectric.buildActivity(WXPayEntryActivity.class, wx).setup().get();
        assertTrue(refused.isFinishing());
        shadowOf(pay).receiveResult(wx, shadowOf(refused).getResultCode(), null);
        assertEquals(pay.getString(R.string.hint_pay_fail), toast());
        assertFalse(pay.isFinishing());

        // The second attempt pays. The server then lists IsPay 1, and the details screen finishes
        // on the OK result.
        payInWeChat(pay, askWeChat(pay), id);
        assertEquals(1, listed(me, id).IsPay);
        shadowOf(info).receiveResult(payIntent, Activity.RESULT_OK, null);
        assertTrue(info.isFinishing());

        // a paid order gets no pay info: the server's message, no WeChat
        PayActivity again = Robolectric.buildActivity(PayActivity.class, payIntent).setup().get();
        // A fresh pay screen for the now-paid order gets the server's refusal toast, and no WeChat
        // intent is started.
        again.findViewById(R.id.pay).performClick();
        TestSupport.waitUntil("refused", () -> "订单无需支付".equals(toast()));
        assertNull(next());
    }

    @Test
    public void addedCostIsCreatedThenPaid() throws Exception {
        long me = session("13900006102");
        int id = OrderJobsTest.addOrder();
        // The order is paid and has a car before the extra-price screen opens.
        OrderJobsTest.paid(id);
        OrderJobsTest.server.assignCar(id, 12);
        AddOrderExtraPriceActivity a = Robolectric.buildActivity(AddOrderExtraPriceActivity.class,
                with(AddOrderExtraPriceActivity.class, "order", listed(me, id))).setup().get();
        EditText amount = a.findViewById(R.id.extraprice);
        // An empty amount and a zero amount are both refused locally with the same hint, without
        // waiting on any reply.
        for (String s : new String[] {"", "0"}) {
            amount.setText(s);
            a.findViewById(R.id.submit).performClick();
            assertEquals(a.getString(R.string.hint_extraprice), toast());
        }

        // An amount of 5 creates the cost on the server, then starts PayActivity with the price
        // text "5.0". The order now lists extraPrice 5 and IsPay back at 0.
        amount.setText("5");
        a.findViewById(R.id.submit).performClick();
        Intent payIntent = started();
        assertEquals("" + id, payIntent.getStringExtra("KEY_ORDERNO"));
        assertEquals("5.0", payIntent.getStringExtra("KEY_PRICE"));
        OrderStatus due = listed(me, id);
        assertEquals(5f, due.extraPrice, 0);
        assertEquals(0, due.IsPay);

        PayActivity pay = Robolectric.buildActivity(PayActivity.class, payIntent).setup().get();
        payInWeChat(pay, askWeChat(pay), id);
        assertEquals(1, listed(me, id).IsPay);
        shadowOf(a).receiveResult(payIntent, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
    }
}
