// Stand-in for a state of Baidu TTS's offline engine b; records what it is handed.
package com.baidu.tts.j.a.b;

public class g extends State {

    public g(b engine) {
        super(engine);
    }
}
