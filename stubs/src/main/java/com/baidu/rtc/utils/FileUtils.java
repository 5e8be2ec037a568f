/* Stand-in for the RTC room SDK's file utilities: only the SoC name is read. */
package com.baidu.rtc.utils;

import android.os.Build;

public class FileUtils {
    public static String getSoc() {
        return Build.HARDWARE;
    }
}
