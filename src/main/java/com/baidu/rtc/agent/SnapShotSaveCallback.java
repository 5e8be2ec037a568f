/*
 * Receives a snapshot result and hands the reported path to the model's uploadFile with a
 * 60-second expiry, deleting the file at filePath once the upload finishes.
 */
package com.baidu.rtc.agent;

import com.baidu.rtc.snapshot.SnapShotCallback;
import com.webrtc.Logging;

public class SnapShotSaveCallback implements SnapShotCallback {
    public final String filePath;
    public final SnapShotTask task;

    public SnapShotSaveCallback(SnapShotTask task, String filePath) {
        this.task = task;
        this.filePath = filePath;
    }

    public void onSnapShotTake(boolean success, String path) {
        Logging.d("agt_model", "onSnapShotTake, success:" + success + ",des:" + path);
        task.model.uploadFile(path, 60, new FileDeleteTask(this));
    }
}
