/*
 * setView must run before bindView. It creates the video view once and stores the container and
 * layout params, and isReady checks them. bindView then attaches the view, links it to the user's
 * stream, and in cloud-render mode installs touchListener. touchListener sends through the room
 * and uid that bindView stored.
 */
package agent2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.rtc.BaiduRtcRoom;
import com.baidu.rtc.RTCVideoView;
import com.webrtc.Logging;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONObject;

/**
 * Shows one remote user's video in a container. In MODE_CLOUD_RENDER, touches on it are sent to
 * that user as JSON.
 */
public class RemoteVideoBinder {
    public Context context;
    public ViewGroup container;
    public RTCVideoView videoView;
    public ViewGroup.LayoutParams layoutParams;
    public RTCVideoView.ScalingType scalingType;
    @ViewMode
    public int viewType;
    public BaiduRtcRoom room;
    /**
     * Stays at -1 until bindView succeeds.
     */
    public long uid = -1L;

    public RemoteVideoBinder(Context context, @ViewMode int viewType) {
        this.context = context;
        this.viewType = viewType;
    }

    public void setView(ViewGroup container, ViewGroup.LayoutParams layoutParams, RTCVideoView.ScalingType scalingType) {
        // The view is created only once; later calls keep it and replace only the container,
        // params and scaling type.
        if (videoView == null) {
            videoView = new RTCVideoView(context);
        }
        this.container = container;
        this.layoutParams = layoutParams;
        this.scalingType = scalingType;
    }

    public boolean isReady() {
        return videoView != null && container != null && layoutParams != null;
    }

    public void bindView(BaiduRtcRoom room, long uid, String path) {
        Logging.d(AgentMessageProcessor.LOG_TAG, "bindView, uid:" + uid + ", name:" + path + ", room:" + room);
        if (room == null) return;
        if (!isReady()) return;
        this.uid = uid;
        this.room = room;
        // Android does not allow adding a view that already has a parent. Detaching first lets
        // bindView run again with another container or user.
        if (videoView.getParent() != null) {
            ((ViewGroup) videoView.getParent()).removeView(videoView);
        }
        container.addView(videoView, layoutParams);
        room.setRemoteDisplay(videoView, uid);
        Logging.d(AgentMessageProcessor.LOG_TAG, "setRemoteDisplay uid:" + uid);

        if (viewType == ViewMode.MODE_CLOUD_RENDER) {
            enableTouchControl();
        }
    }

    @Override
    public String toString() {
        return "mParams:" + layoutParams.toString() +
                ", mType:" + scalingType +
                ", mViewGroup:" + container.toString() +
                ", mVideoView:" + videoView + ";";
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void enableTouchControl() {
        videoView.setOnTouchListener(touchListener);
    }

    /**
     * Turns each touch event into JSON and sends it to the bound user. pointId identifies the
     * finger across events, while pointIndex is its position in the current event.
     */
    public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int index = event.getActionIndex();
            int pointId = event.getPointerId(index);
            int action = event.getActionMasked();
            // Secondary-finger up and down events are reported as plain up and down; the finger is
            // told apart by pointId.
            if (action == MotionEvent.ACTION_POINTER_UP) {
                action = MotionEvent.ACTION_UP;
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                action = MotionEvent.ACTION_DOWN;
            }

            // Coordinates are in view pixels; w and h give the view size they refer to.
            int x = (int) event.getX(index);
            int y = (int) event.getY(index);
            try {
                JSONObject object = new JSONObject();
                object.putOpt("x", x);
                object.putOpt("y", y);
                object.putOpt("w", videoView.getWidth());
                object.putOpt("h", videoView.getHeight());
                object.putOpt("event", action);
                object.putOpt("pointIndex", index);
                object.putOpt("pointId", pointId);
                object.putOpt("type", "touch");
                object.putOpt("timestamp", System.currentTimeMillis());
                // A move sends one message per active pointer. The same object is overwritten each
                // time, which works because sendToUser serializes it immediately. Here x and y are
                // floats, while other events send ints.
                if (action == MotionEvent.ACTION_MOVE) {
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        object.putOpt("x", event.getX(i));
                        object.putOpt("y", event.getY(i));
                        object.putOpt("pointIndex", i);
                        object.putOpt("pointId", event.getPointerId(i));
                        sendToUser(object);
                    }
                } else {
                    sendToUser(object);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Every event is consumed, so the view keeps receiving the rest of the gesture.
            return true;
        }
    };

    public final void sendToUser(JSONObject object) {
        room.sendMessageToUser(object.toString(), uid);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewMode {
        int MODE_CLOUD_RENDER = 1;
        int MODE_DIGITAL = 2;
    }
}
