// Stand-in for the Baidu TTS base of an engine's parameter holder.
package com.baidu.tts.h;

public class c<T extends c<T>> {
}
