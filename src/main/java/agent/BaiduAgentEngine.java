/*
 * Runs an AI-agent call over an RTC room. The constructor creates the room, attaches the inner
 * RtcEventListener to it and builds an AiAgentModel that shares the room. call() validates its
 * inputs, configures media settings and logs in. Room events come back through RtcEventListener,
 * which updates agent.sessionState and forwards call-state changes and errors to the
 * AIAgentEngineCallback. setCallback must run before call(), which throws otherwise; after
 * destroy() nulls room, most public methods return without doing anything.
 */
package agent;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.baidu.rtc.BaiduRtcRoom;
import com.baidu.rtc.IRtcEventHandler;
import com.baidu.rtc.RTCVideoView;
import com.baidu.rtc.RtcParameterSettings;
import com.baidu.rtc.agent.AIAgentEngine;
import com.baidu.rtc.agent.AIAgentEngineCallback;
import com.baidu.rtc.agent.AiAgentModel;
import com.baidu.rtc.base.log.Logger;
import com.baidu.rtc.model.Constants;
import com.webrtc.Logging;

import java.nio.ByteBuffer;

import org.json.JSONObject;

public class BaiduAgentEngine extends AIAgentEngine {

    public static final String LOG_TAG = "agt_impl";
    /**
     * Both this constant and FALLBACK_SIGNAL_URL read the "agent.signal.url" system property
     * first, so when that property is set they hold the same value; the literal is used only when
     * it is absent.
     */
    public static final String US_SIGNAL_URL = System.getProperty("agent.signal.url", "ws://203.0.113.1:8820/janus");
    public static final String FALLBACK_SIGNAL_URL = System.getProperty("agent.signal.url", "ws://203.0.113.2:8820/janus");
    public static final String DEFAULT_SIGNAL_URL = FALLBACK_SIGNAL_URL;

    public AIAgentEngineParams params;
    public BaiduRtcRoom room;
    public RtcEventListener eventHandler;
    public Context context;
    public AIAgentEngineCallback callback;
    public AiAgentModel agent;

    /**
     * params must be non-null here because params.appId is read at once, even though validateCall
     * checks params for null later.
     */
    public BaiduAgentEngine(Context context, AIAgentEngineParams params) {
        this.context = context;
        this.params = params;
        this.eventHandler = new RtcEventListener();
        room = BaiduRtcRoom.initWithAppID(context, params.appId, "");
        room.setBaiduRtcEventHandler(eventHandler);
        agent = new AiAgentModel(context, this.params, room);
    }

    @Override
    public void setCallback(AIAgentEngineCallback callback) {
        this.callback = callback;
    }

    @Override
    public void call(String token, long agentInstanceId) {
        // The callback is checked first because validateCall reports every failure through
        // callback.onError.
        if(callback == null){
            throw new RuntimeException("setCallback = null!");
        }

        // On failure the error has already been reported, and nothing is configured or logged in.
        if(!validateCall(token,agentInstanceId)){
            return;
        }
        if(params.verbose){
            BaiduRtcRoom.setVerbose(true);
        }
        agent.token = token;
        agent.agentInstanceId = agentInstanceId;
        // The room name is the decimal text of the instance id (12345 becomes "12345"), and the
        // same id is the login user id at the room login call.
        agent.roomName = agentInstanceId + "" ;
        // updateSessionInfo must run before conversationId and videoChannelId are read, because
        // the listener copies them to filter incoming messages and joins.
        agent.updateSessionInfo(params.context);
        eventHandler.remoteUserId = agent.conversationId;
        eventHandler.peerUserId = agent.videoChannelId;
        agent.setStorageDir(context.getFilesDir().getAbsolutePath());
        if(params.dumpAudioInput){
            agent.openAudioOutput();
        }
        RtcParameterSettings settings = RtcParameterSettings.getDefaultSettings();
        // Only the "voiceChat" workflow changes media flags: no local video, data and remote video
        // on, audio at 16 * 1000 = 16000 Hz with the configured codec, and region "en" switches
        // the signal server before login.
        if(TextUtils.equals("voiceChat", params.workflow)){
            settings.HasVideo = false; //语音通话
            settings.HasData = true;
            settings.HasRemoteVideo = true;
            settings.AudioFrequency = 16 * 1000;
            settings.AudioCodec = params.audioCodec;
            if(TextUtils.equals("en",params.regionServer)){
                room.setSignalServerURL(US_SIGNAL_URL);
                Logging.d(LOG_TAG,"setSignalServerURL usa url");
            }else if(TextUtils.equals("ja",params.regionServer)){
                Logging.d(LOG_TAG,"setSignalServerURL japan url");
            }else if(TextUtils.equals("ru", params.regionServer)){
                Logging.d(LOG_TAG,"setSignalServerURL russia url");
            }
        }

        // Only a positive source overrides the default; 0 or a negative value keeps the default
        // source.
        if(params.inputAudioSource > 0){
            settings.AudioSource = params.inputAudioSource;
        }

        // Auto-subscribe is turned off for terminal TTS; validateCall has already made sure a
        // TTSService is registered.
        if(params.enableTerminalTTS){
            settings.AutoSubScribe = false;
        }

        Constants.LoginOptions options = new Constants.LoginOptions();
        options.tokenStr = token;


        if(params.enableExternalAudioInput){
            room.enableExternalAudioRecord(true);
        }

        if(params.enableExternalAudioOutput){
            room.enableExternalAudioRender(true);
        }


        // Settings are applied, and the agent gets the callback, before login so that events
        // caused by the login reach it.
        room.setParamSettings(settings, RtcParameterSettings.RtcParamSettingType.RTC_PARAM_SETTINGS_ALL);
        agent.setCallback(callback);
        room.setEngineStateStatistics(false);
        room.enableStatsToServer(false, "online");
        // Login is asynchronous; its outcome arrives through RtcEventListener callbacks.
        room.loginRtcRoomWithRoomName(agent.roomName, agent.agentInstanceId, "Android.agent", options); // 登陆
    }

    @Override
    public void hangup() {
        // Hangup leaves the room but keeps the room object, so destroy() is still needed to
        // release it.
        stopCameraPreview();
        if(room != null){
            room.logoutRtcRoom();
            agent.stopPing();
            Logger.d(LOG_TAG,"hangup~");
        }
    }

    @Override
    public void destroy() {
        // The agent is released before the room. Only room is nulled, so the methods guarded on
        // agent, such as uploadFile, still reach it.
        if(agent != null){
            agent.destroy();
        }
        if(room != null){
            room.destroy();
            room = null;
            Logger.d(LOG_TAG,"destroy~");
        }

        eventHandler = null;
        callback = null;
    }

    @Override
    public void interrupt() {
        if(room == null)  return;
        // Agent playback is muted first; then the "[B]:" marker is sent to user id 0.
        agent.mutePlayForAWhile();
        room.sendMessageToUser("[B]:", 0);
    }

    @Override
    public void sendTextToAIAgent(String text) {
        if(room == null)  return;
        agent.sendText(text);
    }

    @Override
    public void sendTextToAIAgentAndInterrupt(String text) {
        if(room == null)  return;
        // Differs from sendTextToAIAgent only in calling agent.sendQuery instead of
        // agent.sendText.
        agent.sendQuery(text);
    }

    @Override
    public void sendTextToTTS(String text) {
        if(room == null)  return;
        agent.sendTts(text);
    }

    @Override
    public void sendMessage(String msg) {
        if(room == null)  return;
        agent.sendUserText(msg);
    }

    @Override
    public void sendCommand(String command) {
        if(room == null)  return;
        agent.sendCommand(command);
    }

    @Override
    public void mutePlayback(boolean isMute) {
        if(room == null)  return;
        // The mute state is recorded on the agent as well as applied to the room speaker.
        agent.speakerMuted = isMute;
        room.muteSpeaker(isMute);
        Logging.d(LOG_TAG,"mutePlayback, isMute:"+isMute);
    }

    @Override
    public void muteMic(boolean isMute) {
        if(room == null)  return;
        room.muteMicphone(isMute);
    }

    @Override
    public void switchToSpeaker(boolean enable) {
        if(room == null)  return;
        room.setEnableSpeakerphone(enable);
    }

    @Override
    public void sendFunctionCallResult(String sessionId, String data) {
        if(room == null)  return;
        // For sessionId "s1" and data "done" this sends "[F]:" followed by a JSON object with
        // session_id "s1", result "ok" and message "done". Null or empty data leaves out message,
        // result is always "ok", and JSON exceptions are printed and swallowed.
        try {
            JSONObject object = new JSONObject();
            object.put("session_id", sessionId);
            object.put("result", "ok");
            if (!TextUtils.isEmpty(data)) {
                object.put("message", data);
            }
            String res = object.toString();
            Logging.d(LOG_TAG,"sendFunctionCallResult, res:"+res);
            room.sendMessageToUser("[F]:"+res, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void registerExternalTTS(com.baidu.rtc.agent.Constants.TTSService ttsService) {
        // With enableTerminalTTS set, this must be called before call(), or validateCall rejects
        // the call with error 400.
        if(agent != null){
            agent.ttsService = ttsService;
        }
    }

    @Override
    public boolean uploadFile(String filePath, int fileType) {
        // Returns false when there is no agent; otherwise it returns the agent's upload result,
        // passing null as the third argument.
        return agent != null && agent.uploadFile(filePath, fileType, null);
    }

    @Override
    public void setCloudRenderDisplay(ViewGroup view, ViewGroup.LayoutParams params, RTCVideoView.ScalingType type) {
        if(agent != null){
            // The cloud-render view goes to the agent's videoSender; setDigitalDisplay uses
            // screenSender instead.
            agent.videoSender.setView(view, params, type);
        }
    }

    @Override
    public void setDigitalDisplay(ViewGroup view, ViewGroup.LayoutParams params, RTCVideoView.ScalingType type) {
        if(agent != null){
            agent.screenSender.setView(view, params, type);
        }
    }

    @Override
    public void updateEnhanceQuery(String floorId, String title, String context) {
        if(agent != null){
            agent.sendEnhanceQuery(floorId, title, context);
        }
    }

    @Override
    public void pushAudioFrame(byte[] audioData, long timestamp, int audioFormat, int sampleRate) {
        if(room == null)  return;
        // Frames are dropped unless uplinkState equals 3, the value that onMediaStateChanged
        // copies from the room; warning 700 sets it to -1, which stops pushes.
        if(agent.sessionState.uplinkState != 3) return;
        room.pushExternalAudioFrame(audioData, timestamp, audioFormat, sampleRate);
    }

    @Override
    public void pushAudioFrame(ByteBuffer buffer, long timestamp, int audioFormat, int sampleRate) {
        if(room == null)  return;
        if(agent.sessionState.uplinkState != 3) return;
        room.pushExternalAudioFrame(buffer, timestamp, audioFormat, sampleRate);
    }

    @Override
    public void startCameraPreview() {
        if(room == null)  return;
        // Camera id 0 is always selected on start. The cameraOpen flag set here is what
        // switchCamera checks.
        room.setCameraID(0);
        room.startPreview();
        agent.cameraOpen = true;
        agent.startCameraTask();
        Logging.d(LOG_TAG,"startCameraPreview");
    }

    @Override
    public void stopCameraPreview() {
        if(room == null)  return;
        room.stopPreview();
        // Stopping reverses the start steps: preview, then the camera task, then the flag.
        agent.stopCameraTask();
        agent.cameraOpen = false;
        Logging.d(LOG_TAG,"stopCameraPreview");
    }

    @Override
    public void setLocalVideoView(RTCVideoView view) {
        // A null view is ignored; otherwise the view is stored on the agent and also set as the
        // room's local display.
        if(room == null || view == null)  return;
        agent.videoView = view;
        room.setLocalDisplay(view);
    }

    @Override
    public void switchCamera(){
        // Switching is refused until startCameraPreview has set cameraOpen.
        if(room == null || !agent.cameraOpen)  return;
        room.switchCamera();
        Logging.d(LOG_TAG,"switchCamera");
    }

    // -------------------------------------------------------------------------

    public class RtcEventListener extends IRtcEventHandler {

        /**
         * -1 means call() has not yet copied the conversation and video-channel ids. The join
         * check relies on remoteUserId > 0 to tell whether it is set.
         */
        public long remoteUserId = -1;
        public long peerUserId = -1;

        @Override
        public void onError(int err, String msg, Bundle info) {
            super.onError(err, msg, info);
            Logger.d(LOG_TAG,"onError code:"+err+", msg:"+msg);
            // Any room error first reports call state 2 and then forwards the original code,
            // message and bundle.
            if(callback != null){
                callback.onCallStateChange(2);
            }
            if(callback != null){
                callback.onError(err, msg, info);
            }
        }

        @Override
        public void onWarning(int warn, String msg, Bundle info) {
            super.onWarning(warn, msg, info);
            // Only warning 700 changes state: it reports call state 2 and resets both link states
            // to -1.
            if(warn == 700){
                if(callback != null){
                    callback.onCallStateChange(2);
                }
                agent.sessionState.uplinkState = -1;
                agent.sessionState.downlinkState = -1;
            }
            Logger.d(LOG_TAG,"onWarning code:"+warn+", msg:"+msg);
        }

        @Override
        public void onMediaStateChanged(boolean isSend, int state) {
            super.onMediaStateChanged(isSend, state);
            Logger.d(LOG_TAG,"onMediaStateChanged uplink:"+isSend+", state:"+state);
            // isSend selects whether the uplink or the downlink state is updated.
            if(isSend){
                agent.sessionState.uplinkState = state;
            }else {
                agent.sessionState.downlinkState = state;
            }
            Logger.d(LOG_TAG,"onMediaStateChanged uplink:"+isSend+", state:"+state+", "+agent.sessionState.toString());
            // Each media change made while the session counts as connected reports call state 1
            // again and calls startPingTask again.
            if(agent.sessionState.isConnected()){
                if(callback != null){
                    callback.onCallStateChange(1);
                }
                agent.startPingTask();
            }
        }

        @Override
        public void onConnectionStateChanged(int state, int reason) {
            super.onConnectionStateChanged(state, reason);
            Logger.d(LOG_TAG,"onConnectionStateChanged state:"+state+",reason:"+reason);
            if(callback != null){
                callback.onConnectionStateChange(state);
            }
        }

        @Override
        public void onRoomDisbanded(long roomId) {
            super.onRoomDisbanded(roomId);
            Logger.d(LOG_TAG,"onRoomDisbanded roomId:"+roomId);
            // A disbanded room is reported as connection state 1, call state 2 and error 500, with
            // a bundle built from 900 that also carries room_id.
            if(callback != null){
                callback.onConnectionStateChange(1);
                callback.onCallStateChange(2);
                Bundle info = AiAgentModel.buildBundle(900,"onRoomDisbanded");
                info.putLong("room_id",roomId);
                callback.onError(500, "room onRoomDisbanded", info);
            }
        }

        @Override
        public void onUserKickOff(long userId) {
            super.onUserKickOff(userId);
            Logger.d(LOG_TAG,"onUserKickOff kick off: "+userId);
            // Only a kick of this engine's own login id (agentInstanceId) is reported; other kicks
            // are only logged.
            if(userId == agent.agentInstanceId){
                callback.onConnectionStateChange(1);
                callback.onCallStateChange(2);
                Bundle info = AiAgentModel.buildBundle(901,"onUserKickOff");
                callback.onError(500, "onUserKickOff", info);
            }
        }

        public void onRoomDataMessage(ByteBuffer message) {
            // Data-channel payloads are passed to the agent as they arrive.
            agent.sendByteBuffer(message);
        }

        public void onUserMessage(long uid,String message) {
            // Messages from any uid other than the conversation id are logged and dropped, and so
            // are all messages when no callback is set.
            if(uid != remoteUserId){
                Logger.d(LOG_TAG,"onUserMessage: "+uid+","+remoteUserId+",message:"+message);
                return;
            }
            if(callback == null) return;
            agent.sendSignal(uid,message);
        }

        public void onRemoteUserJoinRoom(long uid,String userInfo) {
            Logger.d(LOG_TAG,"onRemoteUserJoinRoom: "+uid+",name:"+userInfo);
            // With remoteUserId 10, video channel 20 and screen channel 30, a join by uid 40
            // reports error 500 with bundle code 902; the join is still processed below.
            if(remoteUserId !=uid && remoteUserId>0 && uid != agent.videoChannelId && uid != agent.screenChannelId){
                Bundle info = AiAgentModel.buildBundle(902,"too many user");
                callback.onError(500, "too many user", info);
            }
            // Joins by the video or screen channel are handed to the agent to set up their media.
            if(uid == agent.videoChannelId || uid == agent.screenChannelId){
                agent.dispatchMedia(uid,userInfo);
            }
            // Device info is sent only when the conversation user joins.
            if(remoteUserId == uid)
                agent.sendDeviceInfo();
        }

        public void onRemoteUserLeaveRoom(long uid,String userInfo) {
            Logger.d(LOG_TAG,"onRemoteUserLeaveRoom: "+uid+",name:"+userInfo);
        }

    }

    /**
     * Checks run in order and the first failure reports its error and returns false: 401 for
     * missing params, an empty token or an id of 0 or less; 400 for a missing room or missing TTS
     * registration. callback must be non-null, which call() ensures.
     */
    public final boolean validateCall(String token,long agentInstanceId){
        if(params == null){
            callback.onError(401,"config is null",null);
            return false;
        }
        if(TextUtils.isEmpty(token)){
            callback.onError(401,"token is null",null);
            return false;
        }
        if(agentInstanceId <= 0){
            callback.onError(401,"instanceId is invalid",null);
            return false;
        }
        if(room == null){
            callback.onError(400, "error init BaiduRtcRoom" ,null);
            return false;
        }
        if(params.enableTerminalTTS && agent.ttsService == null){
            callback.onError(400, "error enableTerminalTTS = true, but TTSService not register" ,null);
            return false;
        }
        return true;
    }
}
