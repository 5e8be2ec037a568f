/* Stand-in for the native WebRTC layer (outside SDK, not served by any registry): no real media. */
package com.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
