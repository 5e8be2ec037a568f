/* Stand-in for the native WebRTC layer (outside SDK, not served by any registry): no real media. */
package com.webrtc.audio;

import android.content.Context;

/**
 * Builds an audio device module that keeps only the callback given to setAudioTrackStateCallback;
 * the error callback, sample rate, stereo and stream type settings are dropped, and release does
 * nothing.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    /** Audio track start error codes. */
    public enum AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    public interface AudioTrackStatesCallback {
        void onFirstAudioPlayout();
    }

    final AudioTrackStatesCallback statesCallback;

    JavaAudioDeviceModule(AudioTrackStatesCallback statesCallback) {
        this.statesCallback = statesCallback;
    }

    /** Starts a builder. */
    public static Builder builder(Context context) {
        return new Builder();
    }

    @Override
    public void release() {
    }

    public static class Builder {
        private AudioTrackStatesCallback statesCallback;

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) {
            return this;
        }

        public Builder setAudioTrackStateCallback(AudioTrackStatesCallback callback) {
            statesCallback = callback;
            return this;
        }

        /** Output sample rate. */
        public Builder setOutputSampleRate(int sampleRate) {
            return this;
        }

        /** Stereo output. */
        public Builder setUseStereoOutput(boolean stereo) {
            return this;
        }

        /** Audio stream type. */
        public Builder setStreamType(int type) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(statesCallback);
        }
    }
}
