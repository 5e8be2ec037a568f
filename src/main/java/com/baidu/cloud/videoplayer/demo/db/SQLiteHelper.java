/*
 * Opens the playback history database that MediaProvider serves: one table, history, with the
 * columns MediaBean names.
 */
package com.baidu.cloud.videoplayer.demo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * Name, factory and version go straight to SQLiteOpenHelper, which calls onCreate or onUpgrade
     * when the database is opened.
     */
    public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column autoincrements, so each row gets a new id; path is text, position and
        // duration are integers.
        db.execSQL("CREATE TABLE " + MediaProvider.TABLE_HISTORY + " ("
                + MediaBean.BEAN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MediaBean.BEAN_PATH + " TEXT, "
                + MediaBean.BEAN_POSITION + " INTEGER, "
                + MediaBean.BEAN_DURATION + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and rebuilds it empty, so all saved history is lost
        // rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS " + MediaProvider.TABLE_HISTORY);
        onCreate(db);
    }
}
