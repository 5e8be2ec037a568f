/*
 * A view that shows the video: it takes the video's size, aspect and rotation, hands its surface
 * to the player through ISurfaceHolder and reports the surface's life through IRenderCallback.
 */
package com.baidu.cloud.videoplayer.widget;

import android.graphics.Bitmap;
import android.view.Surface;
import android.view.View;

import com.baidu.cloud.media.player.IMediaPlayer;
import com.baidu.cloud.media.player.render.record.IRecordListener;

public interface IRenderView {

    /**
     * MeasureHelper reads these values. FIT scales the video to fit inside the view, FILL scales
     * it to cover the view, and MATCH takes the view's size whatever the video's aspect.
     */
    int AR_ASPECT_FIT_PARENT = 0;
    int AR_ASPECT_FILL_PARENT = 1;
    int AR_MATCH_PARENT = 2;

    View getView();

    boolean shouldWaitForResize();

    void setVideoSize(int videoWidth, int videoHeight);

    void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen);

    void setVideoRotation(int degree);

    void setAspectRatio(int aspectRatio);

    void addRenderCallback(IRenderCallback callback);

    void removeRenderCallback(IRenderCallback callback);

    void release();

    void destroy();

    Bitmap getBitmap();

    void startRecord(String outputFile);

    void setRecordListener(IRecordListener recordListener);

    void stopRecord();

    void onUpdateAudioData(byte[] audioBuffer, int audioBufferSize);

    /**
     * BDCloudVideoView binds the current player through bindToMediaPlayer when a surface appears,
     * and again in openVideo for later players.
     */
    interface ISurfaceHolder {

        void bindToMediaPlayer(IMediaPlayer mp);

        IRenderView getRenderView();

        Surface openSurface();
    }

    /**
     * BDCloudVideoView keeps the holder from onSurfaceCreated and drops it in onSurfaceDestroyed,
     * so the callbacks mark when a surface can be bound.
     */
    interface IRenderCallback {

        void onSurfaceCreated(ISurfaceHolder holder, int width, int height);

        void onSurfaceChanged(ISurfaceHolder holder, int format, int width, int height);

        void onSurfaceDestroyed(ISurfaceHolder holder);
    }
}
