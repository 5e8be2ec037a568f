/*
 * Wraps the content resolver calls on the history table behind a lazily created singleton.
 * queryHistory reads every row into MediaBean objects. updateHistory writes a bean by its id, and
 * when no row matched it inserts the bean instead and stores the new row id back on it.
 */
package com.baidu.cloud.videoplayer.demo.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.baidu.cloud.videoplayer.demo.BaseApp;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库管理类，提供history数据的操作功能
 */
public class DBManager {

    /**
     * The field is volatile so that the double-checked lock in getInstance hands other threads a
     * fully built instance.
     */
    private volatile static DBManager instance;

    /**
     * The first null check avoids locking once the instance exists. The second check, inside the
     * lock, stops two racing threads from each creating one.
     */
    public static DBManager getInstance() {
        if (instance == null) {
            synchronized (DBManager.class) {
                if (instance == null)
                    instance = new DBManager();
            }
        }
        return instance;
    }

    private void insertHistory(MediaBean mediaBean) {
        ContentValues values = new ContentValues();
        values.put(MediaBean.BEAN_PATH, mediaBean.path);
        values.put(MediaBean.BEAN_POSITION, mediaBean.position);
        values.put(MediaBean.BEAN_DURATION, mediaBean.duration);

        Uri id = BaseApp.getAppContext().getContentResolver().insert(MediaProvider.HISTORY_CONTENT_URI,values);

        // parseId reads the trailing number of the Uri the provider returns, which is the history
        // Uri with the new row id appended.
        mediaBean.id = ContentUris.parseId(id);
    }

    public List<MediaBean> queryHistory() {
        List<MediaBean> result = new ArrayList<>();

        Cursor cursor = BaseApp.getAppContext().getContentResolver().query(MediaProvider.HISTORY_CONTENT_URI,
                null,
                null,
                null,
                null);
        // The resolver can return null, for example when the provider matched no Uri pattern, and
        // an empty list is returned in that case.
        if (cursor == null) {
            return result;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            return result;
        }

        int idIndex = cursor.getColumnIndexOrThrow(MediaBean.BEAN_ID);
        int pathIndex = cursor.getColumnIndexOrThrow(MediaBean.BEAN_PATH);
        int positionIndex = cursor.getColumnIndexOrThrow(MediaBean.BEAN_POSITION);
        int durationIndex = cursor.getColumnIndexOrThrow(MediaBean.BEAN_DURATION);

        // A fresh cursor sits before the first row. The loop then advances once per row, for
        // getCount rows.
        cursor.moveToFirst();
        int size = cursor.getCount();
        for (int j = 0; j < size; j++) {
            MediaBean temp = new MediaBean();

            temp.id = cursor.getLong(idIndex);
            temp.path = cursor.getString(pathIndex);
            temp.position = cursor.getInt(positionIndex);
            temp.duration = cursor.getInt(durationIndex);

            result.add(temp);

            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    public void updateHistory(MediaBean mediaBean) {
        ContentValues values = new ContentValues();
        values.put(MediaBean.BEAN_POSITION, mediaBean.position);
        values.put(MediaBean.BEAN_DURATION, mediaBean.duration);
        values.put(MediaBean.BEAN_PATH, mediaBean.path);

        String whereClause = MediaBean.BEAN_ID + " = ?";
        // The id is bound as an argument instead of being concatenated into the clause.
        String[] whereArgs = new String[]{"" + mediaBean.id};
        int count = BaseApp.getAppContext().getContentResolver().update(
                MediaProvider.HISTORY_CONTENT_URI,
                values,
                whereClause,
                whereArgs);

        // No row matched, as with a new bean whose id is still the default 0. The bean is inserted
        // and its id replaced, so later updates hit that row.
        if (count == 0) {
            insertHistory(mediaBean);
        }
    }

}
