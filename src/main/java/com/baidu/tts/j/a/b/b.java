/*
 * Drives an offline synthesis engine through five helper objects, each built with a back-reference
 * to this engine. The inherited field d holds the current one, and the log output labels it as the
 * state. o() and h() report paused or stopped by comparing d by identity with the objects in l and
 * i. The request methods wrap a speech model in a com.baidu.tts.h.g, set its priority or tags, and
 * hand it to inherited methods, while nested class a holds string parameters.
 */
package com.baidu.tts.j.a.b;

import com.baidu.tts.c.o;
import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.h.h;

import java.util.concurrent.ExecutorService;

public class b extends com.baidu.tts.j.a.a_2 {

    private a f_3;

    /**
     * A one-element array rather than a plain long, so r() hands out this very array and any
     * holder can read or write slot 0 of the value shared with the engine.
     */
    private long[] g_2 = new long[1];

    private ExecutorService e_3;

    private g h;

    private c i;

    private e j;

    private f k;

    private d l;

    /**
     * Every helper receives this engine; d starts at h, so until d changes both o() and h() return
     * false.
     */
    public b() {
        h = new g(this);
        i = new c(this);
        j = new e(this);
        k = new f(this);
        l = new d(this);
        d = h;
    }

    @Override
    public boolean o() {
        LoggerProxy.d("OfflineEngine", "isPaused state=" + d);
        if (d == l) {
            return true;
        }
        return false;
    }

    public boolean h() {
        LoggerProxy.d("OfflineEngine", "isStopped state=" + d);
        if (d == i) {
            return true;
        }
        return false;
    }

    public void a(h speechModel, int priority) {
        com.baidu.tts.h.g speechModeler = com.baidu.tts.h.g.b(speechModel);
        speechModeler.b(priority);
        speechModeler.a(com.baidu.tts.c.e.SYN_START);
        a(speechModeler);
    }

    public void b(h speechModel, int priority) {
        com.baidu.tts.h.g speechModeler = com.baidu.tts.h.g.b(speechModel);
        speechModeler.b(priority);
        // 标志离线引擎任务
        speechModeler.d(com.baidu.tts.c.f.OFFLINE.a());
        c(speechModeler);
    }

    /**
     * A null model is replaced by an empty one so the offline tag can always be set before e(...)
     * is called.
     */
    public void g(com.baidu.tts.h.g speechModel) {
        if (speechModel == null) {
            speechModel = new com.baidu.tts.h.g();
        }
        // 标志离线引擎任务
        speechModel.d(com.baidu.tts.c.f.OFFLINE.a());
        e(speechModel);
    }

    /**
     * With true, d(...) receives null; with false it receives a model carrying the error looked up
     * for OFFLINE_ENGINE_CANCEL_FAILURE.
     */
    public void a(boolean bCleanSpeakAndSynthQueue) {
        if (bCleanSpeakAndSynthQueue) {
            d(null);
        } else {
            com.baidu.tts.h.g speechModeler = new com.baidu.tts.h.g();
            speechModeler.a(com.baidu.tts.e.b.c.a().b(o.OFFLINE_ENGINE_CANCEL_FAILURE));
            d(speechModeler);
        }
    }

    public void h(com.baidu.tts.h.g speechModel) {
        f(speechModel);
    }

    public void a(a params) {
        this.f_3 = params;
    }

    public a p() {
        return f_3;
    }

    public void a(ExecutorService executor) {
        this.e_3 = executor;
    }

    public ExecutorService q() {
        return e_3;
    }

    public long[] r() {
        return g_2;
    }

    public g s() {
        return h;
    }

    public c t() {
        return i;
    }

    public e u() {
        return j;
    }

    public f v() {
        return k;
    }

    public d w() {
        return l;
    }

    public static class a extends com.baidu.tts.h.c<a> {

        private String e;
        private String f;
        private String g;
        private String h;
        private String a = "0";
        private String b = "0";
        private String c = "0";
        private String d = "0";

        public void e(String speed) {
            this.a = speed;
        }

        public void f(String volume) {
            this.c = volume;
        }

        public void g(String tone) {
            this.d = tone;
        }

        /**
         * Parses the speed string as a decimal long, so e("5") gives 5, while e("5.5") or e(null)
         * makes this throw NumberFormatException; l() parses b the same way.
         */
        public long k() {
            long res = Long.parseLong(a);
            return res;
        }

        public long l() {
            long res = Long.parseLong(b);
            return res;
        }

        public String m() {
            return e;
        }

        public void h(String text) {
            this.e = text;
        }

        public String n() {
            return f;
        }

        public void i(String utteranceId) {
            this.f = utteranceId;
        }

        public String o() {
            return g;
        }

        public void j(String appId) {
            this.g = appId;
        }

        public String p() {
            return h;
        }

        public void k(String token) {
            this.h = token;
        }

    }
}
