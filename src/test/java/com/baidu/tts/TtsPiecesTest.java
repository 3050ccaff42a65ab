/*
 * Runs the speech engine's pieces under Robolectric and pins down how they fit together. The first
 * two tests set up c, run a() on a new e and check the task it leaves behind: engine, model type,
 * text, params and listener. The other tests call e, the offline engine b and its params directly.
 * Engines are fetched through a static call chain, and the tests compare them by identity across
 * calls.
 */
package com.baidu.tts;

import android.app.Application;

import com.baidu.tts.aop.ttslistener.TtsListener;
import com.baidu.tts.c.n;
import com.baidu.tts.h.g;
import com.baidu.tts.h.h;
import com.baidu.tts.h.i;
import com.baidu.tts.j.a.a_2;
import com.baidu.tts.j.c.c;
import com.baidu.tts.j.c.e;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TtsPiecesTest {

    /**
     * Looks up the engine for kind through the static chain and casts it; the tests' assertSame
     * checks hold only if each kind yields one instance.
     */
    private static a_2 engine(com.baidu.tts.c.f kind) {
        return (a_2) com.baidu.tts.e.a.c.a().a(kind).a();
    }

    @Test
    public void unsetTypeStartsOnlineTaskWithNewParamsAndListener() {
        c core = new c();
        TtsListener listener = new TtsListener() { };
        core.setTtsListener(listener);
        e state = new e(core);
        state.a();

        // No type was set, yet the run chose ONLINE.
        assertEquals(n.ONLINE, core.i());
        i params = state.getTtsParams();
        assertNotNull(params);
        // The online engine receives the very object returned by params' c(), not a copy.
        assertSame(params.c(), engine(com.baidu.tts.c.f.ONLINE).getParams());
        com.baidu.tts.a.b.c task = core.getTask();
        assertTrue(task.started);
        assertSame(engine(com.baidu.tts.c.f.ONLINE), task.job.engine);
        assertEquals(n.ONLINE, task.job.model.type);
        assertSame(params, task.job.params);
        assertSame(listener, task.listener);
        // After the run, c's current state is the one h() returns.
        assertSame(core.h(), core.getState());
    }

    @Test
    public void offlineAndMixTypesFeedTheirEngineTheirPart() {
        c core = new c();
        i params = new i();
        params.setText("你好");
        core.a(params);
        // With OFFLINE the offline engine gets params' d() part; the later MIX run gives a() to
        // the mix engine.
        core.a(n.OFFLINE);
        new e(core).a();
        com.baidu.tts.j.a.b.b offline = (com.baidu.tts.j.a.b.b) engine(com.baidu.tts.c.f.OFFLINE);
        assertSame(params.d(), offline.p());
        com.baidu.tts.a.b.c task = core.getTask();
        assertSame(offline, task.job.engine);
        assertEquals(n.OFFLINE, task.job.model.type);
        assertEquals("你好", task.job.model.text);
        assertSame(params, task.job.params);
        // No listener was set on c, so the task carries none.
        assertNull(task.listener);

        // The same c and params are reused; only the type changes before a new e runs.
        core.a(n.MIX);
        new e(core).a();
        assertSame(params.a(), engine(com.baidu.tts.c.f.MIX).getParams());
        assertSame(engine(com.baidu.tts.c.f.MIX), core.getTask().job.engine);
    }

    @Test
    public void startStateRefusesRequests() {
        c core = new c();
        e state = new e(core);
        state.speak(new h("a"));
        state.synthesize(new h("a"));
        assertEquals(-1, state.loadCustomResource(new com.baidu.tts.h.e()));
        assertEquals(-1, state.freeCustomResource(new com.baidu.tts.h.e()));
        assertEquals(-1, state.loadModel(new com.baidu.tts.h.f()));
        // All five calls count as refused, the three that return a value give -1, and none leaves
        // a task.
        assertEquals(5, core.getRefused());
        assertNull(core.getTask());
    }

    @Test
    public void offlineEngineMarksSpeakAndSynthesizeAndCancels() {
        com.baidu.tts.j.a.b.b b = new com.baidu.tts.j.a.b.b();
        // The State is fetched once and read after each call, so it records calls as they happen.
        a_2.State state = b.s();
        h speech = new h("你好");
        b.a(speech, 3);
        assertEquals("speak", state.lastCall);
        assertSame(speech, state.lastModel.speech);
        assertEquals(3, state.lastModel.priority);
        assertEquals(com.baidu.tts.c.e.SYN_START, state.lastModel.status);

        b.b(speech, 2);
        assertEquals("synthesize", state.lastCall);
        assertEquals(2, state.lastModel.priority);
        assertEquals(com.baidu.tts.c.f.OFFLINE.a(), state.lastModel.engineCode);

        // a(true) records a cancel and clears the last model, while a(false) leaves a model whose
        // error is the cancel failure.
        b.a(true);
        assertEquals("cancel", state.lastCall);
        assertNull(state.lastModel);
        b.a(false);
        g cancel = state.lastModel;
        assertEquals(com.baidu.tts.c.o.OFFLINE_ENGINE_CANCEL_FAILURE, cancel.error.kind);
    }

    @Test
    public void offlineEngineIsPausedOrStoppedOnlyInThatState() {
        com.baidu.tts.j.a.b.b b = new com.baidu.tts.j.a.b.b();
        // A fresh b answers false to both o() and h(). Each of w() and t() turns on exactly one of
        // them, and d(b) turns o() off again.
        assertFalse(b.o() || b.h());
        b.setState(b.w());
        assertTrue(b.o());
        assertFalse(b.h());
        b.setState(b.t());
        assertTrue(b.h());
        assertFalse(b.o());
        b.setState(new com.baidu.tts.j.a.b.d(b));
        assertFalse(b.o());
    }

    @Test
    public void offlineParamsParseWholeNumbers() {
        com.baidu.tts.j.a.b.b.a params = new com.baidu.tts.j.a.b.b.a();
        assertEquals(0, params.l());
        // k() reads whole numbers only: "5" gives 5, while "5.0" throws NumberFormatException.
        params.e("5");
        assertEquals(5, params.k());
        params.e("5.0");
        try {
            params.k();
            fail("5.0 parsed");
        } catch (NumberFormatException expected) {
        }
    }
}
