/* Stand-in for the native WebRTC layer (outside SDK, not served by any registry): no real media. */
package com.webrtc;

/** The video decoder factory. */
public class DefaultVideoDecoderFactory {
    final EglBase.Context context;
    final boolean hardware;
    VideoDecoder.VideoDecoderCallback callback;

    public DefaultVideoDecoderFactory(EglBase.Context context, boolean hardware) {
        this.context = context;
        this.hardware = hardware;
    }

    /** Sets the callback told of decoder events. */
    public void setDecoderCallback(VideoDecoder.VideoDecoderCallback callback) {
        this.callback = callback;
    }
}
