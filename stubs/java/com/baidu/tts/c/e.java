// Stand-in for the Baidu TTS enum a speech model's status is marked with.
package com.baidu.tts.c;

public enum e {
    SYN_START
}
