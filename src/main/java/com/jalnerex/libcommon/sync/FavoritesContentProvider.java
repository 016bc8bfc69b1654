/*
 * Exposes the favorites SQLite table through a content provider. A query on MOD_TIME_URI returns a
 * cursor holding the largest modification time. Any other query runs directly on the table with
 * the caller's projection, selection and order. Inserts replace a row with the same key, and
 * delete and update are refused. The helper is made in onCreate, and SQLiteOpenHelper opens or
 * creates the file on its first getReadableDatabase or getWritableDatabase call.
 */
package com.jalnerex.libcommon.sync;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Serves the favorites table. CONTENT_URI gives its rows, and an insert replaces the row of the
 * same song. MOD_TIME_URI gives the newest modification time.
 */
public class FavoritesContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.jalnerex.libcommon.sync.favorites";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites");
    public static final Uri MOD_TIME_URI = Uri.parse("content://" + AUTHORITY + "/mod_time");

    private FavoritesSQLiteHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new FavoritesSQLiteHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every URI other than MOD_TIME_URI, not only CONTENT_URI, falls through to the plain
        // table query below.
        if (MOD_TIME_URI.equals(uri)) {
            // An aggregate without GROUP BY always yields one row, so an empty table gives a
            // single row whose mod_time is NULL. The projection, selection and order passed by the
            // caller are ignored here.
            return mHelper.getReadableDatabase().rawQuery("SELECT MAX(" + FavoritesSQLiteHelper.MOD_TIME
                    + ") AS " + FavoritesSQLiteHelper.MOD_TIME + " FROM " + FavoritesSQLiteHelper.TABLE, null);
        }
        return mHelper.getReadableDatabase().query(FavoritesSQLiteHelper.TABLE, projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // CONFLICT_REPLACE deletes any row whose _id primary key equals the one in values and then
        // inserts. An insert for an existing song therefore overwrites its tempo, key, action and
        // time together, and the returned URI carries the row id.
        long id = mHelper.getWritableDatabase().insertWithOnConflict(FavoritesSQLiteHelper.TABLE, null,
                values, SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
