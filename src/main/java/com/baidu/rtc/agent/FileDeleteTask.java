/*
 * Deletes the file at the given callback's filePath; SnapShotSaveCallback passes it to uploadFile
 * as the step to run after upload.
 */
package com.baidu.rtc.agent;

import java.io.File;

public class FileDeleteTask implements Runnable {
    public final SnapShotSaveCallback saveCallback;

    public FileDeleteTask(SnapShotSaveCallback saveCallback) {
        this.saveCallback = saveCallback;
    }

    @Override
    public void run() {
        try {
            File file = new File(saveCallback.filePath);
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
