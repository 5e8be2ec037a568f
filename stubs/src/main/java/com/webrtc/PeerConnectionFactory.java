/* Stand-in for the native WebRTC layer (outside SDK, not served by any registry): no real media. */
package com.webrtc;

import android.content.Context;

import com.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    private static me initialization;

    /** Initialization options. */
    public static class me {
        public final String fieldTrials;
        public final String externalLibPath;

        me(String fieldTrials, String externalLibPath) {
            this.fieldTrials = fieldTrials;
            this.externalLibPath = externalLibPath;
        }

        /** Starts a builder. */
        public static wa_2 wa(Context context) {
            return new wa_2();
        }

        /** Builder of the initialization options. */
        public static class wa_2 {
            private String fieldTrials = "";
            private String externalLibPath;

            /** Field trials. */
            public wa_2 wa(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            /** Native library loader. */
            public wa_2 wa(rain.ke loader) {
                return this;
            }

            /** External library path. */
            public wa_2 ke(String path) {
                externalLibPath = path;
                return this;
            }

            public me wa() {
                return new me(fieldTrials, externalLibPath);
            }
        }
    }

    public static class Options {
        /** Disable encryption. */
        public boolean ke;
        /** Network type check. */
        public boolean me;
    }

    public static class Builder {
        private Options options;

        public Builder wa(Options options) {
            this.options = options;
            return this;
        }

        public Builder wa(AudioDeviceModule adm) {
            return this;
        }

        public Builder wa(end decoderFactory) {
            return this;
        }

        public PeerConnectionFactory wa() {
            if (initialization == null) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            return new PeerConnectionFactory();
        }
    }

    /** Initializes the library. */
    public static void wa(me options) {
        initialization = options;
    }

    /** Starts a factory builder. */
    public static Builder sep() {
        return new Builder();
    }

    /** Creates a connection. */
    public PeerConnection wa(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(config, observer);
    }

    /** Disposes the factory. */
    public void wa() {
    }

    /** Stops internal tracing capture. */
    public static void pass() {
    }

    /** Shuts the internal tracer down. */
    public static void and() {
    }
}
