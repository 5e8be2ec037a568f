/*
 * Runs on each tick of the snapshot task: when a video view exists and the camera is flagged open,
 * it captures that view to a timestamped JPEG under storageDir for upload.
 */
package com.baidu.rtc.agent;

import com.baidu.rtc.snapshot.SnapShotCallback;
import com.baidu.rtc.snapshot.SnapShotHelper;

public class SnapShotTask implements Runnable {
    public final AiAgentModel model;

    public SnapShotTask(AiAgentModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        if (model.videoView != null && model.cameraOpen) {
            String path = model.storageDir + "/" + "Camera_" + System.currentTimeMillis() + ".jpeg";
            SnapShotCallback callback = new SnapShotSaveCallback(this, path);
            new SnapShotHelper(model.videoView).takeSnapShot(path, callback);
        }
    }
}
