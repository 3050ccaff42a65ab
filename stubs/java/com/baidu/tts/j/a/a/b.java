// Stand-in for Baidu TTS's mix (online and offline) engine.
package com.baidu.tts.j.a.a;

public class b extends com.baidu.tts.j.a.a_2 {

    /** The mix engine's part of the parameters. */
    public static class a extends com.baidu.tts.h.c<a> {
    }
}
