/* Stand-in for the native WebRTC layer (outside SDK, not served by any registry): no real media. */
package com.webrtc;

public class AudioTrack extends MediaStreamTrack {
    public double volume = 1.0;

    public AudioTrack() {
        super(MediaType.MEDIA_TYPE_AUDIO);
    }

    /** Sets the playout volume. */
    public void setVolume(double volume) {
        this.volume = volume;
    }
}
