/*
 * Stand-in for the AI agent service, the far side of an agent call, which can't be had here. It
 * logs into the in-process RTC room (the BaiduRtcRoom stand-in) as the agent user and answers what
 * the caller sends: a text ([T]:words) comes back as the agent's answer ([A]:words), a ping on the
 * data channel gets a pang, an uploaded file is acknowledged by its name once its last packet has
 * arrived, and once every caller has left the room it leaves too, which ends the
 * call. No speech, vision or language model runs. Everything it gets is kept in received, as
 * "uid:message" for user messages and "data TEXT" for data-channel packets.
 */
package com.baidu.rtc.service;

import android.content.Context;

import com.baidu.rtc.BaiduRtcRoom;
import com.baidu.rtc.IRtcEventHandler;

import agent.transport.AgentMessageChannel;
import agent2.AgentMessageProcessor;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocalAgentService extends IRtcEventHandler {
    private static final String TEXT = "[T]:";

    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    public final BaiduRtcRoom room;
    private final Set<Long> callers = new HashSet<>();
    private String upload;

    /** Joins the room of an agent instance as the agent user (the session's "cid"). */
    public LocalAgentService(Context context, String roomName, long agentUserId) {
        room = BaiduRtcRoom.initWithAppID(context, "agent-service", "");
        room.setBaiduRtcEventHandler(this);
        room.loginRtcRoomWithRoomName(roomName, agentUserId, "agent", null);
    }

    @Override
    public void onRemoteUserJoinRoom(long uid, String userInfo) {
        callers.add(uid);
    }

    @Override
    public void onRemoteUserLeaveRoom(long uid, String userInfo) {
        callers.remove(uid);
        if (callers.isEmpty()) {
            room.logoutRtcRoom();
        }
    }

    @Override
    public void onUserMessage(long uid, String message) {
        received.add(uid + ":" + message);
        if (message.startsWith(TEXT)) {
            room.sendMessageToUser(AgentMessageProcessor.PREFIX_ANSWER + message.substring(TEXT.length()), uid);
        }
    }

    @Override
    public void onRoomDataMessage(ByteBuffer message) {
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        String text = new String(bytes, 1, bytes.length - 1, StandardCharsets.UTF_8);
        received.add("data " + text);
        AgentMessageChannel.Fragment fragment = new AgentMessageChannel.Fragment(bytes);
        if (fragment.header.begin) {
            upload = fragment.meta != null && fragment.meta.isBinary() ? fragment.meta.name : null;
        }
        if (fragment.header.end && upload != null) {
            AgentMessageChannel.sendTextMessage(room, "{\"type\":\"ack\",\"data\":" + JSONObject.quote(upload) + "}");
            upload = null;
        }
        if (fragment.meta != null && fragment.meta.isJson()) {
            try {
                String payload = new String(fragment.data, fragment.offset, fragment.length, StandardCharsets.UTF_8);
                JSONObject json = new JSONObject(payload);
                if ("ping".equals(json.optString("type"))) {
                    AgentMessageChannel.sendTextMessage(room, "{\"type\":\"pang\"}");
                }
            } catch (JSONException e) {
                // not JSON: nothing to answer
            }
        }
    }

    public boolean got(String prefix) {
        synchronized (received) {
            for (String message : received) {
                if (message.startsWith(prefix)) return true;
            }
        }
        return false;
    }
}
