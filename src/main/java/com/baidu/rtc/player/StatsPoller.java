/*
 * A periodic task that startStatsPolling schedules on the client's stats executor. Each run asks
 * one peer's connection for stats, which reach the StatsCollector through a
 * StatsObserverForwarder, then calls requestStats and pushes the collector's latest report to
 * events.
 */
package com.baidu.rtc.player;

import com.webrtc.Logging;
import com.webrtc.PeerConnection;

import java.math.BigInteger;

class StatsPoller implements Runnable {

    final PeerConnectionClient owner;
    final BigInteger peerId;

    StatsPoller(PeerConnectionClient client, BigInteger peerId) {
        this.owner = client;
        this.peerId = peerId;
    }

    @Override
    public void run() {
        PeerConnectionHolder pcHolder = this.owner.holders.get(this.peerId);
        // A null statsFuture means polling was cancelled, and a closed holder means the peer is
        // being torn down; either one ends this run.
        if (this.owner.statsFuture == null || pcHolder == null || pcHolder.closed) {
            return;
        }
        // Until onAddStream stores a track in the holder, nothing is polled.
        if (pcHolder.audioTrack == null && pcHolder.videoTrack == null) {
            return;
        }

        PeerConnection peerConnection = pcHolder.peerConnection;
        if (peerConnection == null) return;

        if (!peerConnection.getStats(new StatsObserverForwarder(this), null)) {
            Logging.d("BRTCPlayerClient", "get rtc states failure!");
        }

        if (this.owner.statsCollector != null && !pcHolder.closed) {
            this.owner.statsCollector.requestStats();
        }

        if (this.owner.events != null && this.owner.statsCollector != null) {
            this.owner.events.onStatsReport(this.owner.statsCollector.getLatestReport());
        }
    }
}
