/*
 * The video view the demo screens drive: a GLSurfaceRenderView (or, when asked, a TextureView or a
 * SurfaceView) that shows the picture over one player, with a state machine the screens follow
 * through OnPlayerStateListener.
 */
package com.baidu.cloud.videoplayer.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.cloud.media.player.BDCloudMediaPlayer;

import java.io.IOException;

public class BDCloudVideoView extends FrameLayout implements IRenderView.IRenderCallback {

    private static final String TAG = "BDCloudVideoView";

    /**
     * setCurrentState reports each change once. IDLE follows release, PREPARING follows
     * prepareAsync, and ERROR follows an open failure or a player error.
     */
    public enum PlayerState {
        STATE_ERROR, STATE_IDLE, STATE_PREPARING, STATE_PREPARED, STATE_PLAYING, STATE_PAUSED,
        STATE_PLAYBACK_COMPLETED
    }

    public interface OnPlayerStateListener {
        void onPlayerStateChanged(PlayerState nowState);
    }

    /**
     * Shared by all views and read at each setDoHDR call, so it must be set before that call to
     * reach the render view.
     */
    private static String sAppId;
    private static boolean sVrEnable;

    /**
     * Null before the first setVideoPath and after release. Every public method checks for null
     * before using it.
     */
    private BDCloudMediaPlayer mMediaPlayer;
    private GLSurfaceRenderView mRenderView;
    /**
     * Set only when the GL render view reports its surface, and cleared when that surface is
     * destroyed or the render views are swapped.
     */
    private IRenderView.ISurfaceHolder mSurfaceHolder;
    /** The picture's view when it is a TextureView or a SurfaceView, and its surface once it has one. */
    private View mDisplayView;
    private Surface mDisplaySurface;
    /** A seek asked for before the player is prepared, carried out once it is (-1: none). */
    private int mSeekWhenPrepared = -1;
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
        // Every view starts with a GLSurfaceRenderView; setRenderViewType can swap it out later.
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
        removeRenderViews();
        mRenderView = new GLSurfaceRenderView(getContext());
        addView(mRenderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mRenderView.addRenderCallback(this);
    }

    /**
     * Chooses the view that shows the picture, by C's RENDERVIEW_* values: 0 a TextureView, 1 a
     * SurfaceView, 2 (or any other) the GLSurfaceRenderView. The player draws to its surface.
     */
    public void setRenderViewType(int type) {
        // Any value other than 0 or 1 falls back to the GL render view.
        if (type != 0 && type != 1) {
            reSetRender();
            return;
        }
        removeRenderViews();
        if (type == 1) {
            SurfaceView surfaceView = new SurfaceView(getContext());
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // The surface is stored even when there is no player yet, so a later openVideo
                    // can bind it.
                    setDisplaySurface(holder.getSurface());
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Clearing the surface detaches the player from it, so it does not keep
                    // drawing to a surface that is gone.
                    setDisplaySurface(null);
                }
            });
            mDisplayView = surfaceView;
        } else {
            TextureView textureView = new TextureView(getContext());
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    setDisplaySurface(new Surface(surface));
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    setDisplaySurface(null);
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
            mDisplayView = textureView;
        }
        addView(mDisplayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * Clearing both surface fields keeps openVideo from binding a surface that belonged to a
     * removed view.
     */
    private void removeRenderViews() {
        if (mRenderView != null) {
            mRenderView.removeRenderCallback(this);
            removeView(mRenderView);
            mRenderView = null;
        }
        if (mDisplayView != null) {
            removeView(mDisplayView);
            mDisplayView = null;
        }
        mSurfaceHolder = null;
        mDisplaySurface = null;
    }

    private void setDisplaySurface(Surface surface) {
        mDisplaySurface = surface;
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(surface);
        }
    }

    /** Asks the GL render view, when it is the one shown, to render in HDR. */
    public void setDoHDR(boolean doHdr) {
        // This does nothing while a TextureView or SurfaceView is shown, because mRenderView is
        // null then.
        if (mRenderView != null) {
            mRenderView.setDoHDR(doHdr, sAppId);
        }
    }

    public void setLooping(boolean looping) {
        // The value is stored so that openVideo applies it to each new player.
        mLooping = looping;
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(looping);
        }
    }

    /**
     * Each call releases the current player and opens a new one, so the state goes IDLE and then
     * PREPARING.
     */
    public void setVideoPath(String path) {
        mVideoPath = path;
        openVideo();
    }

    private void openVideo() {
        // release clears mStartWhenPrepared, so start() must be called after setVideoPath. A
        // pending seek is not cleared and applies to the new video.
        release();
        mMediaPlayer = new BDCloudMediaPlayer();
        mMediaPlayer.setLooping(mLooping);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // PREPARED is reported before the deferred seek and start, so a listener sees
                // PREPARED and then PLAYING.
                setCurrentState(PlayerState.STATE_PREPARED);
                if (mRenderView != null) {
                    // Only the GL render view receives the video size here.
                    mRenderView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
                }
                if (mSeekWhenPrepared >= 0) {
                    mp.seekTo(mSeekWhenPrepared);
                    // The value is reset to -1 so that the next prepare does not seek again.
                    mSeekWhenPrepared = -1;
                }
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
                // Returning true marks the error as handled for the player.
                return true;
            }
        });
        try {
            mMediaPlayer.setDataSource(mVideoPath);
            // The GL holder is preferred, then a plain surface. With neither, the player is bound
            // later by onSurfaceCreated or setDisplaySurface.
            if (mSurfaceHolder != null) {
                mSurfaceHolder.bindToMediaPlayer(mMediaPlayer);
            } else if (mDisplaySurface != null) {
                mMediaPlayer.setSurface(mDisplaySurface);
            }
            mMediaPlayer.prepareAsync();
            setCurrentState(PlayerState.STATE_PREPARING);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot open " + mVideoPath, e);
            setCurrentState(PlayerState.STATE_ERROR);
        }
    }

    public void start() {
        // The flag is set before the state check, so a start() made while idle or preparing runs
        // in onPrepared. pause() and release() clear it.
        mStartWhenPrepared = true;
        // Starting from PLAYBACK_COMPLETED replays the video.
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

    public void seekTo(int positionMs) {
        // In IDLE, PREPARING or ERROR the position is kept for the next onPrepared. For example,
        // seekTo(5000) while preparing makes onPrepared seek to 5000 before any deferred start.
        if (mMediaPlayer != null && (mCurrentState == PlayerState.STATE_PREPARED
                || mCurrentState == PlayerState.STATE_PLAYING
                || mCurrentState == PlayerState.STATE_PAUSED
                || mCurrentState == PlayerState.STATE_PLAYBACK_COMPLETED)) {
            mMediaPlayer.seekTo(positionMs);
        } else {
            mSeekWhenPrepared = positionMs;
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mCurrentState == PlayerState.STATE_PLAYING;
    }

    public int getCurrentPosition() {
        // Returns 0 when there is no player or after an error, so the player is not queried in
        // those states.
        return mMediaPlayer != null && mCurrentState != PlayerState.STATE_ERROR ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mMediaPlayer != null && mCurrentState != PlayerState.STATE_ERROR ? mMediaPlayer.getDuration() : 0;
    }

    /**
     * IDLE is reported only when a player existed, and the listener hears nothing otherwise.
     */
    public void release() {
        mStartWhenPrepared = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            setCurrentState(PlayerState.STATE_IDLE);
        }
    }

    private void setCurrentState(PlayerState state) {
        // Repeated states are dropped, so the listener is told only of real changes.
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
        // Binds the current player. Players opened later are bound in openVideo through the stored
        // holder.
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
