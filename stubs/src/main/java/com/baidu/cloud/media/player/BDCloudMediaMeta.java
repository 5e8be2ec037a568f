/*
 * Stand-in for the vendor media player SDK's stream metadata.
 */
package com.baidu.cloud.media.player;

public class BDCloudMediaMeta {

    public BDCloudStreamMeta mVideoStream;

    public static class BDCloudStreamMeta {
        public String mColorPrimary;
        public String mColorTransfer;
    }
}
