/*
 * One round of receive statistics, read from the WebRTC stats reports: bytes, packets lost and
 * the video frame size and rate.
 */
package com.baidu.rtc.player.stats;

import java.util.Map;
import java.util.TreeMap;

public class BRTCStatsReport {

    private final Map<String, Integer> mRecvInfo = new TreeMap<>();

    public void put(String key, int value) {
        mRecvInfo.put(key, value);
    }

    public Integer get(String key) {
        return mRecvInfo.get(key);
    }

    /** Copies the receive values into the caller's map. */
    public void getStatsRecvInfo(Map<String, Integer> out) {
        out.putAll(mRecvInfo);
    }

    public String statsString() {
        return statsString(1);
    }

    /** One "key: value" pair per line; a level above 1 puts all on one line. */
    public String statsString(int level) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> entry : mRecvInfo.entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append(level > 1 ? " " : "\n");
        }
        return sb.toString();
    }
}
