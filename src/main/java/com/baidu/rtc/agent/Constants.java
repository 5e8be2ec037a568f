/*
 * Shared constants for the agent SDK: error codes, a TTS service interface, and annotation-checked
 * groups of int and string values. The groups cover error types, connection, call and audio
 * states, intents, workflows and TTS regions. The @IntDef and @StringDef groups use SOURCE
 * retention, so they only guide lint checks and leave plain int and String values at run time.
 */
package com.baidu.rtc.agent;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Constants {

    /**
     * Log tag prefix; the transport classes append "model" and "atrack" to it.
     */
    public static final String TAG = "agt_";

    /**
     * 无错误
     */
    public static final int NO_ERROR = 0;

    /**
     * INIT 初始化错误
     */
    public static final int ERR_INIT = 400;

    /**
     * 内部调用参数错误
     */
    public static final int ERR_CALL_PARAMS = 401;
    public static final int ERR_LICENSE_FAIL = 402;

    /**
     * SDK 未定义错误，或者未知异常
     */
    public static final int ERR_UN_KNOW = 500;

    /**
     * 进房参数错误
     */
    public static final int ERR_LOGIN_ROOM_PARAMS = 500;

    /*
     * 通道 IO 异常
     */
    public static final int ERR_CHANNEL_IO_EXCEPTION = 501;

    /**
     * TTS的服务接口
     */
    public interface TTSService {
        /**
         * 开始生产音频
         */
        void onStart(String info);

        /**
         * 停止生产音频
         */
        void onStop();
    }

    /**
     * 定义错误类型
     */
    @IntDef({
            ErrorType.ROOM_DISBAND,
            ErrorType.USER_KICK_OFF,
            ErrorType.USER_TOO_MANY,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorType {
        // Error types start at 900, apart from the 4xx and 5xx codes above.
        int ROOM_DISBAND = 900;
        int USER_KICK_OFF = 901;
        int USER_TOO_MANY = 902;
    }

    /**
     * 定义连接状态类型
     */
    @IntDef({
            ConnectionState.CONNECTION_STATE_DISCONNECTED,
            ConnectionState.CONNECTION_STATE_CONNECTING,
            ConnectionState.CONNECTION_STATE_CONNECTED,
            ConnectionState.CONNECTION_STATE_RECONNECTING,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectionState {
        // Numbering starts at 1, so 0 is not a connection state.
        int CONNECTION_STATE_DISCONNECTED = 1;
        int CONNECTION_STATE_CONNECTING = 2;
        int CONNECTION_STATE_CONNECTED = 3;
        int CONNECTION_STATE_RECONNECTING = 4;
    }

    /**
     * 通话状态定义
     */
    @IntDef({
            CallState.ON_CALL_BEGIN,
            CallState.ON_CALL_END
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CallState {
        // Call begin is 1 and call end is 2.
        int ON_CALL_BEGIN = 1;
        int ON_CALL_END = 2;
    }

    /**
     * AI Agent 对话状态定义
     */
    @IntDef({
            AIAgentAudioStateType.STOPPED,
            AIAgentAudioStateType.SPEAKING
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface AIAgentAudioStateType {
        // Both audio state types use 1 for stopped and 2 for speaking.
        int STOPPED = 1;
        int SPEAKING = 2;
    }

    /**
     * 用户对话状态定义
     */
    @IntDef({
            UserAudioStateType.STOPPED,
            UserAudioStateType.SPEAKING
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface UserAudioStateType {
        int STOPPED = 1;
        int SPEAKING = 2;
    }

    /**
     * AIAgentIntent 定义
     */
    @StringDef({
            AgentIntentType.IMAGE_UPLOAD,
            AgentIntentType.AUDIO_PLAY,
            AgentIntentType.EXT_MESSAGE
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface AgentIntentType {
        // Intent values are lowercase words joined by underscores, and they are compared as plain
        // strings.
        String IMAGE_UPLOAD = "image_upload";
        String AUDIO_PLAY = "audio_play";
        String EXT_MESSAGE = "ext_message";
    }

    /**
     * 工作流类型定义
     */
    @StringDef({
            WorkFlowType.VOICE_CHAT,
            WorkFlowType.VIDEO_CHAT
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface WorkFlowType {
        // VOICE_CHAT is the default workflow in AIAgentEngineParams.
        String VOICE_CHAT = "voiceChat";
        String VIDEO_CHAT = "videoChat";
    }

    /**
     * tts 工作流区域定义
     */
    @StringDef({
            AgentRegionType.japan,
            AgentRegionType.europeAmerica,
            AgentRegionType.russia,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface AgentRegionType {
        // The values are two-letter language codes, not the constant names.
        String japan = "ja";
        String europeAmerica = "en";
        String russia = "ru";
    }

    /**
     * 麦克风采集音量等级
     */
    public static final int MIC_AUDIO_LEVEL = 80;

}
