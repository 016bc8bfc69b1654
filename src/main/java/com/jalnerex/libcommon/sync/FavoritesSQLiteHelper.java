/*
 * Creates favorites.db through SQLiteOpenHelper, which runs onCreate only when the file does not
 * exist yet. The column names are public so that FavoritesContentProvider builds its SQL from the
 * same constants.
 */
package com.jalnerex.libcommon.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The favorites table: one row per song with its preferred tempo and key, and whether it was added
 * or removed, and when.
 */
public class FavoritesSQLiteHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "favorites.db";
    public static final String TABLE = "favorites";
    public static final String ID_COLUMN = "_id";
    public static final String TEMP_COLUMN = "temp";
    public static final String TONE_COLUMN = "tone";
    public static final String ACTION = "action";
    public static final String MOD_TIME = "mod_time";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade instead of onCreate for a file already on
     * the device.
     */
    private static final int DATABASE_VERSION = 1;

    public FavoritesSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is INTEGER PRIMARY KEY, so it is the rowid and the key that the provider's replacing
        // insert matches on. The other columns have no constraints and may hold NULL.
        db.execSQL("CREATE TABLE " + TABLE + " (" + ID_COLUMN + " INTEGER PRIMARY KEY, "
                + TEMP_COLUMN + " INTEGER, " + TONE_COLUMN + " INTEGER, " + ACTION + " INTEGER, "
                + MOD_TIME + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
