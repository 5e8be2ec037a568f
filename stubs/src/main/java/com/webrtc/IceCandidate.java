/* Stand-in for the native WebRTC layer (outside SDK, not served by any registry): no real media. */
package com.webrtc;

public class IceCandidate {
    public final String sdp;

    public IceCandidate(String sdp) {
        this.sdp = sdp;
    }
}
