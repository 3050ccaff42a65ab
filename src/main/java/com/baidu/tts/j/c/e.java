/*
 * Sets up one synthesis run. After super.a() and the call on com.baidu.tts.e.c.b.g(), it makes
 * sure a parameter object and a synthesizer type exist. It then takes the engine for that type
 * from the factory, gives it the matching slice of the parameters, and starts a task that runs the
 * engine on the text. The speak, synthesize and resource methods do no work of their own here:
 * each calls a.k(), and the three int ones return -1.
 */
package com.baidu.tts.j.c;

import com.baidu.tts.aop.ttslistener.TtsListener;
import com.baidu.tts.c.f;
import com.baidu.tts.c.n;
import com.baidu.tts.h.h;
import com.baidu.tts.h.i;
import com.baidu.tts.j.a.c_2;
import com.baidu.tts.j.b.c.g;

public class e extends a {

    public e(c core) {
        super(core);
    }

    @Override
    public void a() {
        super.a();
        com.baidu.tts.e.c.b.g().a();

        i ttsParams = getTtsParams();
        // Missing parameters are replaced by a fresh i, which is stored back through a.a before
        // use.
        if (ttsParams == null) {
            ttsParams = new i();
            a.a(ttsParams);
        }

        n synthesizerType = a.i();

        // A null type falls back to ONLINE and is stored too; for example, a null type leads to
        // the engine for f.ONLINE receiving ttsParams.c().
        if (synthesizerType == null) {
            synthesizerType = n.ONLINE;
            a.a(synthesizerType);
        }

        switch (synthesizerType) {
            case ONLINE:
                a(ttsParams, synthesizerType);
                break;
            case OFFLINE:
                b(ttsParams, synthesizerType);
                break;
            case MIX:
                c(ttsParams, synthesizerType);
                break;
            default:
                break;
        }

    }

    /**
     * The cast assumes the factory returns this engine class for f.ONLINE, and any other class
     * throws ClassCastException; the offline and mix branches follow the same pattern with
     * ttsParams.d() and ttsParams.a().
     */
    private void a(i ttsParams, n mode) {
        com.baidu.tts.j.a.c.b onlineEngine = (com.baidu.tts.j.a.c.b) com.baidu.tts.e.a.c.a().a(f.ONLINE)
                .a();

        onlineEngine.a(ttsParams.c());

        a(onlineEngine, ttsParams, mode);

    }

    private void b(i ttsParams, n mode) {
        com.baidu.tts.j.a.b.b offlineEngine = (com.baidu.tts.j.a.b.b) com.baidu.tts.e.a.c.a().a(f.OFFLINE)
                .a();

        offlineEngine.a(ttsParams.d());

        a(offlineEngine, ttsParams, mode);
    }

    private void c(i ttsParams, n mode) {
        com.baidu.tts.j.a.a.b mixEngine = (com.baidu.tts.j.a.a.b) com.baidu.tts.e.a.c.a().a(f.MIX)
                .a();

        mixEngine.a(ttsParams.a());

        a(mixEngine, ttsParams, mode);
    }

    private void a(c_2 engine, i ttsParams, n mode) {
        g speechModeler = new g();
        // 设置合成器类型
        speechModeler.a(mode);
        String text = ttsParams.b();

        speechModeler.a(text);

        a(engine, speechModeler, ttsParams);
    }

    /**
     * Registers the task through a.a before starting it; the listener is attached only when one
     * exists, and after task.a() the value from a.h() is passed to a(...).
     */
    private void a(c_2 engine, g speechModeler, i ttsParams) {
        com.baidu.tts.a.b.c task = new com.baidu.tts.a.b.c();

        a.a(task);

        com.baidu.tts.a.b.b callable = new com.baidu.tts.a.b.b(engine, speechModeler, ttsParams);
        task.a(callable);
        TtsListener ttsListener = getTtsListener();
        if (ttsListener != null) {
            task.setTtsListener(ttsListener);
        }
        task.a();
        a(a.h());
    }

    @Override
    public void speak(h speechParam) {
        a.k();
    }

    @Override
    public void synthesize(h speechParam) {
        a.k();
    }

    @Override
    public int loadCustomResource(com.baidu.tts.h.e simpleEngineResource) {
        a.k();
        return -1;
    }

    @Override
    public int freeCustomResource(com.baidu.tts.h.e simpleEngineResource) {
        a.k();
        return -1;
    }

    @Override
    public int loadModel(com.baidu.tts.h.f morSpeechModel) {
        a.k();
        return -1;
    }

}
