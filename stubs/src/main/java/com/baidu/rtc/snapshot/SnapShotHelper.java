/*
 * Stand-in for the RTC room SDK's snapshot helper: draws the video view into a bitmap and saves it
 * as JPEG at the given path; a view with no size or a failed write reports failure.
 */
package com.baidu.rtc.snapshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.baidu.rtc.RTCVideoView;

import java.io.FileOutputStream;

public class SnapShotHelper {
    private final RTCVideoView view;

    public SnapShotHelper(RTCVideoView view) {
        this.view = view;
    }

    public void takeSnapShot(String path, SnapShotCallback callback) {
        boolean success = false;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(path)) {
                success = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (Exception e) {
                e.printStackTrace();
            }
            bitmap.recycle();
        }
        callback.onSnapShotTake(success, path);
    }
}
