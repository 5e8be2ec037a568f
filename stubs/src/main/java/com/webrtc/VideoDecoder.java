/* Stand-in for the native WebRTC layer (outside SDK, not served by any registry): no real media. */
package com.webrtc;

import java.nio.ByteBuffer;

public interface VideoDecoder {
    interface VideoDecoderCallback {
        void onSEIRecv(ByteBuffer buffer, String streamId, long timestamp);

        void onDecoderOpened(int decoderType, int videoCodec);

        void onFirstFrameDecoded(int width, long renderTimeMs);
    }
}
