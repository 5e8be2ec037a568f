/*
 * Stand-in for the vendor media player SDK's player: it hands the work on to
 * android.media.MediaPlayer.
 */
package com.baidu.cloud.media.player;

import android.media.MediaPlayer;
import android.view.Surface;

public class BDCloudMediaPlayer extends MediaPlayer implements IMediaPlayer {

    private final MediaInfo mMediaInfo = new MediaInfo();

    @Override
    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    @Override
    public void setSurface(Surface surface) {
        super.setSurface(surface);
    }
}
