// Stand-in for Baidu TTS's engine registry: one engine of each kind, made on first request.
package com.baidu.tts.e.a;

import com.baidu.tts.c.f;
import com.baidu.tts.j.a.c_2;

import java.util.EnumMap;
import java.util.Map;

public class c {
    private static final c INSTANCE = new c();

    private final Map<f, c_2> engines = new EnumMap<f, c_2>(f.class);

    public static c a() {
        return INSTANCE;
    }

    public synchronized Holder a(f kind) {
        c_2 engine = engines.get(kind);
        if (engine == null) {
            switch (kind) {
                case ONLINE:
                    engine = new com.baidu.tts.j.a.c.b();
                    break;
                case OFFLINE:
                    engine = new com.baidu.tts.j.a.b.b();
                    break;
                default:
                    engine = new com.baidu.tts.j.a.a.b();
                    break;
            }
            engines.put(kind, engine);
        }
        return new Holder(engine);
    }

    /** Gives the engine of the kind asked for. */
    public static class Holder {
        private final c_2 engine;

        Holder(c_2 engine) {
            this.engine = engine;
        }

        public c_2 a() {
            return engine;
        }
    }
}
