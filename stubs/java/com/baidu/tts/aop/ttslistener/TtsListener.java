// Stand-in for Baidu TTS's listener type, which a task carries; no callback is called here.
package com.baidu.tts.aop.ttslistener;

public interface TtsListener {
}
