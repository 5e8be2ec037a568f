/*
 * The video view the demo screens drive: a GLSurfaceRenderView that shows the picture over one
 * player, with a state machine the screens follow through OnPlayerStateListener.
 */
package com.baidu.cloud.videoplayer.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.baidu.cloud.media.player.BDCloudMediaPlayer;

import java.io.IOException;

public class BDCloudVideoView extends FrameLayout implements IRenderView.IRenderCallback {

    private static final String TAG = "BDCloudVideoView";

    public enum PlayerState {
        STATE_ERROR, STATE_IDLE, STATE_PREPARING, STATE_PREPARED, STATE_PLAYING, STATE_PAUSED,
        STATE_PLAYBACK_COMPLETED
    }

    public interface OnPlayerStateListener {
        void onPlayerStateChanged(PlayerState nowState);
    }

    private static String sAppId;
    private static boolean sVrEnable;

    private BDCloudMediaPlayer mMediaPlayer;
    private GLSurfaceRenderView mRenderView;
    private IRenderView.ISurfaceHolder mSurfaceHolder;
    private PlayerState mCurrentState = PlayerState.STATE_IDLE;
    /** start() before the player is prepared is kept here and carried out once it is. */
    private boolean mStartWhenPrepared;
    private boolean mLooping;
    private String mVideoPath;
    private OnPlayerStateListener mOnPlayerStateListener;

    public BDCloudVideoView(Context context) {
        this(context, null);
    }

    public BDCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        reSetRender();
    }

    public static void setAppId(String appId) {
        sAppId = appId;
    }

    public static void setVrEnable(boolean vrEnable) {
        sVrEnable = vrEnable;
    }

    public void setOnPlayerStateListener(OnPlayerStateListener listener) {
        mOnPlayerStateListener = listener;
    }

    public PlayerState getCurrentPlayerState() {
        return mCurrentState;
    }

    /** Replaces the render view with a fresh one. */
    public void reSetRender() {
        if (mRenderView != null) {
            mRenderView.removeRenderCallback(this);
            removeView(mRenderView);
        }
        mSurfaceHolder = null;
        mRenderView = new GLSurfaceRenderView(getContext());
        addView(mRenderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mRenderView.addRenderCallback(this);
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(looping);
        }
    }

    public void setVideoPath(String path) {
        mVideoPath = path;
        openVideo();
    }

    private void openVideo() {
        release();
        mMediaPlayer = new BDCloudMediaPlayer();
        mMediaPlayer.setLooping(mLooping);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                setCurrentState(PlayerState.STATE_PREPARED);
                mRenderView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
                if (mStartWhenPrepared) {
                    start();
                }
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setCurrentState(PlayerState.STATE_PLAYBACK_COMPLETED);
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "play error " + what + "/" + extra + " for " + mVideoPath);
                setCurrentState(PlayerState.STATE_ERROR);
                return true;
            }
        });
        try {
            mMediaPlayer.setDataSource(mVideoPath);
            if (mSurfaceHolder != null) {
                mSurfaceHolder.bindToMediaPlayer(mMediaPlayer);
            }
            mMediaPlayer.prepareAsync();
            setCurrentState(PlayerState.STATE_PREPARING);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot open " + mVideoPath, e);
            setCurrentState(PlayerState.STATE_ERROR);
        }
    }

    public void start() {
        mStartWhenPrepared = true;
        if (mMediaPlayer != null && (mCurrentState == PlayerState.STATE_PREPARED
                || mCurrentState == PlayerState.STATE_PAUSED
                || mCurrentState == PlayerState.STATE_PLAYBACK_COMPLETED)) {
            mMediaPlayer.start();
            setCurrentState(PlayerState.STATE_PLAYING);
        }
    }

    public void pause() {
        mStartWhenPrepared = false;
        if (mMediaPlayer != null && mCurrentState == PlayerState.STATE_PLAYING) {
            mMediaPlayer.pause();
            setCurrentState(PlayerState.STATE_PAUSED);
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mCurrentState == PlayerState.STATE_PLAYING;
    }

    public int getCurrentPosition() {
        return mMediaPlayer != null && mCurrentState != PlayerState.STATE_ERROR ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mMediaPlayer != null && mCurrentState != PlayerState.STATE_ERROR ? mMediaPlayer.getDuration() : 0;
    }

    public void release() {
        mStartWhenPrepared = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            setCurrentState(PlayerState.STATE_IDLE);
        }
    }

    private void setCurrentState(PlayerState state) {
        if (mCurrentState == state) {
            return;
        }
        mCurrentState = state;
        if (mOnPlayerStateListener != null) {
            mOnPlayerStateListener.onPlayerStateChanged(state);
        }
    }

    @Override
    public void onSurfaceCreated(IRenderView.ISurfaceHolder holder, int width, int height) {
        mSurfaceHolder = holder;
        if (mMediaPlayer != null) {
            holder.bindToMediaPlayer(mMediaPlayer);
        }
    }

    @Override
    public void onSurfaceChanged(IRenderView.ISurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void onSurfaceDestroyed(IRenderView.ISurfaceHolder holder) {
        mSurfaceHolder = null;
    }
}
