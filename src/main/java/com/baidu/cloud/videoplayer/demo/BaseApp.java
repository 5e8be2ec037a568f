/*
 * Initializes the player license when the Application is created and keeps a static application
 * Context for code that has none of its own. It also registers activity lifecycle callbacks. Each
 * resumed activity is handed to the DefaultActivityManager singleton. Each activity start scans
 * the app's tasks so that a task topped by AdvancedPlayActivity can be brought back to the front.
 */
package com.baidu.cloud.videoplayer.demo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.baidu.cloud.license.LicenseManager;
import com.baidu.cloud.videoplayer.demo.helper.DefaultActivityManager;

/**
 * 基础Application,主要用来初始化License及Application生命周期的一些callback
 */
public class BaseApp extends Application {
    public static final String APP_ID = "YOUR_APP_ID";
    private static final String TAG = "BaseApp";

    /**
     * Set in onCreate and never cleared, so getAppContext returns null if it is read before
     * onCreate runs.
     */
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
        LicenseManager.init(sContext, APP_ID);
        // A failed license check is only logged with LicenseManager's error code, and startup
        // continues.
        if (!LicenseManager.isValid()) {
            Log.e(TAG, "Authentication failure, errcode: " + LicenseManager.getErrCode());
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d(TAG, "onActivityStarted " + activity.toString());
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                // The condition below skips index 0, so only a second or later task can be moved,
                // and only on API level 29 or higher, even though this outer check admits 23.
                for (int i = 0; i < am.getAppTasks().size(); i++) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        ActivityManager.RecentTaskInfo rtf = am.getAppTasks().get(i).getTaskInfo();
                        if (rtf != null && rtf.topActivity != null && rtf.topActivity.getClassName().contains(AdvancedPlayActivity.class.getSimpleName()) && i != 0 && Build.VERSION.SDK_INT >= 29) {
                            am.moveTaskToFront(rtf.taskId, 2);
                            // Stops after the first matching task, so at most one task is moved
                            // per activity start.
                            return;
                        }
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(TAG, "onActivityResumed " + activity.toString());
                // Each resume overwrites the singleton's current activity, so it holds the most
                // recently resumed one.
                DefaultActivityManager.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d(TAG, "onActivityStopped " + activity.toString());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d(TAG, "onActivityDestroyed " + activity.toString());

            }
        });
    }

    /**
     * Returns the Context stored in onCreate, which is the Application instance itself.
     */
    public static Context getAppContext() {
        return sContext;
    }
}
