// Stand-in for the Baidu TTS speech model a task carries: the synthesizer type and text.
package com.baidu.tts.j.b.c;

import com.baidu.tts.c.n;

public class g {
    public n type;
    public String text;

    public void a(n type) {
        this.type = type;
    }

    public void a(String text) {
        this.text = text;
    }
}
