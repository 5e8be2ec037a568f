/* Stand-in for the native WebRTC layer (outside SDK, not served by any registry): no real media. */
package com.webrtc;

public class NetworkChangeDetector {
    public enum ConnectionType { CONNECTION_UNKNOWN, CONNECTION_ETHERNET, CONNECTION_WIFI, CONNECTION_4G, CONNECTION_NONE }
}
