/*
 * Works out a render view's measured size from the video's size, sample aspect ratio and
 * rotation, and the chosen aspect mode.
 */
package com.baidu.cloud.videoplayer.widget;

import android.view.View;

import java.lang.ref.WeakReference;

public final class MeasureHelper {

    private final WeakReference<View> mWeakView;

    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoSarNum;
    private int mVideoSarDen;
    private int mVideoRotationDegree;
    /**
     * Any value other than AR_ASPECT_FIT_PARENT and AR_MATCH_PARENT is measured like fill.
     */
    private int mCurrentAspectRatio = IRenderView.AR_ASPECT_FIT_PARENT;

    private int mMeasuredWidth;
    private int mMeasuredHeight;

    public MeasureHelper(View view) {
        mWeakView = new WeakReference<>(view);
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
    }

    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        mVideoSarNum = videoSarNum;
        mVideoSarDen = videoSarDen;
    }

    public void setVideoRotation(int videoRotationDegree) {
        mVideoRotationDegree = videoRotationDegree;
    }

    public void setAspectRatio(int aspectRatio) {
        mCurrentAspectRatio = aspectRatio;
    }

    public void doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For 90 or 270 degrees the specs are swapped, so the result is sized in the video's own,
        // unrotated frame.
        if (mVideoRotationDegree == 90 || mVideoRotationDegree == 270) {
            int tempSpec = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = tempSpec;
        }
        int width = View.getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = View.getDefaultSize(mVideoHeight, heightMeasureSpec);
        // With MATCH mode or an unknown video size, the sizes from getDefaultSize are kept.
        if (mCurrentAspectRatio != IRenderView.AR_MATCH_PARENT && mVideoWidth > 0 && mVideoHeight > 0) {
            int specWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int specHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            float displayAspect = (float) mVideoWidth / mVideoHeight;
            if (mVideoSarNum > 0 && mVideoSarDen > 0) {
                // A sample aspect ratio stretches the display aspect; for example, 720x576 with
                // 16:15 gives 1.25 times 16/15, about 1.333.
                displayAspect = displayAspect * mVideoSarNum / mVideoSarDen;
            }
            boolean wider = displayAspect > (float) specWidth / specHeight;
            // Example: a 1920x1080 video in a 1080x1920 spec has aspect 1.778 against 0.5625, so
            // it is wider. FIT fits the width and gives 1080x607. FILL fits the height and gives
            // 3413x1920.
            boolean fitWidth = mCurrentAspectRatio == IRenderView.AR_ASPECT_FIT_PARENT ? wider : !wider;
            if (fitWidth) {
                width = specWidth;
                height = (int) (specWidth / displayAspect);
            } else {
                height = specHeight;
                width = (int) (specHeight * displayAspect);
            }
        }
        mMeasuredWidth = width;
        mMeasuredHeight = height;
    }

    public int getMeasuredWidth() {
        return mMeasuredWidth;
    }

    public int getMeasuredHeight() {
        return mMeasuredHeight;
    }
}
