// Stand-in for the Baidu TTS synthesizer type enum.
package com.baidu.tts.c;

public enum n {
    ONLINE, OFFLINE, MIX
}
