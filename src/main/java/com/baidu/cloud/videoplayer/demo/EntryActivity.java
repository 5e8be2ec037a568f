/*
 * Shows the entry screen and routes each of four clicked views to a player demo: a sample list, a
 * feed, an RTC login screen or a virtual live screen. The last two are looked up by class name at
 * run time, so the code compiles without those classes, and a failed lookup is only printed. The
 * virtual live screen opens only after FeatureManager confirms the feature for BaseApp.APP_ID.
 */
package com.baidu.cloud.videoplayer.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.baidu.cloud.media.player.feature.FeatureException;
import com.baidu.cloud.media.player.feature.FeatureManager;
import com.baidu.cloud.videoplayer.demo.feed.FeedActivity;

/**
 * 简单的入口Activity
 */
public class EntryActivity extends Activity implements View.OnClickListener {

    // 通过反射启动
    private static final String RTC_LOGIN_ACTIVITY_CLASS_NAME = "com.baidu.cloud." +
            "videoplayer.demo.rtc.RTCPlayerLoginActivity";
    // 通过反射启动
    private static final String VIRTUAL_LIVE_ACTIVITY_CLASS_NAME = "com.baidu.cloud." +
            "videoplayer.demo.virtuallive.VirtualLiveActivity";

    private static final String TAG = EntryActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);
        // All four views share this activity as their listener, and onClick tells them apart by
        // id.
        findViewById(R.id.view_play_common).setOnClickListener(this);
        findViewById(R.id.view_play_rtc).setOnClickListener(this);
        findViewById(R.id.view_play_feed).setOnClickListener(this);
        findViewById(R.id.view_virtual_live).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Ids not listed in this chain fall through and do nothing.
        if (viewId == R.id.view_play_rtc) {
            jumpToRtcPlayActivity();
        } else if (viewId == R.id.view_play_common) {
            jumpToCommonPlayActivity();
        } else if (viewId == R.id.view_play_feed) {
            jumpToFeedPlayActivity();
        } else if (viewId == R.id.view_virtual_live) {
            try {
                boolean enable =
                        FeatureManager.getInstance()
                                .checkVirtualLiveFeatureValid(this, BaseApp.APP_ID);
                // A false result with no exception opens nothing and shows no message.
                if (enable) {
                    jumpToVirtualLiveActivity();
                }
            } catch (FeatureException e) {
                // The message is logged for every error code, and only -1 and -2 below also show a
                // toast.
                Log.e(TAG, e.getFeatureErrMsg());
                // -1: License不支持; -2: SDK不包含该功能
                if (e.getFeatureErrCode() == -1) {
                    Toast.makeText(this, "当前License不支持绿幕抠像", Toast.LENGTH_SHORT).show();
                } else if (e.getFeatureErrCode() == -2) {
                    Toast.makeText(this, "当前SDK不包含绿幕抠像功能", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void jumpToCommonPlayActivity() {
        Intent liveIntent = new Intent(this, SampleListActivity.class);
        startActivity(liveIntent);
    }

    private void jumpToFeedPlayActivity() {
        FeedActivity.start(this, 0);
    }

    private void jumpToRtcPlayActivity() {
        try {
            // A missing class throws ClassNotFoundException, which is printed and leaves the user
            // on this screen.
            Class clazzRtcLoginActivity = Class.forName(RTC_LOGIN_ACTIVITY_CLASS_NAME);
            Intent liveIntent = new Intent(this, clazzRtcLoginActivity);
            startActivity(liveIntent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void jumpToVirtualLiveActivity() {
        try {
            // This uses the same reflective launch as the RTC screen and runs only after the
            // feature check in onClick has passed.
            Class clazzVirtualLiveActivity = Class.forName(VIRTUAL_LIVE_ACTIVITY_CLASS_NAME);
            Intent liveIntent = new Intent(this, clazzVirtualLiveActivity);
            startActivity(liveIntent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
