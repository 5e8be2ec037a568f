/*
 * Serves the history table of a SQLite database through a content provider. onCreate opens a
 * writable database once through SQLiteHelper. Every call routes its Uri through the static
 * UriMatcher: the bare history Uri addresses the whole table, and history/<number> addresses one
 * row by id. Observers are notified of successful inserts and updates, and of every delete on a
 * matched Uri.
 */
package com.baidu.cloud.videoplayer.demo.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * 媒体数据库管理类，用ContentProvider和SqliteHelper实现。
 */
public class MediaProvider extends ContentProvider {

    private static final String TAG = "MediaProvider";

    public static final String TABLE_HISTORY = "history";

    private static final String AUTOHORITY = "com.baidu.cloud.videoplayer.demo.db";
    /**
     * DBManager passes this Uri for every call, and it matches HISTORY_TABLE.
     */
    public static final Uri HISTORY_CONTENT_URI = Uri.parse("content://" + AUTOHORITY + "/" + TABLE_HISTORY);

    /**
     * getType returns these MIME types: the dir type for the table Uri and the item type for a
     * single-row Uri.
     */
    private static final String HISTORY_TYPE = "vnd.android.cursor.dir/" + AUTOHORITY + ".history";
    private static final String HISTORY_ITEM_TYPE = "vnd.android.cursor.item/" + AUTOHORITY + ".history";

    private static final int HISTORY_TABLE = 1;
    private static final int HISTORY_ROW = 2;

    /**
     * Any unregistered Uri yields NO_MATCH, and each method handles that in its default branch.
     */
    private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        mUriMatcher.addURI(AUTOHORITY, TABLE_HISTORY, HISTORY_TABLE);
        // The # wildcard matches only a numeric segment, so the row id that the methods below
        // place in their selection is always digits.
        mUriMatcher.addURI(AUTOHORITY, TABLE_HISTORY + "/#", HISTORY_ROW);
    }

    private static final String DATABASE_NAME = "media.db";
    private static final int DATABASE_VERSION = 2;

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        SQLiteHelper helper = new SQLiteHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        mDatabase = helper.getWritableDatabase();

        // Returning false reports that the provider failed to load.
        return mDatabase != null;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        int match = mUriMatcher.match(uri);

        switch (match) {
            case HISTORY_TABLE:
                // The projection argument is ignored; passing null columns returns every column.
                cursor = mDatabase.query(TABLE_HISTORY, null, selection, selectionArgs, null, null, sortOrder);
                break;
            case HISTORY_ROW:
                // Segment 0 is the table name and segment 1 is the id, so .../history/7 yields
                // "7". The caller's selection is replaced, not combined with the id.
                String rowID = uri.getPathSegments().get(1);
                String mSelection = MediaBean.BEAN_ID + " = " + rowID;
                cursor = mDatabase.query(TABLE_HISTORY, null, mSelection, selectionArgs, null, null, sortOrder);
                break;
            default:
                Log.e(TAG, "query failed, uri: " + uri + " is not matched");
                break;
        }

        // An unmatched Uri leaves the cursor null, which callers must check.
        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        String type = null;
        int match = mUriMatcher.match(uri);
        switch (match) {
            case HISTORY_TABLE:
                type = HISTORY_TYPE;
                break;
            case HISTORY_ROW:
                type = HISTORY_ITEM_TYPE;
                break;
            default:
                Log.e(TAG, "getType failed");
                break;
        }

        return type;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        Uri notifyUri = null;
        int match = mUriMatcher.match(uri);
        long id;
        switch (match) {
            case HISTORY_TABLE:
                id = mDatabase.insert(TABLE_HISTORY, null, values);
                // SQLiteDatabase.insert returns -1 on failure, so only a positive id yields a Uri.
                // For example, id 5 gives .../history/5, and observers of that row Uri are
                // notified.
                if (id > 0) {
                    notifyUri = ContentUris.withAppendedId(HISTORY_CONTENT_URI, id);
                    getContext().getContentResolver().notifyChange(notifyUri, null);
                } else {
                    Log.e(TAG, "insert failed");
                }
                break;
            default:
                Log.e(TAG, "insert failed, uri: " + uri + " is not matched");
                break;
        }

        // Returns null when the insert fails and for any Uri other than the table Uri, so row Uris
        // are rejected for insert.
        return notifyUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int count;

        int match = mUriMatcher.match(uri);
        switch (match) {
            case HISTORY_TABLE:
                count = mDatabase.delete(TABLE_HISTORY, selection, selectionArgs);
                break;
            case HISTORY_ROW:
                String rowID = uri.getPathSegments().get(1);
                String mSelection = MediaBean.BEAN_ID + " = " + rowID;
                count = mDatabase.delete(TABLE_HISTORY, mSelection, selectionArgs);
                break;
            default:
                Log.e(TAG, "delete failed");
                return 0;
        }

        // Observers are notified even when no row was deleted. Unmatched Uris have already
        // returned 0 and never reach this point.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int matchCount = 0;
        int match = mUriMatcher.match(uri);
        switch (match) {
            case HISTORY_TABLE:
                matchCount = mDatabase.update(TABLE_HISTORY, values, selection, selectionArgs);
                break;
            case HISTORY_ROW:
                String rowID = uri.getPathSegments().get(1);
                String mSelection = MediaBean.BEAN_ID + " = " + rowID;
                matchCount = mDatabase.update(TABLE_HISTORY, values, mSelection, selectionArgs);
                break;
            default:
                Log.e(TAG, "update failed, uri: " + uri + " is not matched");
                break;
        }

        // Observers are told only when a row changed. A count of 0 is what makes
        // DBManager.updateHistory fall back to an insert.
        if (matchCount > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return matchCount;
    }
}
