// Stand-in for a Baidu TTS engine request: wraps a speech request with what the engine marks on it.
package com.baidu.tts.h;

public class g {
    public h speech;
    public int priority;
    public com.baidu.tts.c.e status;
    public int engineCode = -1;
    public TtsError error;

    public static g b(h speech) {
        g model = new g();
        model.speech = speech;
        return model;
    }

    public void b(int priority) {
        this.priority = priority;
    }

    public void a(com.baidu.tts.c.e status) {
        this.status = status;
    }

    public void d(int engineCode) {
        this.engineCode = engineCode;
    }

    public void a(TtsError error) {
        this.error = error;
    }
}
