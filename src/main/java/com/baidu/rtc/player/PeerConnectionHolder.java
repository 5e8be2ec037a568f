/*
 * One peer connection of PeerConnectionClient, with its observers, its remote tracks and its
 * state flags.
 */
package com.baidu.rtc.player;

import com.webrtc.AudioTrack;
import com.webrtc.PeerConnection;
import com.webrtc.VideoTrack;

import java.math.BigInteger;

public class PeerConnectionHolder {
    public BigInteger peerId;
    public PeerConnection peerConnection;
    public PeerConnectionClient.SessionDescriptionObserver sdpObserver;
    public PeerConnectionClient.PeerConnectionObserver peerObserver;
    public AudioTrack audioTrack;
    public VideoTrack videoTrack;
    public boolean sdpFlag;
    public volatile boolean closed;
}
