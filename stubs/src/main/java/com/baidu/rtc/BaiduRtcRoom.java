/*
 * Stand-in for the RTC room SDK; no registry serves it and there is no media server here. Rooms
 * live in this process: rooms logged in under the same name see each other join and leave, and
 * get each other's user messages (user id 0 means everyone else) and data messages through their
 * event handlers, all on the main thread. Login reports the connection and the uplink; the
 * downlink connects once another user is in the room. It logs what the app sends, and hands pushed
 * external audio to the audio frame observer as processed record frames. No media flows.
 */
package com.baidu.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.rtc.model.Constants;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaiduRtcRoom {
    private static final String TAG = "BaiduRtcRoom";
    private static final int CONNECTION_DISCONNECTED = 1;
    private static final int CONNECTION_CONNECTING = 2;
    private static final int CONNECTION_CONNECTED = 3;
    private static final int MEDIA_CONNECTED = 3;
    private static final int PCM_16BIT = 2;
    private static final Map<String, List<BaiduRtcRoom>> ROOMS = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String appId;
    private IRtcEventHandler eventHandler;
    private Constants.IAudioFrameObserve audioFrameObserver;
    private RtcParameterSettings settings = RtcParameterSettings.getDefaultSettings();
    private String signalServerURL;
    private boolean externalAudioRecord;
    private String roomName;
    private long userId;
    private String displayName;

    protected BaiduRtcRoom(String appId) {
        this.appId = appId;
    }

    public static BaiduRtcRoom initWithAppID(Context context, String appId, String token) {
        return new BaiduRtcRoom(appId);
    }

    /** The stand-in always logs. */
    public static void setVerbose(boolean verbose) {
    }

    public void setBaiduRtcEventHandler(IRtcEventHandler handler) {
        eventHandler = handler;
    }

    public void setSignalServerURL(String url) {
        signalServerURL = url;
    }

    public void enableExternalAudioRecord(boolean enable) {
        externalAudioRecord = enable;
    }

    public void enableExternalAudioRender(boolean enable) {
        Log.d(TAG, "enableExternalAudioRender " + enable);
    }

    public void setParamSettings(RtcParameterSettings settings, RtcParameterSettings.RtcParamSettingType type) {
        this.settings = settings;
    }

    /** No statistics are collected: there is no server to send them to. */
    public void setEngineStateStatistics(boolean enable) {
    }

    public void enableStatsToServer(boolean enable, String env) {
    }

    /**
     * Login never fails here and never contacts the signal server, whose URL is only logged;
     * connection and uplink events are posted at once, and the downlink is reported only when a
     * room in this process has already logged in under the same name.
     */
    public boolean loginRtcRoomWithRoomName(String roomName, long userId, String displayName,
                                            Constants.LoginOptions options) {
        Log.d(TAG, "login app " + appId + ", room " + roomName + ", user " + userId + " (" + displayName
                + "), signal " + signalServerURL + ", video " + settings.HasVideo + ", data " + settings.HasData
                + ", audio " + settings.AudioCodec + "/" + settings.AudioFrequency);
        this.roomName = roomName;
        this.userId = userId;
        this.displayName = displayName;
        deliver(this, h -> {
            h.onConnectionStateChanged(CONNECTION_CONNECTING, 0);
            h.onConnectionStateChanged(CONNECTION_CONNECTED, 0);
            h.onMediaStateChanged(true, MEDIA_CONNECTED);
        });
        List<BaiduRtcRoom> members;
        synchronized (ROOMS) {
            members = others();
            ROOMS.computeIfAbsent(roomName, name -> new ArrayList<>()).add(this);
        }
        for (BaiduRtcRoom other : members) {
            deliver(this, h -> h.onRemoteUserJoinRoom(other.userId, other.displayName));
            deliver(other, h -> h.onRemoteUserJoinRoom(userId, displayName));
            deliver(this, h -> h.onMediaStateChanged(false, MEDIA_CONNECTED));
            deliver(other, h -> h.onMediaStateChanged(false, MEDIA_CONNECTED));
        }
        return true;
    }

    public void logoutRtcRoom() {
        Log.d(TAG, "logout");
        leave();
        for (BaiduRtcRoom other : others()) {
            deliver(other, h -> h.onRemoteUserLeaveRoom(userId, displayName));
        }
        deliver(this, h -> h.onConnectionStateChanged(CONNECTION_DISCONNECTED, 0));
    }

    public void destroy() {
        leave();
        eventHandler = null;
        audioFrameObserver = null;
    }

    public void sendMessageToUser(String message, long userId) {
        Log.d(TAG, "sendMessageToUser " + userId + ": " + message);
        for (BaiduRtcRoom other : receivers(userId)) {
            deliver(other, h -> h.onUserMessage(this.userId, message));
        }
    }

    /**
     * Data reaches only rooms in this process with the same name, and the reliable flag is
     * ignored; each receiver gets its own buffer wrapping one shared copy of the bytes.
     */
    public void sendDataMessage2(byte[] data, long userId, boolean reliable) {
        Log.d(TAG, "sendDataMessage " + data.length + " bytes");
        byte[] copy = data.clone();
        for (BaiduRtcRoom other : receivers(userId)) {
            deliver(other, h -> h.onRoomDataMessage(ByteBuffer.wrap(copy)));
        }
    }

    private void leave() {
        synchronized (ROOMS) {
            if (ROOMS.containsKey(roomName)) ROOMS.get(roomName).remove(this);
        }
    }

    private List<BaiduRtcRoom> others() {
        List<BaiduRtcRoom> list = new ArrayList<>();
        synchronized (ROOMS) {
            for (BaiduRtcRoom room : ROOMS.getOrDefault(roomName, new ArrayList<>())) {
                if (room != this) list.add(room);
            }
        }
        return list;
    }

    private List<BaiduRtcRoom> receivers(long userId) {
        List<BaiduRtcRoom> list = others();
        if (userId != 0) list.removeIf(room -> room.userId != userId);
        return list;
    }

    private interface Event {
        void on(IRtcEventHandler handler);
    }

    private static void deliver(BaiduRtcRoom room, Event event) {
        room.mainHandler.post(() -> {
            if (room.eventHandler != null) event.on(room.eventHandler);
        });
    }

    public void muteSpeaker(boolean mute) {
        Log.d(TAG, "muteSpeaker " + mute);
    }

    public void muteMicphone(boolean mute) {
        Log.d(TAG, "muteMicphone " + mute);
    }

    public void setEnableSpeakerphone(boolean enable) {
        Log.d(TAG, "setEnableSpeakerphone " + enable);
    }

    public void setCameraID(int cameraId) {
        Log.d(TAG, "setCameraID " + cameraId);
    }

    public void startPreview() {
        Log.d(TAG, "startPreview");
    }

    public void stopPreview() {
        Log.d(TAG, "stopPreview");
    }

    public void switchCamera() {
        Log.d(TAG, "switchCamera");
    }

    /**
     * This is only logged, so the view never shows video here.
     */
    public void setLocalDisplay(RTCVideoView view) {
        Log.d(TAG, "setLocalDisplay " + view);
    }

    public void setRemoteDisplay(RTCVideoView view, long userId) {
        Log.d(TAG, "setRemoteDisplay " + userId);
    }

    public void registerAudioFrameObserver(Constants.IAudioFrameObserve observer) {
        audioFrameObserver = observer;
    }

    /**
     * The timestamp is ignored, and the bytes reach the observer unchanged and synchronously on
     * the pushing thread, as a processed record frame with no processing applied.
     */
    public void pushExternalAudioFrame(byte[] data, long timestamp, int sampleRate, int channels) {
        if (externalAudioRecord && audioFrameObserver != null) {
            audioFrameObserver.onRecordProcessedAudioFrame(new RTCAudioSamples(PCM_16BIT, channels, sampleRate, data, null));
        }
    }

    public void pushExternalAudioFrame(ByteBuffer buffer, long timestamp, int sampleRate, int channels) {
        if (externalAudioRecord && audioFrameObserver != null) {
            byte[] data = new byte[buffer.remaining()];
            buffer.duplicate().get(data);
            audioFrameObserver.onRecordProcessedAudioFrame(new RTCAudioSamples(PCM_16BIT, channels, sampleRate, data, buffer));
        }
    }
}
