/*
 * Keeps the demo's settings and its two video lists (the sample list and the feed) in the app's
 * SharedPreferences. A list that was never saved starts from the built-in samples.
 */
package com.baidu.cloud.videoplayer.demo.info;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SharedPrefsStore {

    /**
     * Every method opens this one preferences file in MODE_PRIVATE, so settings and both video
     * lists live in the same store under separate keys.
     */
    private static final String PREFS_NAME = "videoplayer-demo";
    private static final String KEY_MAIN_VIDEOS = "main-videos";
    private static final String KEY_FEED_VIDEOS = "feed-videos";

    /**
     * Each row is {title, url}. These rows are used only while KEY_MAIN_VIDEOS has never been
     * written, and readList marks each one as not deletable.
     */
    private static final String[][] SAMPLE_VIDEOS = {
            {"Sample MP4", "https://media.example/sample/video.mp4"},
            {"Sample HLS", "https://media.example/sample/playlist.m3u8"},
    };
    /**
     * These are the feed's seed rows in the same {title, url} form, used only while
     * KEY_FEED_VIDEOS is absent.
     */
    private static final String[][] FEED_VIDEOS = {
            {"Feed 1", "https://media.example/feed/1.mp4"},
            {"Feed 2", "https://media.example/feed/2.mp4"},
            {"Feed 3", "https://media.example/feed/3.mp4"},
    };

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getIntData(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    /**
     * A key that was never saved reads as false.
     */
    public static boolean getBooleanData(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after this call already sees the value.
     */
    public static void saveData(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void saveData(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static List<VideoInfo> getAllMainVideoFromSP(Context context) {
        return readList(context, KEY_MAIN_VIDEOS, SAMPLE_VIDEOS);
    }

    public static List<VideoInfo> getAllFeedVideoFromSP(Context context) {
        return readList(context, KEY_FEED_VIDEOS, FEED_VIDEOS);
    }

    /**
     * Replaces the whole stored main list. Only title, url, image and canDelete are written, so
     * VR, RTL and the other playback options are not kept. An empty list is stored as "[]", so
     * later reads return an empty list rather than the samples.
     */
    public static void saveMainVideoToSP(Context context, List<VideoInfo> videos) {
        JSONArray array = new JSONArray();
        try {
            for (VideoInfo info : videos) {
                array.put(new JSONObject().put("title", info.getTitle()).put("url", info.getUrl())
                        .put("image", info.getImageUrl()).put("canDelete", info.isCanDelete()));
            }
        } catch (JSONException e) {
            // The JSONException is rethrown unchecked, so nothing is written when building the
            // array fails.
            throw new IllegalStateException(e);
        }
        prefs(context).edit().putString(KEY_MAIN_VIDEOS, array.toString()).apply();
    }

    /**
     * An absent key yields the samples, each with canDelete false. A stored array is parsed item
     * by item: a missing image becomes "" and a missing canDelete becomes true. Malformed JSON, or
     * an item without title or url, yields an empty list, and entries parsed before the bad one
     * are discarded as well.
     */
    private static List<VideoInfo> readList(Context context, String key, String[][] samples) {
        List<VideoInfo> result = new ArrayList<>();
        String json = prefs(context).getString(key, null);
        if (json == null) {
            for (String[] sample : samples) {
                VideoInfo info = new VideoInfo(sample[0], sample[1]);
                info.setCanDelete(false);
                result.add(info);
            }
            return result;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                VideoInfo info = new VideoInfo(item.getString("title"), item.getString("url"));
                info.setImageUrl(item.optString("image", ""));
                info.setCanDelete(item.optBoolean("canDelete", true));
                result.add(info);
            }
        } catch (JSONException e) {
            // Clearing here drops the items already added, so callers get either the whole list or
            // nothing.
            result.clear();
        }
        return result;
    }
}
