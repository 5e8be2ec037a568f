/*
 * The states a BRTC player goes through.
 */
package com.baidu.rtc.player;

public interface BRTCPlayer {

    enum PlayerState {
        STATE_IDLE, STATE_INITIALIZED, STATE_PREPARING, STATE_PREPARED, STATE_PLAYING, STATE_PAUSED,
        STATE_STOPPED, STATE_ERROR
    }
}
