// Stand-in for the Baidu TTS task: carries its job and listener; starting only marks it started.
package com.baidu.tts.a.b;

import com.baidu.tts.aop.ttslistener.TtsListener;

public class c {
    public b job;
    public TtsListener listener;
    public boolean started;

    public void a(b job) {
        this.job = job;
    }

    public void setTtsListener(TtsListener listener) {
        this.listener = listener;
    }

    public void a() {
        started = true;
    }
}
