/*
 * What a BRTC player reports to its screen.
 */
package com.baidu.rtc.player;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public interface BRTCPlayerEvents {

    void onPrepared();

    void onFirstFrameRendered();

    void onResolutionChanged(int videoWidth, int videoHeight);

    void onError(int errCode, String errMsg);

    /**
     * BRTCPlayerImpl sends 1003 with a stats report, 1008 with the PlayTimeStatistician timings,
     * and 1016 with stats when link health goes down.
     */
    void onInfoUpdated(int infoCode, Object infoMsg);

    void onRemoteStreamStats(boolean hasVideo, boolean hasAudio, BigInteger uid);

    void onRemoteData(ByteBuffer byteBuffer);

    void onPlayerStateChanged(BRTCPlayer.PlayerState newState);

    void onSEIRecv(ByteBuffer data);
}
