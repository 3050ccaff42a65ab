// Stand-in for Baidu TTS's logger proxy: writes to the Android log.
package com.baidu.tts.chainofresponsibility.logger;

import android.util.Log;

public class LoggerProxy {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
