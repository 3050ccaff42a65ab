// Stand-in for the Baidu TTS parameters: the text and each engine's part of the parameters.
package com.baidu.tts.h;

public class i {
    private String text;
    private final com.baidu.tts.j.a.c.b.a online = new com.baidu.tts.j.a.c.b.a();
    private final com.baidu.tts.j.a.b.b.a offline = new com.baidu.tts.j.a.b.b.a();
    private final com.baidu.tts.j.a.a.b.a mix = new com.baidu.tts.j.a.a.b.a();

    public void setText(String text) {
        this.text = text;
    }

    public String b() {
        return text;
    }

    public com.baidu.tts.j.a.c.b.a c() {
        return online;
    }

    public com.baidu.tts.j.a.b.b.a d() {
        return offline;
    }

    public com.baidu.tts.j.a.a.b.a a() {
        return mix;
    }
}
