/* Stand-in for the native WebRTC layer (outside SDK, not served by any registry): no real media. */
package com.webrtc;

public class RtpReceiver {
    public interface Observer {
        void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType);
    }

    final MediaStreamTrack track;
    Observer observer;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    /** Sets the observer, told of the first packet of the track. */
    public void SetObserver(Observer observer) {
        this.observer = observer;
        if (observer != null) {
            observer.onFirstPacketReceived(track.type);
        }
    }
}
