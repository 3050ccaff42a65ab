// Stand-in for a Baidu TTS singleton that the executor's start step calls; it counts the calls.
package com.baidu.tts.e.c;

public class b {
    private static final b INSTANCE = new b();

    private int calls;

    public static b g() {
        return INSTANCE;
    }

    public synchronized void a() {
        calls++;
    }

    public synchronized int getCalls() {
        return calls;
    }
}
