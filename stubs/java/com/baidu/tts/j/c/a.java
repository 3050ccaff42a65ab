// Stand-in for the base of Baidu TTS's engine executor states: a holds the executor core.
package com.baidu.tts.j.c;

import com.baidu.tts.aop.ttslistener.TtsListener;
import com.baidu.tts.h.e;
import com.baidu.tts.h.f;
import com.baidu.tts.h.h;
import com.baidu.tts.h.i;

public class a {
    protected c a;

    public a(c core) {
        this.a = core;
    }

    public void a() {
    }

    /** Makes the given state the core's current one. */
    public void a(a state) {
        a.a(state);
    }

    public i getTtsParams() {
        return a.getParams();
    }

    public TtsListener getTtsListener() {
        return a.listener;
    }

    public void speak(h speechParam) {
    }

    public void synthesize(h speechParam) {
    }

    public int loadCustomResource(e simpleEngineResource) {
        return -1;
    }

    public int freeCustomResource(e simpleEngineResource) {
        return -1;
    }

    public int loadModel(f morSpeechModel) {
        return -1;
    }
}
