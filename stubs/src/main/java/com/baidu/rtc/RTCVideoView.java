/*
 * Stand-in for the RTC SDK's video view: a plain view that keeps its scaling type; it renders
 * nothing, as the WebRTC stand-in has no media.
 */
package com.baidu.rtc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RTCVideoView extends FrameLayout {

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    private ScalingType mScalingType = ScalingType.SCALE_ASPECT_FIT;

    public RTCVideoView(Context context) {
        super(context);
    }

    public RTCVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScalingType(ScalingType scalingType) {
        mScalingType = scalingType;
    }

    public ScalingType getScalingType() {
        return mScalingType;
    }
}
