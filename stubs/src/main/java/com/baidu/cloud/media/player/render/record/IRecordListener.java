/*
 * Stand-in for the vendor media player SDK's recording callback.
 */
package com.baidu.cloud.media.player.render.record;

public interface IRecordListener {

    void onRecordFinished(String outputFile);
}
