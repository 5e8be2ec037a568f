/*
 * Builds a debug overlay inside a caller-supplied LinearLayout and keeps its text current from any
 * thread. The overlay holds a statistics TextView, a state TextView, a second state TextView that
 * starts hidden, and a scrolling log TextView. Text updates are logged at once and then posted to
 * a Handler, so the views are only touched on that Handler's thread. start() begins a
 * once-per-second refresh that rebuilds the statistics text from three overridable string hooks,
 * which return empty strings here. stop() cancels the refresh and drops the Handler, after which
 * every update call is silently skipped.
 */
package com.baidu.cloud.videoplayer.demo.rtc;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogTextViewHelper {
    private static final String TAG = "BRTCPlayerDemo";
    private static final int MSG_UPDATE_LOG = 1;
    private Context mContext;
    /**
     * Makes start() and stop() safe to call twice, and gates the refresh loop so a message already
     * in the queue does nothing after stop().
     */
    private boolean mStarted;
    protected LinearLayout mDebugPanel;
    protected TextView mStreamingInfoPanel;     // 播放器统计debug信息
    protected TextView mStateInfoPanel;     // 播放器状态提示信息
    private final TextView mStateInfoPanel2;     // 播放器状态提示信息
    protected TextView mDebugLogPanel;     // 日志信息提示面板
    private ScrollView mLogScrollView;


    public LogTextViewHelper(Context context, LinearLayout debugPanel) {
        mContext = context;
        mDebugPanel = debugPanel;

        // 播放器统计debug信息
        mStreamingInfoPanel = new TextView(mContext);
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mStreamingInfoPanel.setLayoutParams(pLp);
        mStreamingInfoPanel.setTextColor(Color.RED);

        // 播放器状态提示信息
        mStateInfoPanel = new TextView(mContext);
        pLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mStateInfoPanel.setPadding(0, 6, 0, 0);
        mStateInfoPanel.setLayoutParams(pLp);
        mStateInfoPanel.setTextColor(Color.GREEN);

        // 播放器状态提示信息
        mStateInfoPanel2 = new TextView(mContext);
        pLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mStateInfoPanel2.setPadding(0, 6, 0, 0);
        mStateInfoPanel2.setLayoutParams(pLp);
        mStateInfoPanel2.setMovementMethod(ScrollingMovementMethod.getInstance());// 滚动
        mStateInfoPanel2.setTextColor(Color.RED);
        mStateInfoPanel2.setVerticalScrollBarEnabled(true);
        mStateInfoPanel2.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mStateInfoPanel2.setVerticalFadingEdgeEnabled(true);


        // 日志信息提示面板
        mDebugLogPanel = new TextView(mContext);
        // FrameLayout params because this view's parent is the ScrollView, which lays out its
        // child as a FrameLayout does.
        FrameLayout.LayoutParams pLo = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mDebugLogPanel.setLayoutParams(pLo);
        mDebugLogPanel.setTextColor(Color.RED);

        mLogScrollView = new ScrollView(mContext);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mLogScrollView.setPadding(0, 6, 0, 0);
        mLogScrollView.setLayoutParams(layoutParams);
        mLogScrollView.setVerticalScrollBarEnabled(true);
        mLogScrollView.setScrollbarFadingEnabled(true);

        // The log text sits inside a ScrollView so addLogText can keep the newest line in view by
        // scrolling to the bottom.
        mLogScrollView.addView(mDebugLogPanel);

        // The order of addView calls sets the vertical order in the panel: statistics, state,
        // second state, then the log.
        mDebugPanel.addView(mStreamingInfoPanel);
        mDebugPanel.addView(mStateInfoPanel);
        mDebugPanel.addView(mStateInfoPanel2);
        mStateInfoPanel2.setVisibility(View.GONE);

        mDebugPanel.addView(mLogScrollView);

    }

    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        // The first refresh runs one second after start; handleMessage then reschedules itself
        // each second.
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_LOG, 1000);
    }

    public void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        // Clears pending refreshes and posted text updates, then nulls the Handler so later update
        // calls, which read the field once, see null and skip posting.
        mHandler.removeMessages(MSG_UPDATE_LOG);
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mContext = null;
    }

    /**
     * Durations of one second or more are shown in seconds with two decimals, for example 1500
     * gives "1.50 sec" and 999 gives "999 msec".
     */
    protected static String formatedDurationMilli(long duration) {
        if (duration >= 1000) {
            return String.format(Locale.US, "%.2f sec", ((float) duration) / 1000);
        } else {
            return String.format(Locale.US, "%d msec", duration);
        }
    }

    /**
     * Uses decimal units (1000, not 1024); for example 2,500,000 bytes in 2000 ms is 1,250,000
     * B/s, giving "1.25 MB/s", and 3000 bytes in 1000 ms gives "3.0 KB/s".
     */
    protected static String formatedSpeed(long bytes, long elapsed_milli) {
        if (elapsed_milli <= 0) {
            return "0 B/s";
        }

        if (bytes <= 0) {
            return "0 B/s";
        }

        float bytes_per_sec = ((float) bytes) * 1000.f / elapsed_milli;
        if (bytes_per_sec >= 1000 * 1000) {
            return String.format(Locale.US, "%.2f MB/s", bytes_per_sec / 1000 / 1000);
        } else if (bytes_per_sec >= 1000) {
            return String.format(Locale.US, "%.1f KB/s", bytes_per_sec / 1000);
        } else {
            return String.format(Locale.US, "%d B/s", (long) bytes_per_sec);
        }
    }

    /**
     * Bytes of 100,000 or more are shown in MB, so 250,000 gives "0.25 MB"; from 100 up they are
     * shown in KB, so 500 gives "0.5 KB"; below 100 the raw count is shown.
     */
    protected static String formatedSize(long bytes) {
        if (bytes >= 100 * 1000) {
            return String.format(Locale.US, "%.2f MB", ((float) bytes) / 1000 / 1000);
        } else if (bytes >= 100) {
            return String.format(Locale.US, "%.1f KB", ((float) bytes) / 1000);
        } else {
            return String.format(Locale.US, "%d B", bytes);
        }
    }

    /**
     * A new formatter is built each call, and the result gets a leading space and trailing newline
     * so appended entries stay on separate lines, e.g. " [14:03:07:045] text\n".
     */
    protected static String formatLog(String logtext) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss:SSS");
        String timetag = simpleDateFormat.format(new Date());
        String logmsg = " [" + timetag + "] " + logtext + "\n";
        return logmsg;
    }

    /**
     * Runs on the Handler's thread from the refresh loop, so setting the text directly is allowed
     * here.
     */
    protected void updateLogInfo() {
        if (mStreamingInfoPanel != null) {
            mStreamingInfoPanel.setText(getLogInfoString());
        }
    }

    public void updateStateInfo(final String stateMsg) {
        if (mStateInfoPanel != null) {
            // The message reaches logcat at once on the caller's thread, while the view change
            // waits for the Handler.
            Log.d(TAG, stateMsg);
            Handler handler = mHandler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mStateInfoPanel.setText(stateMsg);
                    }
                });
            }
        }
    }

    public void updateStateInfo2(final String stateMsg) {
        if (mStateInfoPanel2 != null) {
            Log.d(TAG, stateMsg);
            Handler handler = mHandler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mStateInfoPanel2.setText(stateMsg);
                    }
                });
            }
        }
    }

    public void addLogText(final String debugtext) {
        // Null or empty text is dropped before it is formatted or logged.
        if (mDebugLogPanel != null && !TextUtils.isEmpty(debugtext)) {
            final String logmsg = formatLog(debugtext);
            Log.d(TAG, logmsg);
            Handler handler = mHandler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDebugLogPanel.append(logmsg);
                        // Scrolls to the bottom after each append so the latest entry is visible.
                        mLogScrollView.fullScroll(View.FOCUS_DOWN);// 滚到到最下面。
                    }
                });
            }
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this helper, so
     * the helper must be built on a Looper thread, normally the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_LOG:
                    if (mStarted) {
                        updateLogInfo();

                        // Removing before re-sending keeps at most one refresh message queued.
                        mHandler.removeMessages(MSG_UPDATE_LOG);
                        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_LOG, 1000);
                    }
                    break;
            }
        }
    };

    /**
     * Hook for subclasses; its text comes first in the statistics panel.
     */
    protected String getStateString() {
        return "";
    }

    protected String getMediaInfoString() {
        return "";
    }

    /**
     * The statistics panel shows state, then media info, then debug text, joined with no
     * separator.
     */
    protected String getLogInfoString() {
        return getStateString() + getMediaInfoString() + getDebugString();
    }

    /**
     * Empty input is rejected before reaching addLogText.
     */
    public void printDebugLog(final String debuglog) {
        if (TextUtils.isEmpty(debuglog)) {
            return;
        }
        addLogText(debuglog);
    }

    public void updateStateInfoLog(final String infoMsg) {
        if (TextUtils.isEmpty(infoMsg)) {
            return;
        }
        updateStateInfo(infoMsg);
    }

    /**
     * Feeds the second state view, which was set to GONE in the constructor.
     */
    public void updateStateInfoLog2(String infoMsg) {
        if (TextUtils.isEmpty(infoMsg)) {
            return;
        }
        updateStateInfo2(infoMsg);
    }

    /**
     * Hook for subclasses; its text is placed last in the statistics panel.
     */
    protected String getDebugString() {
        return "";
    }
}
