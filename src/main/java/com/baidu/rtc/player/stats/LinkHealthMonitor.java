/*
 * Watches the received bytes between stats rounds: no growth for the health threshold reports the
 * link down, for the break threshold reports it broken, and growth again reports it up.
 */
package com.baidu.rtc.player.stats;

/**
 * One instance tracks one stream. It keeps the highest byte count seen and the time a stall began,
 * and each state change calls the listener once, until bytes grow again and reset the flags.
 */
public class LinkHealthMonitor {

    public interface LinkHealthListener {
        void onLinkHealthDown(BRTCStatsReport stats);

        void onLinkHealthUp(BRTCStatsReport stats);

        void onLinkBreak(BRTCStatsReport stats);
    }

    private LinkHealthListener mListener;
    private int mHealthThresholdMs = 5000;
    private int mBreakThresholdMs = 10000;
    /**
     * Starting at -1 makes the first update count as growth even at 0 bytes, so no stall starts
     * before data was ever seen.
     */
    private long mLastBytes = -1;
    private long mStalledSinceMs = -1;
    private boolean mDown;
    private boolean mBroken;

    public void setListener(LinkHealthListener listener) {
        mListener = listener;
    }

    public void setHealthThresholdMs(int ms) {
        mHealthThresholdMs = ms;
    }

    public void setBreakThresholdMs(int ms) {
        mBreakThresholdMs = ms;
    }

    public void update(BRTCStatsReport report, long receivedBytes, long nowMs) {
        if (receivedBytes > mLastBytes) {
            mLastBytes = receivedBytes;
            mStalledSinceMs = -1;
            // Up is reported only after a down was reported; recovering from a shorter stall
            // clears the clock silently.
            if (mDown && mListener != null) {
                mListener.onLinkHealthUp(report);
            }
            mDown = false;
            mBroken = false;
            return;
        }
        // The stall clock starts at the first update without growth, not at the last growth. With
        // the defaults and updates every 1000 ms, a first flat round at 3000 ms brings down at
        // 8000 ms and break at 13000 ms.
        if (mStalledSinceMs < 0) {
            mStalledSinceMs = nowMs;
        }
        long stalled = nowMs - mStalledSinceMs;
        if (!mDown && stalled >= mHealthThresholdMs) {
            mDown = true;
            if (mListener != null) {
                mListener.onLinkHealthDown(report);
            }
        }
        if (!mBroken && stalled >= mBreakThresholdMs) {
            mBroken = true;
            if (mListener != null) {
                mListener.onLinkBreak(report);
            }
        }
    }
}
