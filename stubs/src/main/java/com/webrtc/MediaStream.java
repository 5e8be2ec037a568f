/* Stand-in for the native WebRTC layer (outside SDK, not served by any registry): no real media. */
package com.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    /** Audio tracks. */
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    /** Video tracks. */
    public final List<VideoTrack> videoTracks = new ArrayList<>();
}
