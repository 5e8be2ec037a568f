/*
 * The times from prepareAsync to each step of starting a stream, reported with info code 1008.
 */
package com.baidu.rtc.player;

public class PlayTimeStatistician {

    long prepareStartMs;
    long answerMs = -1;
    long iceConnectedMs = -1;
    long firstFrameMs = -1;

    @Override
    public String toString() {
        return "answer: " + answerMs + "ms, ice connected: " + iceConnectedMs + "ms, first frame: " + firstFrameMs + "ms";
    }
}
