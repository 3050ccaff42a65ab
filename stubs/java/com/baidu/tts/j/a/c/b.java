// Stand-in for Baidu TTS's online engine.
package com.baidu.tts.j.a.c;

public class b extends com.baidu.tts.j.a.a_2 {

    /** The online engine's part of the parameters. */
    public static class a extends com.baidu.tts.h.c<a> {
    }
}
