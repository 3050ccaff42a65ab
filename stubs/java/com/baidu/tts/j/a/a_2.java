// Stand-in for the Baidu TTS engine base: hands parameters and requests to its current state d
// (an engine without states keeps the parameters itself).
package com.baidu.tts.j.a;

import com.baidu.tts.h.g;

public abstract class a_2 implements c_2 {

    protected State d;

    private com.baidu.tts.h.c<?> params;

    @Override
    public void a(com.baidu.tts.h.c<?> params) {
        if (d != null) {
            d.a(params);
        } else {
            this.params = params;
        }
    }

    public com.baidu.tts.h.c<?> getParams() {
        return params;
    }

    public State getState() {
        return d;
    }

    /** Moves the engine to the given state. */
    public void setState(State state) {
        d = state;
    }

    public boolean o() {
        return false;
    }

    public void a(g model) {
        d.take("speak", model);
    }

    public void c(g model) {
        d.take("synthesize", model);
    }

    public void d(g model) {
        d.take("cancel", model);
    }

    public void e(g model) {
        d.take("e", model);
    }

    public void f(g model) {
        d.take("f", model);
    }

    /** A state of the engine: records the last request handed to it. */
    public abstract static class State {
        public String lastCall;
        public g lastModel;

        /** Takes the engine's parameters. */
        public abstract void a(com.baidu.tts.h.c<?> params);

        public void take(String call, g model) {
            lastCall = call;
            lastModel = model;
        }
    }
}
