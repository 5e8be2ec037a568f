/* Stand-in for the native WebRTC layer (outside SDK, not served by any registry): no real media. */
package com.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
