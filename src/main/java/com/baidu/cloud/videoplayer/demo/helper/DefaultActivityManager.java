/*
 * Remembers the activity that was resumed last, as BaseApp reports it.
 */
package com.baidu.cloud.videoplayer.demo.helper;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class DefaultActivityManager {

    private static final DefaultActivityManager INSTANCE = new DefaultActivityManager();

    private WeakReference<Activity> mCurrentActivity;

    public static DefaultActivityManager getInstance() {
        return INSTANCE;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }
}
