/* Stand-in for the native WebRTC layer (outside SDK, not served by any registry): no real media. */
package com.webrtc;

public class VideoTrack extends MediaStreamTrack {
    public VideoTrack() {
        super(MediaType.MEDIA_TYPE_VIDEO);
    }

    /** Enables or disables the track. */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
