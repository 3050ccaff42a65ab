// Stand-in for Baidu TTS's error factory: makes the error object for an error kind.
package com.baidu.tts.e.b;

import com.baidu.tts.c.o;
import com.baidu.tts.h.TtsError;

public class c {
    private static final c INSTANCE = new c();

    public static c a() {
        return INSTANCE;
    }

    public TtsError b(o kind) {
        return new TtsError(kind);
    }
}
