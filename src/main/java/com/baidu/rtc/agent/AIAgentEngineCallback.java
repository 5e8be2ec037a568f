package com.baidu.rtc.agent;

import android.os.Bundle;

/**
 * Every callback has an empty default body, so a subclass overrides only the events it needs and
 * the rest are dropped without error. State and level arguments are plain ints with no annotation,
 * so nothing checks their range.
 */
public abstract class AIAgentEngineCallback {

    /**
     * 错误回调
     *
     * @param errorCode, 错误码
     * @param errorMsg,  错误信息
     * @param extra,     预留参数
     */
    public void onError(int errorCode, String errorMsg, Bundle extra) {
    }

    /**
     * 对话状态
     *
     * @param state,    对话状态
     */
    public void onCallStateChange(int state) {
    }

    /**
     * 连接状态信息
     *
     * @param state,    连接状态
     */
    public void onConnectionStateChange(int state) {
    }

    /**
     * 用户音频转换文字
     */
    public void onUserAsrSubtitle(String text, boolean isFinal) {
    }

    /**
     * Ai 音频转换文字
     *
     * @param isFinal, 是否是完整的内容
     */
    public void onAIAgentSubtitle(String subtitle, boolean isFinal) {
    }

    /**
     * ai agent 音频状态变化
     */
    public void onAIAgentAudioStateChange(int state) {
    }

    /**
     * 用户音频状态变化
     */
    public void onUserAudioStateChange(int state) {
    }

    /**
     * AI 播放音频音量信息
     */
    public void onAIAgentAudioLevel(int speakerVolume) {
    }

    /**
     * 本地音频音量信息
     */
    public void onUserAudioLevel(int micVolume) {
    }

    /**
     * 服务端发到客户端的 function call 消息
     */
    public void onFunctionCall(String functionCallData, String response, String callId) {
    }

    /**
     * 客户端发送图片的状态反馈
     */
    public void onUploadFileStatus(int errorCode, String callId) {
    }

    /**
     * licence 获取状态信息
     */
    public void onLicenseStatus(int licenceKey) {
    }

    /**
     * 接收到消息信息
     */
    public void onMessage(String message) {
    }


    /**
     * 回调外部音频输出
     */
    public void onPlaybackAudioFrame(byte[] buffer, int sampleRate, int numSamples) {
    }

    /**
     * 回调AgentIntent
     */
    public void onAgentIntent(String intent, Bundle extra) {

    }

}
