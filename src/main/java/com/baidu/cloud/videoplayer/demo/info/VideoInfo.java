/*
 * One video of the sample list or the feed: its title, URL and cover, and the playback options
 * the screens pass on with it.
 */
package com.baidu.cloud.videoplayer.demo.info;

import java.io.Serializable;

/**
 * serialVersionUID is fixed at 1, so a serialized instance stays readable as long as the fields
 * stay compatible.
 */
public class VideoInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String url;
    /**
     * Defaults to "" rather than null, matching what SharedPrefsStore writes when an item has no
     * image.
     */
    private String imageUrl = "";
    /**
     * New items are deletable by default. The built-in sample rows are switched to false by
     * SharedPrefsStore.readList.
     */
    private boolean canDelete = true;
    private boolean vrEnable;
    private int switchMode;
    private int demoEnable;
    /**
     * Stays null until a screen sets it.
     */
    private String fallbackUrlForRtl;
    private int rtlSignalingMode;

    /**
     * Only title and url are set here. Every other field keeps its default until its setter is
     * called.
     */
    public VideoInfo(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public boolean isVrEnable() {
        return vrEnable;
    }

    public void setVrEnable(boolean vrEnable) {
        this.vrEnable = vrEnable;
    }

    public void setSwitchMode(int switchMode) {
        this.switchMode = switchMode;
    }

    public void setDemoEnable(int demoEnable) {
        this.demoEnable = demoEnable;
    }

    public String getFallbackUrlForRtl() {
        return fallbackUrlForRtl;
    }

    public void setFallbackUrlForRtl(String fallbackUrlForRtl) {
        this.fallbackUrlForRtl = fallbackUrlForRtl;
    }

    public int getRtlSignalingMode() {
        return rtlSignalingMode;
    }

    public void setRtlSignalingMode(int rtlSignalingMode) {
        this.rtlSignalingMode = rtlSignalingMode;
    }
}
