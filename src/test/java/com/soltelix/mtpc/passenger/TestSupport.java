package com.soltelix.mtpc.passenger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.server.ApiServer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared by the tests: the API server stand-in on the app's port, waiting, and a quick login. */
public final class TestSupport {
    public static final int PORT = 18080;

    private TestSupport() {
    }

    /** Start in @BeforeClass, stop in @AfterClass: one fresh server per test class. */
    public static ApiServer startServer() throws Exception {
        return ApiServer.start(PORT);
    }

    /** Idles the main looper in short steps until the condition holds, for at most 10 s. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Logs the phone in through Invoker as LoginActivity does, and stores the login. */
    public static long login(ApiServer server, String phone) throws Exception {
        AtomicReference<Invoker.Result<?>> got = new AtomicReference<>();
        Invoker.getICode(phone, got::set);
        waitUntil("code", () -> got.get() != null);
        String code = server.lastCode(phone);
        AtomicReference<Invoker.Result<Long>> login = new AtomicReference<>();
        Invoker.login(phone, code, login::set);
        waitUntil("login", () -> login.get() != null);
        assertTrue(login.get().isSucceeded());
        PerfUtils.saveLogin(RuntimeEnvironment.getApplication(), phone, code, login.get().getData());
        return login.get().getData();
    }
}
