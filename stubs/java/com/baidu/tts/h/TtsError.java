// Stand-in for a Baidu TTS error object, made by com.baidu.tts.e.b.c.
package com.baidu.tts.h;

import com.baidu.tts.c.o;

public class TtsError {
    public final o kind;

    public TtsError(o kind) {
        this.kind = kind;
    }
}
