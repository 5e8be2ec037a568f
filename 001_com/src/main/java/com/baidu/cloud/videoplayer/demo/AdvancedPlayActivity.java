/*
 * Plays the VideoInfo passed as the "videoInfo" extra through BDCloudVideoView, switching once to
 * its fallback URL when an RTL stream fails, and keeps the playback position in the history.
 */
package com.baidu.cloud.videoplayer.demo;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.baidu.cloud.videoplayer.demo.db.DBManager;
import com.baidu.cloud.videoplayer.demo.db.MediaBean;
import com.baidu.cloud.videoplayer.demo.info.SharedPrefsStore;
import com.baidu.cloud.videoplayer.demo.info.VideoInfo;
import com.baidu.cloud.videoplayer.widget.BDCloudVideoView;

public class AdvancedPlayActivity extends AppCompatActivity {

    private BDCloudVideoView mVideoView;
    private VideoInfo mVideoInfo;
    private boolean mFallbackUsed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_play);
        mVideoInfo = (VideoInfo) getIntent().getSerializableExtra("videoInfo");
        ((TextView) findViewById(R.id.tv_title)).setText(mVideoInfo.getTitle());

        BDCloudVideoView.setAppId(BaseApp.APP_ID);
        mVideoView = (BDCloudVideoView) findViewById(R.id.video_view);
        mVideoView.setLooping(SharedPrefsStore.getBooleanData(this, "loopplay-switch"));
        mVideoView.setOnPlayerStateListener(new BDCloudVideoView.OnPlayerStateListener() {
            @Override
            public void onPlayerStateChanged(BDCloudVideoView.PlayerState nowState) {
                if (nowState == BDCloudVideoView.PlayerState.STATE_ERROR && !mFallbackUsed
                        && !TextUtils.isEmpty(mVideoInfo.getFallbackUrlForRtl())) {
                    mFallbackUsed = true;
                    mVideoView.setVideoPath(mVideoInfo.getFallbackUrlForRtl());
                    mVideoView.start();
                }
            }
        });
        mVideoView.setVideoPath(mVideoInfo.getUrl());
        mVideoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveHistory();
        mVideoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVideoView.release();
    }

    private void saveHistory() {
        MediaBean bean = new MediaBean();
        for (MediaBean known : DBManager.getInstance().queryHistory()) {
            if (mVideoInfo.getUrl().equals(known.path)) {
                bean = known;
            }
        }
        bean.path = mVideoInfo.getUrl();
        bean.position = mVideoView.getCurrentPosition();
        bean.duration = mVideoView.getDuration();
        DBManager.getInstance().updateHistory(bean);
    }
}
