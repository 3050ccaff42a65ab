// Stand-in for the Baidu TTS synthesis job: the engine, speech model and parameters it runs with.
package com.baidu.tts.a.b;

import com.baidu.tts.h.i;
import com.baidu.tts.j.a.c_2;
import com.baidu.tts.j.b.c.g;

public class b {
    public final c_2 engine;
    public final g model;
    public final i params;

    public b(c_2 engine, g model, i params) {
        this.engine = engine;
        this.model = model;
        this.params = params;
    }
}
