/* Stand-in for the RTC room SDK's model constants: login options and the audio frame observer. */
package com.baidu.rtc.model;

import com.baidu.rtc.RTCAudioSamples;

public class Constants {
    public static class LoginOptions {
        public String tokenStr;
    }

    public interface IAudioFrameObserve {
        void onRecordAudioFrame(RTCAudioSamples samples);

        void onPlaybackAudioFrame(RTCAudioSamples samples);

        void onMixedAudioFrame(RTCAudioSamples samples);

        void onRecordProcessedAudioFrame(RTCAudioSamples samples);
    }
}
