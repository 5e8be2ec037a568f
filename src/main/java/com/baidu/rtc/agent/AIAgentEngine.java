package com.baidu.rtc.agent;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.baidu.rtc.RTCVideoView;
import agent.BaiduAgentEngine;

import java.nio.ByteBuffer;

/**
 * the ai agent engine class
 */
public abstract class AIAgentEngine {

    /**
     * 创建AIAgentEngine实例
     * @param configs, 调用ai agent需要的参数
     * @param context, 初始化SDK使用Android的Context
     * @return 参数无效时返回 null
     */
    public static BaiduAgentEngine init(Context context, AIAgentEngineParams configs) {
        // Returns null instead of throwing, so callers must check the result before using the
        // engine.
        if (context == null || configs == null) {
            return null;
        }

        // TextUtils.isEmpty covers both null and ""; appId defaults to "", so it must be set
        // explicitly or init fails.
        if (TextUtils.isEmpty(configs.appId)) {
            return null;
        }

        // Every accepted call builds a new engine and reuses no earlier one, so each instance
        // needs its own destroy().
        return new BaiduAgentEngine(context, configs);
    }

	/**
     * 销毁实例，仅在确定不再使用当前实例时调用
     */
    public abstract void destroy();

    /**
     * 设置回调 JAVA 侧接口
     */
    public abstract void setCallback(AIAgentEngineCallback callback);

	/**
     * 发起针对大模型的智能对话
     * @param inviteToken, 服务端提供的邀请凭证 token
     * @param timeout 超时时长
     */
    public abstract void call(String inviteToken, long timeout);

    /**
     * 挂断取消针对大模型的智能对话
     *      当对话或正在请求的时候需要停止时，可以调用该接口
     */
    public abstract void hangup();

    /**
     * 打断 ai agent
     */
    public abstract void interrupt();

    /**
     * 智能体是否静音
     */
    public abstract void mutePlayback(boolean enable);


    /**
     * 开启 / 关闭 麦克风采集
     */
    public abstract void muteMic(boolean enable);

    /**
     * 切换使用扬声器 / 听筒输出
     */
    public abstract void switchToSpeaker(boolean enable);

    /**
     * 发送一类 ai agent context 给AI Agent
     */
    public abstract void sendTextToAIAgent(String direct);

    /**
     * 立即打断 ai agent，并发送一类 ai agent context 给AI Agent
     */
    public abstract void sendTextToAIAgentAndInterrupt(String direct);

    /**
     * 发送文本给 TTS
     */
    public abstract void sendTextToTTS(String customText);

    /** 
     * 发送消息给AI Agent
     */
    public abstract void sendMessage(String mesasge);

    /** 
     * 发送命令给AI Agent
     */
    public abstract void sendCommand(String cmd);

    /** 
     * 发送本地执行完成的 Function Call 信息
     * @param functionCallData , 本地端内容数据
     * @param callID, call ID
     */
    public abstract void sendFunctionCallResult(String functionCallData, String callID);

    /**
     * 注册外部 TTS 能力
     *
     * @param service 外部 TTS 实例
     */
    public abstract void registerExternalTTS(Constants.TTSService service);


    /** 
     * 上传一张图片
     * @param path, 本地图片路径
     */
    public abstract boolean uploadFile(String path, int extra);

    /**
     * 推本地 pcm 数据到云端，支持音频输入开启 EnableExternalAudioInput 情况下
     * @param pcmData, 音频裸流数据
     * @param timeStamp, 时间戳
     * @param sampleRate, 采样率
     * @param channel, 声道数
     */
    public abstract void pushAudioFrame(byte[] pcmData, long timeStamp, int sampleRate, int channel);
    /**
     * Same parameters as the byte[] overload, with the PCM data passed as a ByteBuffer.
     */
    public abstract void pushAudioFrame(ByteBuffer pcmData, long timeStamp, int sampleRate, int channel);

    /**
     * 启动camera preview
     */
    public abstract void startCameraPreview();

    /**
     * 关闭camera preview
     */
    public abstract void stopCameraPreview();

    /**
     * 切换camera
     */
    public abstract void switchCamera();

    /**
     * 设置视频流
     */
    public abstract void setLocalVideoView(RTCVideoView view);

    /**
     * 设置云端渲染视频显示view
     */
    public abstract void setCloudRenderDisplay(ViewGroup parentView, ViewGroup.LayoutParams layoutParams,
                                               RTCVideoView.ScalingType scalingType);

    /**
     * 设置数字人显示view
     */
    public abstract void setDigitalDisplay(ViewGroup parentView, ViewGroup.LayoutParams layoutParams,
                                           RTCVideoView.ScalingType scalingType);

    /**
     * 更新配置
     */
    public abstract void updateEnhanceQuery(String floorId, String title, String extra);

    /**
     * Plain mutable holder read by init(). Only appId is checked there; every other field keeps
     * the default shown unless the caller overwrites it.
     */
    public static class AIAgentEngineParams {
        /**
         * 必选参数，申请的 APP ID
         */
        public String appId = "";

        /**
         * 区域服务地址
         */
        public String regionServer;

        /**
         * license key
         */
        public String licenseKey;

        /**
         * 当前登录的用户ID
         */
        public String userId;

        /**
         * 可选参数，传入默认的工作流类型，默认是语音对话工作流
         */
        public String workflow = Constants.WorkFlowType.VOICE_CHAT;

        /**
         * 可选参数，创建的实例 id
         */
        public long aiAgentInstanceId = 0;

        /**
         * 想要传递的 context
         */
        public String context = "";

        /**
         * 可选参数，使用日志，当前默认是不开启
         */
        public boolean verbose = false;

        /**
         * 是否开启端侧 TTS
         */
        public boolean enableTerminalTTS = false;

        /**
         * 是否 dump 音频输入数据
         */
        public boolean dumpAudioInput = false;

        /**
         * 是否开启外部音频输入功能
         */
        public boolean enableExternalAudioInput = false;

        /**
         * 是否开启外部音频输出功能
         */
        public boolean enableExternalAudioOutput = false;

        /**
         * 是否开启语音打断能力, 默认不开启
         */
        public boolean enableVoiceInterrupt = false;

        /**
         * 指定音频采集源
         */
        public int inputAudioSource = -1;

        /**
         * 设置音频编码
         */
        public String audioCodec = "opus";

        /**
         * Logs only some fields: regionServer, licenseKey, userId and enableTerminalTTS are not
         * included. New fields stay out of the output until appended here.
         */
        @Override
        public String toString() {
            StringBuilder out = new StringBuilder();
            // Some log keys differ from the field names (interrupt, source, ai_agent_instanceId),
            // so search logs by these keys.
            out.append("appId:").append(appId)
                    .append(", context:").append(context)
                    .append(", workflow:").append(workflow)
                    .append(", verbose:").append(verbose)
                    .append(", interrupt:").append(enableVoiceInterrupt)
                    .append(", source:").append(inputAudioSource)
                    .append(", dumpAudioInput:").append(dumpAudioInput)
                    .append(", externalAudioInput:").append(enableExternalAudioInput)
                    .append(", externalAudioOutput:").append(enableExternalAudioOutput)
                    .append(", audioCodec:").append(audioCodec)
                    .append(", ai_agent_instanceId:").append(aiAgentInstanceId)
                    .append(", ");
            return out.toString();
        }
    }

}
