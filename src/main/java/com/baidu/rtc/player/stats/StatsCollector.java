/*
 * Turns the WebRTC stats reports of each polling round into a BRTCStatsReport and feeds the link
 * health monitor with the bytes received.
 */
package com.baidu.rtc.player.stats;

import com.webrtc.StatsReport;

/**
 * onStatsReports and requestStats meet through the volatile mPending: the latest array replaces
 * any unread one, and requestStats reads the reference once, so a round swapped in midway is not
 * mixed into the one being read.
 */
public class StatsCollector {

    private final int mIntervalMs;
    private final LinkHealthMonitor mMonitor = new LinkHealthMonitor();
    /**
     * Starts as an empty report, so getLatestReport returns an empty report, never null, before
     * the first round.
     */
    private volatile BRTCStatsReport mLatestReport = new BRTCStatsReport();
    private volatile StatsReport[] mPending;

    public StatsCollector(int intervalMs) {
        mIntervalMs = intervalMs;
    }

    public void setLinkHealthListener(LinkHealthMonitor.LinkHealthListener listener) {
        mMonitor.setListener(listener);
    }

    public void setLinkHealthThresholdMs(int ms) {
        mMonitor.setHealthThresholdMs(ms);
    }

    public void setLinkBreakThresholdMs(int ms) {
        mMonitor.setBreakThresholdMs(ms);
    }

    /** Keeps the reports of the latest round until requestStats reads them. */
    public void onStatsReports(StatsReport[] reports) {
        mPending = reports;
    }

    /** Reads the latest round into a new report and updates the link health. */
    public void requestStats() {
        StatsReport[] reports = mPending;
        // If no round is stored yet, or release ran, the latest report and the link health stay as
        // they were.
        if (reports == null) {
            return;
        }
        BRTCStatsReport report = new BRTCStatsReport();
        // Summed over every ssrc entry, audio and video alike. Audio 1000 and video 5000 bytes
        // feed the monitor 6000, while the report keeps audioBytesReceived=1000 and
        // videoBytesReceived=5000.
        long bytes = 0;
        for (StatsReport r : reports) {
            if (!"ssrc".equals(r.type) || r.values == null) {
                continue;
            }
            // A missing mediaType makes the keys start with null. A second entry of the same type
            // overwrites the first in the report, though both add to bytes.
            String media = r.values.get("mediaType");
            bytes += parse(r.values.get("bytesReceived"));
            report.put(media + "BytesReceived", (int) parse(r.values.get("bytesReceived")));
            report.put(media + "PacketsLost", (int) parse(r.values.get("packetsLost")));
            if ("video".equals(media)) {
                report.put("frameWidth", (int) parse(r.values.get("googFrameWidthReceived")));
                report.put("frameHeight", (int) parse(r.values.get("googFrameHeightReceived")));
                report.put("frameRate", (int) parse(r.values.get("googFrameRateReceived")));
            }
        }
        mLatestReport = report;
        mMonitor.update(report, bytes, System.currentTimeMillis());
    }

    public BRTCStatsReport getLatestReport() {
        return mLatestReport;
    }

    public void release() {
        mPending = null;
    }

    /**
     * Absent or non-integer values, such as 12.5, count as 0.
     */
    private static long parse(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
