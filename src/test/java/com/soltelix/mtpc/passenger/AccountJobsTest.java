/*
 * Drives the account screens end to end, LoginActivity, ProfileActivity and the stored login,
 * against one ApiServer shared by the class. Activities are built with Robolectric and clicked as
 * a user would click them. Replies arrive asynchronously, so each step polls with waitUntil until
 * the server, the toast log or the started-activity queue shows the effect. The server records
 * every code it sends, so tests can log in with the real code. The AppSession and InvokeHelper
 * singletons are shared, and each test uses its own phone number.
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
import android.widget.EditText;
import android.widget.RadioGroup;

import com.soltelix.mtpc.app.InvokeHelper;
import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.SessionInfo;
import com.soltelix.mtpc.passenger.ui.LoginActivity;
import com.soltelix.mtpc.passenger.ui.MainActivity;
import com.soltelix.mtpc.passenger.ui.ProfileActivity;
import com.soltelix.mtpc.server.ApiServer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Codes, login, auto-login, re-login on 401, the profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The server is started once before the first test and stopped after the last.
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

    /**
     * This is package-visible so SessionJobsTest can reuse it; loading is asynchronous, so it
     * polls until AppSession holds the info.
     */
    static SessionInfo loadSession() throws Exception {
        AppSession.getInstance().loadSessionInfo(null);
        waitUntil("session info", () -> AppSession.getInstance().getSessionInfo() != null);
        return AppSession.getInstance().getSessionInfo();
    }

    /** Types the phone, asks for a code and returns the code the server sent. */
    private static String requestCode(Activity a, String phone) throws Exception {
        ((EditText) a.findViewById(R.id.phone_edit)).setText(phone);
        a.findViewById(R.id.get_icode_button).performClick();
        // A code exists only once the server has handled the request that the click sends.
        waitUntil("code for " + phone, () -> server.lastCode(phone) != null);
        return server.lastCode(phone);
    }

    private static Intent waitStarted(Activity a) throws Exception {
        // peek leaves the intent queued and get then removes it, so the next call sees the next
        // started screen.
        waitUntil("a started screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void getCodeNeedsElevenDigits() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.phone_edit)).setText("1380000000");
        a.findViewById(R.id.get_icode_button).performClick();
        // Ten digits fail locally: the hint toast appears and the button stays clickable.
        assertEquals(a.getString(R.string.hint_phone), ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.get_icode_button).isClickable());

        requestCode(a, "13800000002");
        // An accepted request leaves the button unclickable.
        assertFalse(a.findViewById(R.id.get_icode_button).isClickable());
        // One more round trip, so any reply to a request for the short number would be in by now.
        AtomicBoolean done = new AtomicBoolean();
        // The request goes directly through Invoker, and the callback only marks that a reply came
        // back.
        Invoker.getICode("13800000009", r -> done.set(true));
        waitUntil("round trip", done::get);
        // The hint is still the only toast shown.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void loginWrongCodeThenRight() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String code = requestCode(a, "13800000003");
        EditText codeEdit = a.findViewById(R.id.icode_edit);
        // Picks a code that cannot match: 222222 if the server sent 111111, otherwise 111111.
        codeEdit.setText(code.equals("111111") ? "222222" : "111111");
        a.findViewById(R.id.login_button).performClick();
        // The server's error text shows as a toast and no screen is started.
        waitUntil("server message", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(a).getNextStartedActivity());

        codeEdit.setText(code);
        a.findViewById(R.id.login_button).performClick();
        assertEquals(MainActivity.class.getName(), waitStarted(a).getComponent().getClassName());
        // Re-reading the stored login shows that it was saved, with the code kept as the password.
        InvokeHelper.init();
        assertTrue(PerfUtils.loadLogin(RuntimeEnvironment.getApplication()));
        assertEquals(code, InvokeHelper.getInstance().getPassword());
    }

    @Test
    public void newLaunchLogsInFromStoredLogin() throws Exception {
        // login stores a session for the number; running both init calls again then reads it as a
        // fresh launch would.
        long id = TestSupport.login(server, "13800000004");
        InvokeHelper.init();
        AppSession.init();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // This is read without waiting, so MainActivity was started during setup.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        SessionInfo si = loadSession();
        assertEquals(id, si.userId);
        assertEquals("13800000004", si.phoneNumber);
    }

    @Test
    public void unauthorizedCallReloginsAndRetries() throws Exception {
        TestSupport.login(server, "13800000005");
        loadSession();
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The saved password no longer matches, so the save call gets a 401.
        InvokeHelper.getInstance().setPassword("stale");
        ((EditText) p.findViewById(R.id.nicknameEdit)).setText("阿明");
        p.findViewById(R.id.saveButton).performClick();

        Intent relogin = waitStarted(p);
        assertEquals(LoginActivity.class.getName(), relogin.getComponent().getClassName());
        assertTrue(relogin.hasExtra(LoginActivity.ARG_COMMAND_KEY));
        // Built from the started intent, so it keeps ARG_COMMAND_KEY. After login, both it and the
        // profile screen finish and the save has gone through.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, relogin).setup().get();
        ((EditText) a.findViewById(R.id.icode_edit)).setText(requestCode(a, "13800000005"));
        a.findViewById(R.id.login_button).performClick();

        waitUntil("retried save", p::isFinishing);
        assertTrue(a.isFinishing());
        assertEquals("阿明", AppSession.getInstance().getSessionInfo().nickname);
    }

    @Test
    public void profileShowsAndSaves() throws Exception {
        TestSupport.login(server, "13800000030");
        loadSession();
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        EditText nick = p.findViewById(R.id.nicknameEdit);
        // A new account has an empty nickname and no sex checked.
        assertEquals("", nick.getText().toString());
        assertEquals(-1, ((RadioGroup) p.findViewById(R.id.sexGroup)).getCheckedRadioButtonId());
        nick.setText("小李");
        p.findViewById(R.id.sexFemale).performClick();
        p.findViewById(R.id.saveButton).performClick();
        waitUntil("saved", p::isFinishing);
        // Choosing female stores sex 2.
        assertEquals(2, AppSession.getInstance().getSessionInfo().sex);

        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("小李", ((EditText) again.findViewById(R.id.nicknameEdit)).getText().toString());
        assertEquals(R.id.sexFemale, ((RadioGroup) again.findViewById(R.id.sexGroup)).getCheckedRadioButtonId());

        // reset drops the cached info, so the reload shows what the server kept.
        AppSession.getInstance().reset();
        SessionInfo fromServer = loadSession();
        assertEquals("小李", fromServer.nickname);
        assertEquals(2, fromServer.sex);
        // Only the first profile screen, the one that saved, finishes.
        assertFalse(again.isFinishing());
    }
}
