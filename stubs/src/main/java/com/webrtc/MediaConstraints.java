/* Stand-in for the native WebRTC layer (outside SDK, not served by any registry): no real media. */
package com.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        public final String key;
        public final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /** Mandatory constraints. */
    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
