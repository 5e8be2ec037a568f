/* Stand-in for the RTC room SDK's event handler: the room calls these on the main thread. */
package com.baidu.rtc;

import android.os.Bundle;

import java.nio.ByteBuffer;

public abstract class IRtcEventHandler {
    public void onError(int err, String msg, Bundle info) {
    }

    public void onWarning(int warn, String msg, Bundle info) {
    }

    public void onMediaStateChanged(boolean isSend, int state) {
    }

    public void onConnectionStateChanged(int state, int reason) {
    }

    public void onRoomDisbanded(long roomId) {
    }

    public void onUserKickOff(long userId) {
    }

    public void onRoomDataMessage(ByteBuffer message) {
    }

    public void onUserMessage(long uid, String message) {
    }

    public void onRemoteUserJoinRoom(long uid, String userInfo) {
    }

    public void onRemoteUserLeaveRoom(long uid, String userInfo) {
    }
}
