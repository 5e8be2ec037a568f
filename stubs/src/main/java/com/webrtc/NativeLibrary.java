/* Stand-in for the native WebRTC layer (outside SDK, not served by any registry): no real media. */
package com.webrtc;

/** Native library loading. */
public class NativeLibrary {
    /** The loader used for an external library path. */
    public static class DefaultLoader {
    }
}
