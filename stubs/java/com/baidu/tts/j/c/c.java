// Stand-in for Baidu TTS's engine executor core: keeps what its states hand it.
package com.baidu.tts.j.c;

import com.baidu.tts.aop.ttslistener.TtsListener;
import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.c.n;
import com.baidu.tts.h.i;

public class c {
    private i params;
    private n type;
    TtsListener listener;
    private com.baidu.tts.a.b.c task;
    private a state;
    private final a started = new a(this);
    private int refused;

    i getParams() {
        return params;
    }

    public void a(i params) {
        this.params = params;
    }

    public n i() {
        return type;
    }

    public void a(n type) {
        this.type = type;
    }

    public void setTtsListener(TtsListener listener) {
        this.listener = listener;
    }

    public void a(com.baidu.tts.a.b.c task) {
        this.task = task;
    }

    public com.baidu.tts.a.b.c getTask() {
        return task;
    }

    /** The state to go to once a task has started. */
    public a h() {
        return started;
    }

    public void a(a state) {
        this.state = state;
    }

    public a getState() {
        return state;
    }

    /** A request this state does not take. */
    public void k() {
        refused++;
        LoggerProxy.d("EngineExecutor", "request refused in state " + state);
    }

    public int getRefused() {
        return refused;
    }
}
