// Stand-in for the Baidu TTS engine type: takes its part of the parameters.
package com.baidu.tts.j.a;

public interface c_2 {
    void a(com.baidu.tts.h.c<?> params);
}
