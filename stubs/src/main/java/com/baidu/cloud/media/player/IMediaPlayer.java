/*
 * Stand-in for the vendor media player SDK's player interface, with the members the demo calls.
 */
package com.baidu.cloud.media.player;

import android.view.Surface;

public interface IMediaPlayer {

    void setSurface(Surface surface);

    MediaInfo getMediaInfo();
}
