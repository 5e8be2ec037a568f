/* Stand-in for the RTC room SDK's snapshot callback. */
package com.baidu.rtc.snapshot;

public interface SnapShotCallback {
    void onSnapShotTake(boolean success, String path);
}
