/* Stand-in for the native WebRTC layer (outside SDK, not served by any registry): no real media. */
package com.webrtc;

public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    public final MediaType type;
    public boolean enabled = true;

    MediaStreamTrack(MediaType type) {
        this.type = type;
    }
}
