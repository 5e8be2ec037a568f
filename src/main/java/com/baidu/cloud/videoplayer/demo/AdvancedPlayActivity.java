/*
 * Plays the VideoInfo passed as the "videoInfo" extra through BDCloudVideoView, switching once to
 * its fallback URL when an RTL stream fails, and keeps the playback position in the history. The
 * settings come as extras under C's keys (defaults when absent): orientation, control bar (a
 * play/pause button, with the advanced bar also a seek bar and the position / duration), auto
 * resume from the history, loop, video cache, render view and smart vision (HDR).
 */
package com.baidu.cloud.videoplayer.demo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.baidu.cloud.videoplayer.demo.db.DBManager;
import com.baidu.cloud.videoplayer.demo.db.MediaBean;
import com.baidu.cloud.videocache.ProxyCacheManager;
import com.baidu.cloud.videoplayer.demo.helper.CommonUtils;
import com.baidu.cloud.videoplayer.demo.info.VideoInfo;
import com.baidu.cloud.videoplayer.widget.BDCloudVideoView;

/**
 * Player screen; onCreate calls initControlBar before it sets the state listener, because that
 * listener writes to mPlayPauseButton, which initControlBar looks up.
 */
public class AdvancedPlayActivity extends AppCompatActivity {

    private static final int PROGRESS_INTERVAL_MS = 500;

    private BDCloudVideoView mVideoView;
    private VideoInfo mVideoInfo;
    /**
     * Set on the first switch to the fallback URL, so a second error plays nothing new and the
     * switch cannot repeat in a loop.
     */
    private boolean mFallbackUsed;
    private Button mPlayPauseButton;
    private SeekBar mSeekBar;
    private TextView mTimeView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the seek bar and time text from the view, then posts itself again every
     * PROGRESS_INTERVAL_MS; it is started only for the advanced bar and stops when onDestroy
     * removes it.
     */
    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            int duration = mVideoView.getDuration();
            int position = mVideoView.getCurrentPosition();
            // The bar's range is the duration itself, so progress and seekTo share one unit; e.g.
            // a duration of 10000 and a position of 2500 put the thumb a quarter of the way along.
            mSeekBar.setMax(duration);
            mSeekBar.setProgress(position);
            mTimeView.setText(CommonUtils.stringForTime(position) + " / " + CommonUtils.stringForTime(duration));
            mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_play);
        mVideoInfo = (VideoInfo) getIntent().getSerializableExtra("videoInfo");
        ((TextView) findViewById(R.id.tv_title)).setText(mVideoInfo.getTitle());

        Intent intent = getIntent();
        // Only ORIENT_HORIZONTAL gives landscape; any other value, the default included, keeps
        // portrait.
        setRequestedOrientation(intent.getIntExtra(C.KEY_ORIENT_TYPE, C.ORIENT_PORTRAIT) == C.ORIENT_HORIZONTAL
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        BDCloudVideoView.setAppId(BaseApp.APP_ID);
        mVideoView = (BDCloudVideoView) findViewById(R.id.video_view);
        mVideoView.setRenderViewType(intent.getIntExtra(C.KEY_RENDERVIEW_TYPE, C.RENDERVIEW_TEXTURE));
        mVideoView.setDoHDR(intent.getIntExtra(C.KEY_SMARTVISION_TYPE, C.SMARTVISION_DISABLE) == C.SMARTVISION_HDR);
        mVideoView.setLooping(intent.getBooleanExtra(C.KEY_LOOPPlAY_SWITCH, C.LOOPPLAY_OFF));
        initControlBar(intent.getIntExtra(C.KEY_CONTROLBAR_TYPE, C.BARTYPE_ADVANCE));
        mVideoView.setOnPlayerStateListener(new BDCloudVideoView.OnPlayerStateListener() {
            @Override
            public void onPlayerStateChanged(BDCloudVideoView.PlayerState nowState) {
                mPlayPauseButton.setText(nowState == BDCloudVideoView.PlayerState.STATE_PLAYING
                        ? R.string.play_pause : R.string.play_start);
                // On an error the fallback is tried once, and only if the video has one; later
                // errors leave the view in the error state.
                if (nowState == BDCloudVideoView.PlayerState.STATE_ERROR && !mFallbackUsed
                        && !TextUtils.isEmpty(mVideoInfo.getFallbackUrlForRtl())) {
                    mFallbackUsed = true;
                    mVideoView.setVideoPath(mVideoInfo.getFallbackUrlForRtl());
                    mVideoView.start();
                }
            }
        });
        String url = mVideoInfo.getUrl();
        // With the cache on, the view plays the proxy's URL, while the history keeps using
        // mVideoInfo.getUrl(), so entries match whether or not the cache was used.
        if (intent.getBooleanExtra(C.KEY_VIDEOCACHE_SWITCH, C.VIDEOCACHE_OFF)) {
            url = ProxyCacheManager.getInstance().getPlayableUrl(this, url);
        }
        mVideoView.setVideoPath(url);
        MediaBean history = findHistory();
        // Resuming needs the switch on and a saved position of at least
        // C.AUTO_RESUME_TIME_THRESHOLD; a smaller saved position is ignored.
        if (intent.getBooleanExtra(C.KEY_AUTORESUME_SWITCH, C.AUTORESUME_OFF) && history != null
                && history.position >= C.AUTO_RESUME_TIME_THRESHOLD) {
            mVideoView.seekTo(history.position);
        }
        mVideoView.start();
    }

    private void initControlBar(int barType) {
        mPlayPauseButton = (Button) findViewById(R.id.btn_play_pause);
        mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
        mTimeView = (TextView) findViewById(R.id.tv_time);
        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                } else {
                    mVideoView.start();
                }
            }
        });
        // The simple bar keeps only the play/pause button, and returning here also skips posting
        // mShowProgress, so no progress updates run.
        if (barType == C.BARTYPE_SIMPLE) {
            mSeekBar.setVisibility(View.GONE);
            mTimeView.setVisibility(View.GONE);
            return;
        }
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; the progress set by mShowProgress also fires this
                // callback and must not move the player.
                if (fromUser) {
                    mVideoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mHandler.post(mShowProgress);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause writes the current position and duration to the history, so leaving the
        // screen or opening another activity records where playback stopped.
        saveHistory();
        mVideoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts playback that onPause paused.
        mVideoView.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callback ends the progress loop before the view is released, so the loop
        // does not keep querying a released view.
        mHandler.removeCallbacks(mShowProgress);
        mVideoView.release();
    }

    /** The history entry of this video's URL, or null. */
    private MediaBean findHistory() {
        // Walks the whole history and keeps the last entry whose path equals the original URL, so
        // among duplicate paths the later one wins.
        MediaBean bean = null;
        for (MediaBean known : DBManager.getInstance().queryHistory()) {
            if (mVideoInfo.getUrl().equals(known.path)) {
                bean = known;
            }
        }
        return bean;
    }

    private void saveHistory() {
        MediaBean bean = findHistory();
        // A video with no entry yet gets a new bean; updateHistory is handed either the found or
        // the new one.
        if (bean == null) {
            bean = new MediaBean();
        }
        bean.path = mVideoInfo.getUrl();
        bean.position = mVideoView.getCurrentPosition();
        bean.duration = mVideoView.getDuration();
        DBManager.getInstance().updateHistory(bean);
    }
}
