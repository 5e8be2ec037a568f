/*
 * The options a BRTCPlayer is started with. SignalingMode is picked by its index.
 */
package com.baidu.rtc.player;

/**
 * A plain mutable holder: no setter checks, clamps or copies its argument, so zero, negative and
 * null values are stored as given. No method synchronizes, so it should be filled on one thread
 * before another reads it.
 */
public class BRTCPlayerParameters {

    public enum SignalingMode {
        /**
         * Each constant carries the int returned by getValue, from 0 for UNKNOWN up to 3 for
         * UDP_MINISDP. The values follow the declaration order, so ordinal() and getValue() agree
         * as long as the list keeps that order.
         */
        UNKNOWN(0), HTTP(1), UDP_RTL(2), UDP_MINISDP(3);

        private final int value;

        SignalingMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private boolean soLaterLoad;
    private String cpuType;
    private boolean enableDebug;
    private String pullUrl;
    private boolean enableEncrypt;
    private boolean enableStatsReport;
    private int linkHealthDetectIntervalMs;
    private int streamingInterruptDetectIntervalMs;
    private boolean enableExternalRender;
    private boolean enableFirstFrameReconnect;
    private boolean enableVideoBFrame;
    private int audioDecodeFormat;
    private int videoDecodeFormat;
    private boolean forceSoftwareDecoder;
    /**
     * Starts as UNKNOWN rather than null, so getSignalingMode has a value before any setter runs;
     * setSignalingMode(null) still replaces it, and toString then prints null.
     */
    private SignalingMode signalingMode = SignalingMode.UNKNOWN;
    private String mediaServerIp;
    private int mediaServerPort;
    private int baseDelayMs;

    public void enableSoLaterLoad(boolean enable) { soLaterLoad = enable; }
    public void setCpuType(String type) { cpuType = type; }
    public void setEnableDebug(boolean enable) { enableDebug = enable; }
    public void setPullUrl(String url) { pullUrl = url; }
    public String getPullUrl() { return pullUrl; }
    public void setEnableEncrypt(boolean enable) { enableEncrypt = enable; }
    public void setEnableStatsReport(boolean enable) { enableStatsReport = enable; }
    public boolean isEnableStatsReport() { return enableStatsReport; }
    /**
     * The interval setters and setBaseDelayMs take milliseconds and store them unconverted.
     */
    public void setLinkHealthDetectIntervalMs(int ms) { linkHealthDetectIntervalMs = ms; }
    public int getLinkHealthDetectIntervalMs() { return linkHealthDetectIntervalMs; }
    public void setStreamingInterruptDetectIntervalMs(int ms) { streamingInterruptDetectIntervalMs = ms; }
    public int getStreamingInterruptDetectIntervalMs() { return streamingInterruptDetectIntervalMs; }
    public void setEnableExternalRender(boolean enable) { enableExternalRender = enable; }
    public void setEnableFirstFrameReconnect(boolean enable) { enableFirstFrameReconnect = enable; }
    public void setEnableVideoBFrame(boolean enable) { enableVideoBFrame = enable; }
    public boolean isEnableVideoBFrame() { return enableVideoBFrame; }
    public void setAudioDecodeFormat(int format) { audioDecodeFormat = format; }
    public void setVideoDecodeFormat(int format) { videoDecodeFormat = format; }
    public void setForceSoftwareDecoder(boolean force) { forceSoftwareDecoder = force; }
    public boolean isForceSoftwareDecoder() { return forceSoftwareDecoder; }
    public void setSignalingMode(SignalingMode mode) { signalingMode = mode; }
    public SignalingMode getSignalingMode() { return signalingMode; }
    /**
     * The IP and port are kept apart and only joined as ip:port in toString; a port that was never
     * set prints as 0.
     */
    public void setMediaServerIp(String ip) { mediaServerIp = ip; }
    public void setMediaServerPort(int port) { mediaServerPort = port; }
    public void setBaseDelayMs(int ms) { baseDelayMs = ms; }
    public int getBaseDelayMs() { return baseDelayMs; }

    @Override
    public String toString() {
        // Prints only the signaling mode, pull URL, server address, base delay, stats flag,
        // decoder choice, B-frame flag and the two decode formats. The CPU type and the debug,
        // encryption, external render, first-frame reconnect and later-load flags are left out.
        return "signalingMode=" + signalingMode + " pullUrl=" + pullUrl + " mediaServer=" + mediaServerIp
                + ":" + mediaServerPort + " baseDelayMs=" + baseDelayMs + " stats=" + enableStatsReport
                + " softwareDecoder=" + forceSoftwareDecoder + " bFrame=" + enableVideoBFrame
                + " audioFormat=" + audioDecodeFormat + " videoFormat=" + videoDecodeFormat;
    }
}
