// Stand-in for the Baidu TTS engine kind enum; a() gives the code a model is marked with.
package com.baidu.tts.c;

public enum f {
    ONLINE(0), OFFLINE(1), MIX(2);

    private final int code;

    f(int code) {
        this.code = code;
    }

    public int a() {
        return code;
    }
}
