/* Stand-in for the RTC room SDK's audio frame: PCM bytes, or a direct buffer from external input. */
package com.baidu.rtc;

import java.nio.ByteBuffer;

public class RTCAudioSamples {
    private final int audioFormat;
    private final int channelCount;
    private final int sampleRate;
    private final byte[] data;
    private final ByteBuffer extBuffer;

    public RTCAudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data, ByteBuffer extBuffer) {
        this.audioFormat = audioFormat;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.data = data;
        this.extBuffer = extBuffer;
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public byte[] getData() {
        return data;
    }

    public ByteBuffer getExtBuffer() {
        return extBuffer;
    }
}
