/*
 * Drives one AI agent session on top of a BaiduRtcRoom. Requests go out as prefixed strings
 * through sendMessageToUser, JSON replies come back through dataChannelCallback, and engine events
 * arrive through engineListener. Repeating work (ping, camera open/close notices, periodic
 * snapshots) is queued on taskScheduler, while image uploads run one after another on a
 * single-thread executor. User and agent speaking state is merged from server events and from
 * local audio frame analysis, and is deduplicated before it reaches the callback. setCallback must
 * be called before the audio observer does anything, because its handlers return while callback is
 * null; destroy tears the pieces down.
 */
package com.baidu.rtc.agent;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.rtc.BaiduRtcRoom;
import com.baidu.rtc.RTCAudioSamples;
import com.baidu.rtc.RTCVideoView;
import com.baidu.rtc.base.log.Logger;
import com.baidu.rtc.ndk.NdkPhoenix;
import com.baidu.rtc.utils.FileUtils;
import com.webrtc.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

import agent2.AgentMessageProcessor;
import agent2.ConnectionState;
import agent2.RemoteVideoBinder;
import scheduling.CountedRunnable;
import scheduling.TaskScheduler;
import agent.transport.AgentMessageChannel;
import agent.transport.VoiceActivityDetector;

public class AiAgentModel {
    public static final String LOG_TAG = "agt_model";
    public static final String SOURCE_NAME = "Android" + ".agent";
    public static final int KIND_CLOUD_RENDER = 1;
    public static final int KIND_DIGITAL = 2;
    public static final int KIND_THREE = 3;
    public static final int DEFAULT_CHANNEL_ID = 99999;
    /**
     * Upper bound for uploadFile expiry, 180 seconds; larger requests are clamped to it.
     */
    public static final int MAX_EXPIRE_SECONDS = 3 * 60;
    /**
     * Initial delay passed to every taskScheduler.addTask call in this class.
     */
    public static final int DEFAULT_DELAY_MS = 1000;
    public String token;
    public String roomName;
    public long conversationId;
    /**
     * Stays -1 until updateSessionInfo sees a positive uid; sendQuery sends it as
     * ai_agent_instance_id.
     */
    public long agentInstanceId = -1;
    /**
     * dispatchMedia routes channel 3 to videoSender and screenChannelId (99999 unless changed) to
     * screenSender.
     */
    public long videoChannelId = 3;
    public long screenChannelId = DEFAULT_CHANNEL_ID;
    public Handler handler;
    public String extraInfo;
    public Context context;
    public String storageDir;
    public AIAgentEngineCallback callback;
    public AgentMessageChannel dataChannel;
    public AgentMessageProcessor fileUploader;
    public AIAgentEngine.AIAgentEngineParams params;
    public BaiduRtcRoom rtcRoom;
    public VoiceActivityDetector userAudioState;
    public VoiceActivityDetector agentAudioState;
    /**
     * Last user state reported (0 before any report, 1 stopped, 2 speaking); repeated reports of
     * the same state are dropped by comparing against it.
     */
    public int lastUserAudioState = 0;
    public int lastAgentAudioState = 0;
    /**
     * Read by isVisionMode and SnapShotTask; while true, ack replies are not reported as upload
     * status.
     */
    public boolean cameraOpen = false;
    public RemoteVideoBinder videoSender;
    public RemoteVideoBinder screenSender;
    public RTCVideoView videoView;
    /**
     * Single thread, so queued uploads run strictly one at a time in submission order.
     */
    public ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Opened only by openAudioOutput; each processed record frame's raw bytes are appended to it.
     */
    public FileOutputStream audioOutputStream;
    public TaskScheduler taskScheduler;
    public ConnectionState sessionState = new ConnectionState();
    public Constants.TTSService ttsService;
    /**
     * When true, mutePlayForAWhile leaves the speaker untouched.
     */
    public boolean speakerMuted = false;

    public AiAgentModel(Context context, AIAgentEngine.AIAgentEngineParams params, BaiduRtcRoom rtcRoom) {
        this.context = context;
        this.params = params;
        this.conversationId = -1;

        this.rtcRoom = rtcRoom;
        this.taskScheduler = new TaskScheduler();
        // dataChannelCallback is already assigned here, because Java runs every field initializer
        // before the constructor body, wherever the field is declared; the same holds for
        // engineListener further down.
        this.dataChannel = new AgentMessageChannel(taskScheduler, dataChannelCallback);

        this.handler = new Handler(Looper.getMainLooper());
        this.agentAudioState = new VoiceActivityDetector(false, VoiceActivityDetector.DEFAULT_THRESHOLD);
        // The user detector is built with an explicit threshold of 80, while the agent detector
        // uses the detector's default.
        this.userAudioState = new VoiceActivityDetector(true, 80);
        this.fileUploader = new AgentMessageProcessor(handler, engineListener, params);
        this.videoSender = new RemoteVideoBinder(context, KIND_CLOUD_RENDER);
        this.screenSender = new RemoteVideoBinder(context, KIND_DIGITAL);

        Log.d(LOG_TAG, "config:" + params.toString());
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes, or null if the digest could not be
     * computed.
     */
    public static String md5(String string) {
        String str = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes());
            byte[] byteArray = md.digest();
            StringBuilder md5Buffer = new StringBuilder();
            for (byte b : byteArray) {
                // Masking with 0xFF removes sign extension, and single-digit results are
                // zero-padded, so byte 0x0A becomes "0a" and every byte yields two characters.
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) {
                    md5Buffer.append('0');
                }
                md5Buffer.append(hex);
            }
            str = md5Buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    public static Bundle buildBundle(int code, String msg) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        bundle.putString("msg", msg);
        return bundle;
    }

    /**
     * Validates an image path before upload and returns 0 or a code: 1001 no extension, 1002
     * extension not JPEG/JPG/PNG in any case, 1003 larger than the size limit, 1000 if the size
     * check throws.
     */
    public static int checkFileFormat(String path) {
        String extension = "";
        int index = path.lastIndexOf('.');
        // index > 0 makes a name that is only a leading dot (".png") count as having no extension;
        // only the text after the last dot is used, so "a.tar.png" yields "png".
        if (index > 0) {
            extension = path.substring(index + 1);
        }
        if (TextUtils.isEmpty(extension)) {
            Logging.d(LOG_TAG, "checkFileFormatValid no file extension");
            return 1001;
        }
        Logging.d(LOG_TAG, "checkFileFormatValid ext:" + extension);
        boolean isValid = false;
        String[] formats = new String[]{"JPEG", "JPG", "PNG"};
        for (String fmt : formats) {
            if (extension.toUpperCase().equals(fmt)) {
                isValid = true;
            }
        }
        if (!isValid) {
            Logging.d(LOG_TAG, "checkFileFormatValid invalid file extension");
            return 1002;
        }
        try {
            File file = new File(path);
            // 10 * 1024 * 1000 = 10,240,000 bytes; a file of exactly that size still passes.
            if (file.length() > (10 * 1024 * 1000)) {
                Logging.d(LOG_TAG, "checkFileFormatValid file size too large! " + file.length());
                return 1003;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logging.d(LOG_TAG, "checkFileFormatValid file not found, path: " + path);
            return 1000;
        }
        return 0;
    }

    /**
     * Receives events from fileUploader and routes them back into this model's state and callback.
     */
    public AgentMessageProcessor.EngineController engineListener = new AgentMessageProcessor.EngineController() {
        // Computed on the first level-1 license request and reused afterwards.
        public String deviceId;

        // from 2 is logged as client and any other value as server, in both state handlers these
        // methods forward to.
        @Override
        public void updateAsrState(int state, int from) {
            onUserAudioStateChange(state, from);
        }

        @Override
        public void updateTtsState(int state, int from) {
            onAgentAudioStateChange(state, from);
        }

        @Override
        public void interruptTts() {
            mutePlayForAWhile();
        }

        @Override
        public void speakText(String text) {
            // Speech is produced here only when terminal TTS is enabled and a TTS service is set.
            if (ttsService != null && params.enableTerminalTTS) {
                ttsService.onStart(text);
            }
        }

        @Override
        public boolean isVisionMode() {
            return cameraOpen;
        }

        @Override
        public void setLicenseState(int level, String msg) {
            // Level 1 requests activation: the device id is the MD5 of NdkPhoenix device info, and
            // the request goes out only when appId, licenseKey, userId and the device id are all
            // non-empty.
            if (level == 1) {
                if (TextUtils.isEmpty(deviceId)) {
                    String str = NdkPhoenix.getDeviceInfo(context);
                    deviceId = md5(str);
                }
                if (TextUtils.isEmpty(params.appId)
                        || TextUtils.isEmpty(params.licenseKey)
                        || TextUtils.isEmpty(params.userId)
                        || TextUtils.isEmpty(deviceId)) {
                    Logging.d(LOG_TAG, "onAgentLicenseInput fail, invalid params");
                } else {
                    activateLicense(deviceId);
                }
            } else if (level == 2) {
                // Level 2 carries the result: a message starting with [PASS] reports status 0, and
                // anything else reports 402 plus an error.
                Logging.d(LOG_TAG, "onAgentLicense, msg:" + msg);
                if (msg.startsWith("[PASS]")) {
                    callback.onLicenseStatus(0);
                } else {
                    callback.onLicenseStatus(402);
                    callback.onError(402, "License fail", new Bundle());
                }
            }
        }
    };

    /**
     * Sends devId, uId and licKey as JSON behind the [E]:[LIC]:[ACTIVE]: prefix; a JSON failure is
     * only printed.
     */
    public final void activateLicense(String deviceId) {
        try {
            JSONObject json = new JSONObject();
            json.put("devId", deviceId);
            json.put("uId", params.userId);
            json.put("licKey", params.licenseKey);
            rtcRoom.sendMessageToUser("[E]:[LIC]:[ACTIVE]:" + json.toString(), 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Payload for each ping tick is {type: ping, data: current millis}; a reply of type pang ends
     * the ping task.
     */
    public final Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject json = new JSONObject();
                json.put("type", "ping");
                json.put("data", System.currentTimeMillis());
                String jsonStr = json.toString();
                AgentMessageChannel.sendTextMessage(rtcRoom, jsonStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public final Runnable openCameraRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject json = new JSONObject();
                json.put("type", "vision");
                json.put("data", "open_camera");
                json.put("timestamp", System.currentTimeMillis());
                String jsonStr = json.toString();
                AgentMessageChannel.sendTextMessage(rtcRoom, jsonStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Single shared SnapShotTask, scheduled repeatedly by startCameraTask after the open_camera
     * notices finish.
     */
    public final Runnable snapshotRunnable = new SnapShotTask(this);

    public void startPingTask() {
        // Passes a count of 25 to CountedRunnable; onComplete stops the ping type, and a pang
        // reply stops it earlier through stopPingTask.
        CountedRunnable task = new CountedRunnable(TaskScheduler.TYPE_PING, 25, pingRunnable) {
            @Override
            public void onComplete() {
                taskScheduler.stopTask(TaskScheduler.TYPE_PING);
            }
        };
        taskScheduler.addTask(TaskScheduler.TYPE_PING, task, DEFAULT_DELAY_MS);
        // pendingState is set to 2 while pinging and to 3 when pang arrives; uploadFile only logs
        // it.
        sessionState.pendingState = 2;
        Logging.d(LOG_TAG, "startSendPingTask task");
    }

    public void startCameraTask() {
        // Two stages: a count-3 task sends open_camera, and its onComplete stops that task and
        // only then adds the snapshot task with count -1.
        CountedRunnable videoTask = new CountedRunnable(TaskScheduler.TYPE_VIDEO_STREAM, 3, openCameraRunnable) {
            @Override
            public void onComplete() {
                taskScheduler.stopTask(TaskScheduler.TYPE_VIDEO_STREAM);
                // Set up Screen Shot Task
                CountedRunnable task = new CountedRunnable(TaskScheduler.TYPE_SCREEN_SHOT, -1, snapshotRunnable) {
                    @Override
                    public void onComplete() {}
                };
                taskScheduler.addTask(TaskScheduler.TYPE_SCREEN_SHOT, task, DEFAULT_DELAY_MS);
                Logging.d(LOG_TAG, "startCameraSaveTask, SCREEN_SHOT_TASK");
            }
        };
        taskScheduler.addTask(TaskScheduler.TYPE_VIDEO_STREAM, videoTask, DEFAULT_DELAY_MS);
        Logging.d(LOG_TAG, "startCameraSaveTask, VIDEO_STREAM_TASK");
    }

    public void stopCameraTask() {
        // The snapshot task is stopped first so no new captures start while close_camera is being
        // sent by a count-2 task.
        taskScheduler.stopTask(TaskScheduler.TYPE_SCREEN_SHOT);
        Runnable closeRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("type", "vision");
                    json.put("data", "close_camera");
                    json.put("timestamp", System.currentTimeMillis());
                    String jsonStr = json.toString();
                    AgentMessageChannel.sendTextMessage(rtcRoom, jsonStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        CountedRunnable closeTask = new CountedRunnable(TaskScheduler.TYPE_VIDEO_STREAM_CLOSE, 2, closeRunnable) {
            @Override
            public void onComplete() {
                taskScheduler.stopTask(TaskScheduler.TYPE_VIDEO_STREAM_CLOSE);
            }
        };
        taskScheduler.addTask(TaskScheduler.TYPE_VIDEO_STREAM_CLOSE, closeTask, DEFAULT_DELAY_MS);
        Logging.d(LOG_TAG, "stopCameraSaveTask, VIDEO_STREAM_CLOSE_TASK");
    }

    public final void stopPingTask() {
        taskScheduler.stopTask(TaskScheduler.TYPE_PING);
        Logging.d(LOG_TAG, "stopPingTask ");
    }

    /**
     * Merges server reports (from 1) and local detector reports (from 2) into one user state,
     * where 2 means speaking and 1 stopped.
     */
    public final void onUserAudioStateChange(int state, int from) {
        if (callback == null) {
            return;
        }
        // A server report overrides the local detector, whose numbering is the reverse: detector 1
        // is speaking and 2 stopped, matching the mapping in onRecordProcessedAudioFrame.
        // Server-confirmed speech also cancels a pending threshold raise.
        if (from == 1) {
            if (state == 2) {
                userAudioState.setState(1);
                handler.removeCallbacks(raiseThresholdRunnable);
            } else if (state == 1) {
                userAudioState.setState(2);
            }
        }

        StringBuilder builder = new StringBuilder();
        builder.append("onUserAudioStateChange, from:");
        builder.append(from == 2 ? "client" : "server");
        // Only changes reach the callback; for example, a local speaking report followed by a
        // server one calls back once, though the server report still updates the detector above.
        if (state != lastUserAudioState) {
            if (state == 2) {
                builder.append(", state: speaking");
                // Server-confirmed speech adopts the detector's smoothLevel as its threshold when
                // positive; local-only speech instead posts raiseThresholdRunnable after 500 ms,
                // which a server speaking report cancels.
                if (from == 1) {
                    int realThreshold = userAudioState.smoothLevel();
                    if (realThreshold > 0) {
                        userAudioState.updateThreshold(realThreshold);
                    }
                } else {
                    handler.postDelayed(raiseThresholdRunnable, 500);
                }

                callback.onUserAudioStateChange(state);
                // With voice interrupt enabled, user speech pauses agent playback and sends the
                // bare [B]: marker, after the callback has been told.
                if (params.enableVoiceInterrupt) {
                    Logger.d(LOG_TAG, "user enableVoiceInterrupt for speak, from:" + from);
                    mutePlayForAWhile();
                    rtcRoom.sendMessageToUser("[B]:", 0L);
                }
            } else if (state == 1) {
                builder.append(", state: stopped");
                callback.onUserAudioStateChange(state);
            }
            Logger.d(LOG_TAG, builder.toString());
            // Updated for any new state value, although only 1 and 2 trigger the callback.
            lastUserAudioState = state;
        }
    }

    /**
     * Same change filter as the user path, but the callback fires for every new state value, not
     * just 1 and 2, and no interrupt is sent.
     */
    public final void onAgentAudioStateChange(int state, int from) {
        if (callback == null) {
            return;
        }
        if (from == 1) {
            if (state == 2) {
                agentAudioState.setState(1);
            } else if (state == 1) {
                agentAudioState.setState(2);
            }
        }
        StringBuilder builder = new StringBuilder();
        builder.append("onAgentAudioStateChange, from:");
        builder.append(from == 2 ? "client" : "server");
        if (state != lastAgentAudioState) {
            if (state == 2) {
                builder.append(", state: speaking");
                if (params.enableVoiceInterrupt) {
                    Logger.d(LOG_TAG, "agent enableVoiceInterrupt for speak, from:" + from);
                }
            } else if (state == 1) {
                builder.append(", state: stopped");
            }
            Logging.d(LOG_TAG, builder.toString());
            callback.onAIAgentAudioStateChange(state);
            lastAgentAudioState = state;
        }
    }

    public final Runnable raiseThresholdRunnable = new Runnable() {
        @Override
        public void run() {
            userAudioState.raiseThreshold();
            Logging.d(LOG_TAG, "Increase RecorderAudioFrame Threshold ");
        }
    };

    /**
     * Posted by mutePlayForAWhile to turn the speaker back on after the mute window.
     */
    public Runnable unmuteRunnable = new Runnable() {
        @Override
        public void run() {
            if (rtcRoom != null) {
                rtcRoom.muteSpeaker(false);
            }
            Logging.d(LOG_TAG, "mutePlayForAWhile resume");
        }
    };

    /**
     * With terminal TTS it stops the TTS service instead of muting. Otherwise removing the pending
     * unmute restarts the 1200 ms window, so calls at 0 ms and 800 ms unmute at 2000 ms.
     */
    public void mutePlayForAWhile() {
        if (ttsService != null && params.enableTerminalTTS) {
            Logging.d(LOG_TAG, "mutePlayForAWhile TTSService onStop");
            ttsService.onStop();
            return;
        }
        if (speakerMuted) {
            return;
        }
        handler.removeCallbacks(unmuteRunnable);
        rtcRoom.muteSpeaker(true);
        Logging.d(LOG_TAG, "mutePlayForAWhile pause");
        handler.postDelayed(unmuteRunnable, 1200);
    }

    /**
     * Dispatches data-channel JSON by its type field; unparsable text and exceptions inside the
     * handlers are swallowed by the empty catch.
     */
    public AgentMessageChannel.MessageListener dataChannelCallback = new AgentMessageChannel.MessageListener() {
        @Override
        public void onTextMessage(String text) {
            Logging.d(LOG_TAG, "onJson Callback json:" + text);
            try {
                JSONObject obj = new JSONObject(text);
                String type = obj.optString("type", "");
                if (TextUtils.equals(type, "ack")) {
                    String data = obj.optString("data", "");
                    // Acks are reported as upload status 0 only while the camera is off, so
                    // periodic snapshot uploads produce no status callbacks.
                    if (!cameraOpen) {
                        callback.onUploadFileStatus(0, data);
                    }
                } else if (TextUtils.equals(type, "pang")) {
                    Log.i(LOG_TAG, "[RECV] pang msg! " + obj.toString());
                    sessionState.pendingState = 3;
                    stopPingTask();
                } else if (TextUtils.equals(type, "upload")) {
                    String data = obj.optString("data", "");
                    Log.i(LOG_TAG, "[RECV] upload msg! " + obj.toString() + ", data:" + data);
                    if (TextUtils.equals(data, "image")) {
                        callback.onAgentIntent(data, new Bundle());
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onBinaryMessage(byte[] data) {
            Logging.d(LOG_TAG, "DataChannelFragment.Callback binary:" + data.length);
        }
    };

    public com.baidu.rtc.model.Constants.IAudioFrameObserve audioFrameObserver =
            new com.baidu.rtc.model.Constants.IAudioFrameObserve() {
        // Detector analysis runs on every fifth frame, while level dispatch and external output
        // run on every frame.
        public static final int FRAME_INTERVAL = 5;

        public int playbackCounter = 0;
        public int recordCounter = 0;

        public void onRecordAudioFrame(RTCAudioSamples samples) {

        }

        public void onPlaybackAudioFrame(RTCAudioSamples samples) {
            if (callback == null) {
                return;
            }
            if (params.enableExternalAudioOutput) {
                callback.onPlaybackAudioFrame(samples.getData(), samples.getSampleRate(), samples.getChannelCount());
            }
            agentAudioState.dispatchLevel(callback);
            playbackCounter++;
            // For example, frames 1 to 4 return here and frame 5 is analysed.
            if (playbackCounter % FRAME_INTERVAL != 0) {
                return;
            }
            agentAudioState.processSamples(samples);
        }

        public void onMixedAudioFrame(RTCAudioSamples samples) {

        }

        public void onRecordProcessedAudioFrame(RTCAudioSamples samples) {
            if (callback == null) {
                return;
            }
            try {
                // Raw frames are written before the voice-interrupt check, so file capture works
                // even with interrupt disabled.
                if (audioOutputStream != null) {
                    audioOutputStream.write(samples.getData());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!params.enableVoiceInterrupt) {
                return;
            }
            userAudioState.dispatchLevel(callback);
            recordCounter++;
            if (recordCounter % FRAME_INTERVAL != 0) {
                return;
            }
            // A detector change to 1 becomes a client speaking report (2, 2), and a change to 2 a
            // client stopped report (1, 2).
            boolean hasChange = userAudioState.processSamples(samples);
            if (hasChange) {
                int state = userAudioState.getState();
                if (state == 1) {
                    Logging.d(LOG_TAG, "onRecordAudioFrame, speak state");
                    onUserAudioStateChange(2, 2);
                } else if (state == 2) {
                    Logging.d(LOG_TAG, "onRecordAudioFrame, stopped state");
                    onUserAudioStateChange(1, 2);
                }
            }
        }
    };

    /**
     * Binds a remote stream to its view on the main thread when the channel matches and that
     * binder is ready; any other channel id is ignored.
     */
    public void dispatchMedia(long channelId, String id) {
        if (channelId == videoChannelId && videoSender.isReady()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    videoSender.bindView(rtcRoom, channelId, id);
                }
            });

        } else if (channelId == screenChannelId && screenSender.isReady()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    screenSender.bindView(rtcRoom, channelId, id);
                }
            });
        }
    }

    public void destroy() {
        Logging.d(LOG_TAG, "AiAgentModel destroy!");
        // Unregistering first stops audio frames from writing to audioOutputStream before it is
        // closed below.
        rtcRoom.registerAudioFrameObserver(null);
        if (handler != null) {
            // Drops pending unmute and threshold-raise runnables along with any other posted work.
            handler.removeCallbacksAndMessages(null);
        }
        taskScheduler.cancelAll();
        // shutdown refuses new uploads but lets already queued ones run.
        scheduler.shutdown();
        try {
            if (audioOutputStream != null) {
                audioOutputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStorageDir(String storageDir) {
        this.storageDir = storageDir;
    }

    /**
     * Opens the file at most once; setStorageDir must be called first because the path is built
     * from storageDir.
     */
    public void openAudioOutput() {
        if (audioOutputStream == null) {
            String path = storageDir + "/" + "input_audio.pcm";
            try {
                audioOutputStream = new FileOutputStream(path);
                Log.d(LOG_TAG, "fileOutputStream path, " + storageDir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On failed validation it posts the format code to the callback on the main thread and returns
     * false; otherwise it queues the upload and returns true. onDone runs on the executor thread,
     * only after a queued upload.
     */
    public boolean uploadFile(final String path, int inExpireSeconds, final Runnable onDone) {
        int expireSeconds = inExpireSeconds;
        // For example, 600 is clamped to 180, while smaller values pass unchanged.
        if (expireSeconds > MAX_EXPIRE_SECONDS) {
            expireSeconds = MAX_EXPIRE_SECONDS;
        }
        try {
            File file = new File(path);

            final int formatCode = checkFileFormat(path);
            if (formatCode != 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onUploadFileStatus(formatCode, "file format is invalid!");
                        }
                    }
                });
                return false;
            }

            Logging.d(LOG_TAG, "uploadFile, path:" + path
                    + ", state:" + sessionState.pendingState
                    + ", expire:" + expireSeconds);

            final int expire = expireSeconds;
            Runnable uploadTask = new Runnable() {
                @Override
                public void run() {
                    // The scaled copy is written under storageDir/brtc/.
                    dataChannel.uploadScaledImage(path, storageDir + "/brtc/", expire, rtcRoom);
                    if (onDone != null) {
                        onDone.run();
                    }
                }
            };
            scheduler.execute(uploadTask);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * cid is always overwritten (-1 when missing), token is kept once set, and uid replaces
     * agentInstanceId only when positive, so {"cid":7,"uid":0} sets conversationId to 7 and leaves
     * agentInstanceId unchanged.
     */
    public void updateSessionInfo(String param) {
        try {
            JSONObject json = new JSONObject(param);
            conversationId = json.optLong("cid", -1);
            if (TextUtils.isEmpty(token)) {
                this.token = json.optString("token", "");
            }
            long uid = json.optLong("uid", -1);
            if (uid > 0) {
                agentInstanceId = uid;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the audio observer before storing the callback; the observer's handlers return
     * early until the callback is set.
     */
    public void setCallback(AIAgentEngineCallback callback) {
        rtcRoom.registerAudioFrameObserver(audioFrameObserver);
        this.callback = callback;
        fileUploader.setCallback(callback);
    }

    /**
     * fileUploader records the text before it is sent with the [T]: prefix.
     */
    public void sendText(String text) {
        fileUploader.setSentText(text);
        String msg = "[T]:" + text;
        rtcRoom.sendMessageToUser(msg, 0L);
    }

    public void sendTts(String text) {
        try {
            rtcRoom.sendMessageToUser("[TTS]:" + text, 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same [B]: prefix as the voice-interrupt marker, here followed by a JSON body with
     * to_llm set.
     */
    public void sendQuery(String extraMsg) {
        try {
            JSONObject json = new JSONObject();
            json.put("app_id", params.appId);
            json.put("ai_agent_instance_id", agentInstanceId);
            json.put("extra_msg", extraMsg);
            json.put("to_llm", true);
            fileUploader.setSentText(extraMsg);
            rtcRoom.sendMessageToUser("[B]:" + json.toString(), 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendUserText(String text) {
        try {
            rtcRoom.sendMessageToUser("[U]:" + text, 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendCommand(String command) {
        try {
            rtcRoom.sendMessageToUser("[E]:[CMD]:" + command, 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is sent to the room here; uid and signal go to fileUploader.handleMessage.
     */
    public void sendSignal(long uid, String signal) {
        fileUploader.handleMessage(uid, signal);
    }

    /**
     * Small buffers are logged as text first. Decoding moves the position to the limit, so rewind
     * resets it to 0 before dataChannel reads the bytes.
     */
    public void sendByteBuffer(ByteBuffer buf) {
        if (buf.remaining() < 100) {
            String str =
                    Charset.defaultCharset().decode(buf).toString();
            Logging.d(LOG_TAG, "printByteBuffer:" + str);
            buf.rewind();
        }
        dataChannel.onDataReceived(buf);
    }

    public void sendDeviceInfo() {
        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("os", "android");
            deviceInfo.put("soc", FileUtils.getSoc());
            deviceInfo.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            // user_id is added only when one is configured.
            if (!TextUtils.isEmpty(params.userId)) {
                deviceInfo.put("user_id", params.userId);
            }
            Logging.d(LOG_TAG, "onUpdateDeviceInfo deviceInfo:" + deviceInfo.toString());
            rtcRoom.sendMessageToUser("[SET]:[DEVICE_INFO]:" + deviceInfo.toString(), 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopPing() {
        stopPingTask();
    }

    /**
     * Sends the three query fields as JSON behind the [SET]:[ENHANCE_QUERY]: prefix.
     */
    public void sendEnhanceQuery(String type, String preQuery, String postQuery) {
        try {
            JSONObject json = new JSONObject();
            json.put("enhance_type", type);
            json.put("pre_query", preQuery);
            json.put("post_query", postQuery);
            Logging.d(LOG_TAG, "enhanceQuery:" + json.toString());
            rtcRoom.sendMessageToUser("[SET]:[ENHANCE_QUERY]:" + json.toString(), 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
