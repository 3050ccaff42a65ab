// Stand-in for a state of Baidu TTS's offline engine b; records what it is handed.
package com.baidu.tts.j.a.b;

public class g extends com.baidu.tts.j.a.a_2.State {
    final b engine;

    public g(b engine) {
        this.engine = engine;
    }
}
