/* Stand-in for the RTC room SDK's logger: writes to the Android log. */
package com.baidu.rtc.base.log;

import android.util.Log;

public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
