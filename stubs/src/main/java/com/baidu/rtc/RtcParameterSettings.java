/* Stand-in for the RTC room SDK's session settings: plain values the room keeps. */
package com.baidu.rtc;

public class RtcParameterSettings {
    public enum RtcParamSettingType { RTC_PARAM_SETTINGS_ALL }

    public boolean HasVideo = true;
    public boolean HasData = false;
    public boolean HasRemoteVideo = true;
    public boolean AutoSubScribe = true;
    public int AudioFrequency = 48000;
    public int AudioSource = 7;
    public String AudioCodec = "opus";

    public static RtcParameterSettings getDefaultSettings() {
        return new RtcParameterSettings();
    }
}
