// Stand-in for the base of Baidu TTS's offline engine states: parameters go to the engine b.
package com.baidu.tts.j.a.b;

public abstract class State extends com.baidu.tts.j.a.a_2.State {
    final b engine;

    State(b engine) {
        this.engine = engine;
    }

    @Override
    public void a(com.baidu.tts.h.c<?> params) {
        engine.a((b.a) params);
    }
}
