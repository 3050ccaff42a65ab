// Stand-in for the Baidu TTS error kind enum.
package com.baidu.tts.c;

public enum o {
    OFFLINE_ENGINE_CANCEL_FAILURE
}
