/*
 * Stand-in for the vendor video cache SDK. It keeps the preload task list and a cache folder, and
 * hands out the original URL to play, which works without a local proxy.
 */
package com.baidu.cloud.videocache;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProxyCacheManager {

    private static final ProxyCacheManager INSTANCE = new ProxyCacheManager();

    /** Preload tasks by URL, each with its page position. */
    private final Map<String, Integer> mPreloadTasks = new ConcurrentHashMap<>();
    private volatile boolean mPreloadPaused;

    private ProxyCacheManager() {
    }

    public static ProxyCacheManager getInstance() {
        return INSTANCE;
    }

    public void addPreloadTask(Context context, String url, int position) {
        if (url != null) {
            mPreloadTasks.put(url, position);
        }
    }

    public void removePreloadTask(String url) {
        if (url != null) {
            mPreloadTasks.remove(url);
        }
    }

    public void removeAllPreloadTask() {
        mPreloadTasks.clear();
    }

    public void pausePreloadTask(int position, boolean isReverseScroll) {
        mPreloadPaused = true;
    }

    public void resumePreloadTask(int position, boolean isReverseScroll) {
        mPreloadPaused = false;
    }

    public String getPlayableUrl(Context context, String url) {
        return url;
    }

    public void cleanVideoCacheDir(Context context) throws IOException {
        File dir = new File(context.getCacheDir(), "video-cache");
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.delete()) {
                throw new IOException("cannot delete " + file);
            }
        }
    }
}
