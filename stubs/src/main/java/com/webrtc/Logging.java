/* Stand-in for the native WebRTC layer (outside SDK, not served by any registry): no real media. */
package com.webrtc;

import android.util.Log;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static Severity minSeverity = Severity.LS_INFO;

    /**
     * This does nothing here; in WebRTC it turns on thread ids in native log lines.
     */
    public static void enableLogThreads() {
    }

    public static void enableLogTimeStamps() {
    }

    public static void enableLogToDebugOutput(Severity severity) {
        minSeverity = severity;
    }

    public static void d(String tag, String message) {
        if (minSeverity.ordinal() <= Severity.LS_INFO.ordinal()) Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        if (minSeverity.ordinal() <= Severity.LS_WARNING.ordinal()) Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
