/*
 * Holds the Intent extra keys and option values shared across the demo's activities, so that a
 * sender and a receiver use the same strings and codes; the class contains only constants.
 */
package com.baidu.cloud.videoplayer.demo;

/**
 * 播放器整个demo中的一些公共配置字段
 */
public class C {
    // 用来传递交互模式的Intent参数key
    public static final String KEY_CONTROLBAR_TYPE = "controlbar-type";
    // 用来传递播放模式的Intent参数key
    public static final String KEY_RENDERVIEW_TYPE = "renderview-type";
    // 用来传递循环播放的Intent参数key
    public static final String KEY_LOOPPlAY_SWITCH = "loopplay-switch";
    // 用来传递自动续播的Intent参数key
    public static final String KEY_AUTORESUME_SWITCH = "autoresume-switch";
    // 用来传递视频缓存的Intent参数key
    public static final String KEY_VIDEOCACHE_SWITCH = "videocache-switch";
    // 用来传递视频横竖屏的Intent参数key
    public static final String KEY_ORIENT_TYPE = "orientation-type";

    // 用来传递HttpDNS的Intent参数key
    public static final String KEY_HTTP_DNS = "http-dns";

    // 用来传递rtc拉流地址的Intent参数key
    public static final String KEY_RTC_STREAMURL = "rtc-stream-url";

    // 用来传递rtc协商流程的Intent参数key
    public static final String KEY_RTC_SIGNAL_TYPE = "rtc-signal-type";

    // 用来传递rtc协商流程http协议地址的Intent参数key
    public static final String KEY_RTC_SIGNALURL = "rtc-signal-url";

    //用来传递是否开启智能画质功能
    public static final String KEY_SMARTVISION_TYPE = "smartvision-type";

    //用来传递绿幕抠像前景视频URL
    public static final String KEY_VIRTUAL_LIVE_FG_URL = "virtual-live-fg-url";

    //用来传递绿幕抠像背景图片URL
    public static final String KEY_VIRTUAL_LIVE_BG_URL = "virtual-live-bg-url";

    // RenderView组件选项
    public static final int RENDERVIEW_TEXTURE = 0;
    /**
     * The render view choices are the distinct ints 0 to 2, and the control bar types below are 0
     * and 1, so an int extra selects exactly one of each.
     */
    public static final int RENDERVIEW_SURFACE = 1;
    public static final int RENDERVIEW_GLSURFACE = 2;

    // 播放器控制条选择标识
    public static final int BARTYPE_ADVANCE = 0;
    public static final int BARTYPE_SIMPLE = 1;

    // 循环播放
    public static final boolean LOOPPLAY_ON = true;
    /**
     * This ON/OFF pair and the ones below are plain true and false, so a boolean extra carries
     * them directly.
     */
    public static final boolean LOOPPLAY_OFF = false;

    // 自动续播
    public static final boolean AUTORESUME_ON = true;
    public static final boolean AUTORESUME_OFF = false;

    // 视频缓存
    public static final boolean VIDEOCACHE_ON = true;
    public static final boolean VIDEOCACHE_OFF = false;

    // 视频横竖屏配置
    public static final int ORIENT_PORTRAIT = 0;
    public static final int ORIENT_HORIZONTAL = 1;

    // 智能画质标识开关：禁用/HDR
    public static final int SMARTVISION_DISABLE = 0;
    /**
     * Smart vision has two states: 0 disables it and 1 selects HDR.
     */
    public static final int SMARTVISION_HDR = 1;

    // 自动续播功能： 历史进度缓存阈值
    public static final int AUTO_RESUME_TIME_THRESHOLD = 3000;

    /**
     * This is an ARGB color: alpha 0xcc is 204 of 255, about 80% opaque, over full white.
     */
    public static final int WHITE_80 = 0xccffffff;

    // RTC拉流功能的Signal 类型
    public static final String RTC_SIGNAL_TYPE_HTTP = "http";
    /**
     * Signal types are the strings "http" and "udp", not int codes like the other options.
     */
    public static final String RTC_SIGNAL_TYPE_UDP = "udp";
}
