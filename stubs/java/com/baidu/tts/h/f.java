// Stand-in for the Baidu TTS speech model resource type.
package com.baidu.tts.h;

public class f {
}
