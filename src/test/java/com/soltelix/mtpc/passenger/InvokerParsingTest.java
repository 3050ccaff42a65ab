/*
 * Checks how raw HTTP replies map to InvokeHelper statuses and how Invoker's parsers turn them
 * into results. A local HttpServer answers every request under /api with the code, body and
 * framing that the last reply call set, so each step sets the reply first and then makes one call.
 * invoke turns Invoker's callback into a blocking wait. The tests then compare status, data,
 * message and exception.
 */
package com.soltelix.mtpc.passenger;

import static com.soltelix.mtpc.passenger.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonElement;
import com.soltelix.mtpc.app.InvokeHelper;
import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.Coupon;
import com.soltelix.mtpc.passenger.model.CouponList;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Invoker's parsers and InvokeHelper2's status handling, against a server that replies as told. */
@RunWith(RobolectricTestRunner.class)
public class InvokerParsingTest {
    private static HttpServer http;
    /**
     * These are written by the test thread and read by the server's handler thread, hence
     * volatile.
     */
    private static volatile int sCode;
    private static volatile String sBody;
    private static volatile boolean sChunked;

    @BeforeClass
    public static void startServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", TestSupport.PORT), 0);
        // Contexts match by path prefix, so any request under /api gets the reply.
        http.createContext("/api", ex -> {
            byte[] b = sBody.getBytes(StandardCharsets.UTF_8);
            // Zero asks for chunked framing, -1 for no body, and anything else is a fixed length:
            // an empty unchunked body gives -1, and {"a":1} gives 7.
            ex.sendResponseHeaders(sCode, sChunked ? 0 : b.length == 0 ? -1 : b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        });
        http.start();
    }

    @AfterClass
    public static void stopServer() {
        http.stop(0);
    }

    /**
     * The reply stays in force for every request until it is changed.
     */
    private static void reply(int code, String body, boolean chunked) {
        sCode = code;
        sBody = body;
        sChunked = chunked;
    }

    /**
     * The callback stores the result from whatever thread delivers it, and waitUntil polls until
     * it is set.
     */
    private static <T> Invoker.Result<T> invoke(Consumer<Invoker.ResultCallback<T>> call) throws Exception {
        AtomicReference<Invoker.Result<T>> got = new AtomicReference<>();
        call.accept(got::set);
        waitUntil("reply", () -> got.get() != null);
        return got.get();
    }

    private static Invoker.Result<Long> login(int code, String body, boolean chunked) throws Exception {
        reply(code, body, chunked);
        return invoke(cb -> Invoker.login("13700000001", "123456", cb));
    }

    @Test
    public void statusOfEachKindOfReply() throws Exception {
        // Each row holds the code, body, chunked flag, expected status and expected result JSON. A
        // body that parses is passed on as Ok even with a 500, while a 500 with no body is
        // ServerError. A 404 with a body and a chunked 200 are TransportError, and a body cut
        // short is JsonError.
        Object[][] cases = {
                {200, "{\"a\":1}", false, InvokeHelper.Status.Ok, "{\"a\":1}"},
                {200, "", false, InvokeHelper.Status.Ok, null},
                {200, "{\"a\":1}", true, InvokeHelper.Status.TransportError, null},
                {200, "{\"a\":", false, InvokeHelper.Status.JsonError, null},
                {401, "", false, InvokeHelper.Status.AuthFailed, null},
                {500, "{\"Success\":false}", false, InvokeHelper.Status.Ok, "{\"Success\":false}"},
                {500, "", false, InvokeHelper.Status.ServerError, null},
                {404, "{\"a\":1}", false, InvokeHelper.Status.TransportError, null},
        };
        for (Object[] c : cases) {
            reply((Integer) c[0], (String) c[1], (Boolean) c[2]);
            AtomicReference<Object[]> got = new AtomicReference<>();
            // Called straight on InvokeHelper, so no Invoker parser runs and the raw status and
            // JSON come back.
            InvokeHelper.getInstance().invokeUrl(true, null, false, AppConfig.getApiBaseUrl() + "/x", null,
                    (status, result) -> got.set(new Object[] {status, result}), null, "commandKey");
            waitUntil("reply " + c[0], () -> got.get() != null);
            String what = c[0] + " " + c[1] + " chunked=" + c[2];
            assertEquals(what, c[3], got.get()[0]);
            JsonElement result = (JsonElement) got.get()[1];
            assertEquals(what, c[4], result == null ? null : result.toString());
        }
    }

    @Test
    public void loginParsesGoodFailedAndMalformedReplies() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Invoker.Result<Long> r = login(200, "{\"Success\":true,\"Data\":42,\"Message\":\"\"}", false);
        assertTrue(r.isSucceeded());
        // Data is read as a long.
        assertEquals(42L, (long) r.getData());

        r = login(200, "{\"Success\":false,\"Data\":null,\"Message\":\"验证码错误\"}", false);
        assertFalse(r.isSucceeded());
        assertEquals("验证码错误", r.getMessage());
        r = login(200, "{\"Success\":false,\"Data\":null,\"Message\":null}", false);
        // A null Message falls back to the unknown-error text.
        assertEquals(app.getString(R.string.invoker_error_unknown), r.getMessage());

        // A parser that throws fails the call, whatever Success it read, and never yields data.
        for (String bad : new String[] {"{\"Success\":true}", "[1]", ""}) {
            // Each of these bodies makes the parser throw, so the result fails with the
            // unknown-error text.
            r = login(200, bad, false);
            assertFalse(bad, r.isSucceeded());
            assertNull(bad, r.getData());
            assertNotNull(bad, r.getException());
            assertEquals(app.getString(R.string.invoker_error_unknown), r.getMessage());
        }
        // A chunked reply gives the transport text, while a JSON error and an empty 500 both give
        // the server text; a plain server error carries no exception.
        assertEquals(app.getString(R.string.invoker_error_transport), login(200, "{}", true).getMessage());
        assertEquals(app.getString(R.string.invoker_error_server), login(200, "{\"a\":", false).getMessage());
        assertEquals(app.getString(R.string.invoker_error_server), login(500, "", false).getMessage());
        assertNull(login(500, "", false).getException());
    }

    private static String couponPage(String endDate) {
        String rows = "{\"total\":7,\"rows\":[{\"ID\":5,\"COUPONVALUE\":7.5,\"ENDDATE\":\"" + endDate
                + "\",\"RULENAME\":\"券\",\"ISACTIVE\":\"1\",\"STATUS\":2,\"STATUSTEXT\":3}]}";
        // Data holds the page as an escaped JSON string, so it is parsed once as the envelope and
        // again as the page; STATUSTEXT is a number here and comes out null.
        return "{\"Success\":true,\"Data\":\"" + rows.replace("\"", "\\\"") + "\",\"Message\":\"\"}";
    }

    @Test
    public void couponPageIsParsedTwiceAndFailsWhole() throws Exception {
        reply(200, couponPage("2024/3/5 06:07:08"), false);
        Invoker.Result<CouponList> r = invoke(cb -> Invoker.getCouponList(null, 1, 1, 15, cb));
        assertTrue(r.isSucceeded());
        assertEquals(7, r.getData().totalCount);
        Coupon c = r.getData().items.get(0);
        assertEquals(5, c.couponId);
        assertEquals(7.5, c.value, 0);
        assertEquals(1709618828000L, c.endTime);
        // ISACTIVE arrives as the string "1" and becomes the int 1.
        assertEquals(1, c.isActive);
        assertEquals(2, c.status);
        assertNull(c.statusText);

        // A dashed date fails the whole page: there is no data at all, only an exception.
        reply(200, couponPage("2024-03-05"), false);
        r = invoke(cb -> Invoker.getCouponList(null, 1, 1, 15, cb));
        assertNull(r.getData());
        assertNotNull(r.getException());
    }
}
