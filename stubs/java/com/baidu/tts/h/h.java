// Stand-in for the Baidu TTS speech request: the text to speak.
package com.baidu.tts.h;

public class h {
    public String text;

    public h(String text) {
        this.text = text;
    }
}
