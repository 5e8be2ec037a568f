/*
 * Receives the stats reports that StatsPoller requests and passes them to the owning client's
 * StatsCollector, dropping them once dispose has set the collector to null.
 */
package com.baidu.rtc.player;

import com.webrtc.StatsObserver;
import com.webrtc.StatsReport;

class StatsObserverForwarder implements StatsObserver {

    final StatsPoller poller;

    StatsObserverForwarder(StatsPoller poller) {
        this.poller = poller;
    }

    @Override
    public void onComplete(StatsReport[] reports) {
        if (this.poller.owner.statsCollector != null) {
            this.poller.owner.statsCollector.onStatsReports(reports);
        }
    }
}
