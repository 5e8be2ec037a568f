/* Stand-in for the native WebRTC layer (outside SDK, not served by any registry): no real media. */
package com.webrtc;

import android.content.Context;

import com.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    private static InitializationOptions initialization;

    /** Initialization options. */
    public static class InitializationOptions {
        public final String fieldTrials;
        public final String externalLibPath;

        InitializationOptions(String fieldTrials, String externalLibPath) {
            this.fieldTrials = fieldTrials;
            this.externalLibPath = externalLibPath;
        }

        /** Starts a builder. */
        public static Builder builder(Context context) {
            return new Builder();
        }

        /** Builder of the initialization options. */
        public static class Builder {
            private String fieldTrials = "";
            private String externalLibPath;

            /** Field trials. */
            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            /** Native library loader. */
            public Builder setNativeLibraryLoader(NativeLibrary.DefaultLoader loader) {
                return this;
            }

            /** External library path. */
            public Builder setExternalLibPath(String path) {
                externalLibPath = path;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(fieldTrials, externalLibPath);
            }
        }
    }

    public static class Options {
        /** Disable encryption. */
        public boolean disableEncryption;
        /** Network type check. */
        public boolean checkNetworkType;
    }

    public static class Builder {
        private Options options;

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule adm) {
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory decoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (initialization == null) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            return new PeerConnectionFactory();
        }
    }

    /** Initializes the library. */
    public static void initialize(InitializationOptions options) {
        initialization = options;
    }

    /** Starts a factory builder. */
    public static Builder builder() {
        return new Builder();
    }

    /** Creates a connection. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(config, observer);
    }

    /** Disposes the factory. */
    public void dispose() {
    }

    /** Stops internal tracing capture. */
    public static void stopInternalTracingCapture() {
    }

    /** Shuts the internal tracer down. */
    public static void shutdownInternalTracer() {
    }
}
