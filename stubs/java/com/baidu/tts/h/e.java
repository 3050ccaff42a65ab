// Stand-in for the Baidu TTS custom engine resource type.
package com.baidu.tts.h;

public class e {
}
