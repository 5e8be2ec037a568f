/*
 * Stand-in for the vendor media player SDK's media info; mMeta stays null until the stream's
 * metadata is known.
 */
package com.baidu.cloud.media.player;

public class MediaInfo {
    public BDCloudMediaMeta mMeta;
}
