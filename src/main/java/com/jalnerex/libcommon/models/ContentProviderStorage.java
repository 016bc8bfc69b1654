/*
 * Reads and writes per-song favorites, as SongPreferences keyed by int song id, through the
 * favorites content provider for the FavoritesStorage contract. fetch and update each wrap the
 * provider work in a Task that runs on the executor from Utils.getTasksExecutor(). A fetch turns
 * each cursor row into a SongPreferences and fills defaults when the action or mod-time column is
 * absent or null; a corrupt database causes an attempt to delete its file. contentProviderExists
 * is a static check that providers answer for both the favorites URI and the mod-time URI.
 */
package com.jalnerex.libcommon.models;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import com.jalnerex.libcommon.AstApplication;
import com.jalnerex.libcommon.sync.FavoritesContentProvider;
import com.jalnerex.libcommon.sync.FavoritesSQLiteHelper;
import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;

class ContentProviderStorage extends FavoritesStorage {

    /**
     * Used for the ContentResolver and to find the favorites database file.
     */
    ContentProviderStorage(Application context) {
        this.mContext = context;
    }

    @Override
    public Task<IntObjectMap<SongPreferences>> fetch() {
        return Tasks.call(
            Utils.getTasksExecutor(),
            this::readFavoritesFromProvider
        );
    }

    @Override
    public Task<Void> update(IntObjectMap<SongPreferences> data) {
        return Tasks.call(
                Utils.getTasksExecutor(),
                () -> pushFavoritesToProvider(data)
        );
    }

    //  DATA PROVIDER

    private IntObjectMap<SongPreferences> readFavoritesFromCursor(Cursor cursor) {
        // getColumnIndex returns -1 for an absent column; the id, temp and tone indexes are used
        // without a check, but the action and mod-time indexes are checked below.
        final int idIndex = cursor.getColumnIndex(FavoritesSQLiteHelper.ID_COLUMN);
        final int tempIndex = cursor.getColumnIndex(FavoritesSQLiteHelper.TEMP_COLUMN);
        final int toneIndex = cursor.getColumnIndex(FavoritesSQLiteHelper.TONE_COLUMN);
        final int actionIndex = cursor.getColumnIndex(FavoritesSQLiteHelper.ACTION);
        final int modTimeIndex = cursor.getColumnIndex(FavoritesSQLiteHelper.MOD_TIME);
        IntObjectMap<SongPreferences> result = new IntObjectHashMap<>();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(idIndex);
            int preferredTemp = cursor.getInt(tempIndex);
            int preferredTone = cursor.getInt(toneIndex);
            // A row whose ACTION column is absent or null is read as ACTION_ADD.
            int action =
                    actionIndex >= 0 && !cursor.isNull(actionIndex) ?
                    cursor.getInt(actionIndex) :
                    SongPreferences.ACTION_ADD;
            // An absent or null mod time is read as 1.
            long modTime =
                    modTimeIndex >= 0 && !cursor.isNull(modTimeIndex) ?
                    cursor.getLong(modTimeIndex) :
                    1;
            // If two rows share an id, the later row replaces the earlier one in the map.
            result.put(
                id,
                new SongPreferences(
                        preferredTemp, preferredTone, action, modTime)
            );

        }
        return result;
    }

    private IntObjectMap<SongPreferences> readFavoritesFromProvider() {
        Log.d(TAG, "Reading favorites from a content provider");
        IntObjectMap<SongPreferences> result = null;
        // try-with-resources closes the cursor even when reading throws; the query itself can
        // return null, which the body checks.
        try (final Cursor cursor = mContext.getContentResolver().query(
                FavoritesContentProvider.CONTENT_URI,
                null,
                null,
                null,
                null
        ))
        {
            if (cursor != null) {
                result = readFavoritesFromCursor(cursor);
                Log.d(TAG, "Read " + result.size() + " entries");
            }
        } catch (SQLiteException exception) {
            Log.e(TAG, "SQLite exception occurred during sync", exception);
            // Only corruption leads to deleting the file; other SQLiteExceptions are logged and
            // the read returns an empty map.
            if (exception instanceof SQLiteDatabaseCorruptException) {
                purgeDatabaseFile();
            }
        }
        // Never returns null: a null cursor or an SQLiteException gives an empty map, so callers
        // see the same result as for no favorites.
        return result != null ? result : new IntObjectHashMap<>();
    }

    private void purgeDatabaseFile() {
        Log.d(TAG, "DB File corrupted");
        File db = mContext.getDatabasePath(FavoritesSQLiteHelper.DATABASE_NAME);
        try {
            if (!db.exists()) {
                Log.d(TAG, "The DB no longer exists");
                return;
            }
            // File.delete reports failure by returning false rather than by throwing, so failure
            // is only logged.
            if (!db.delete()) {
                Log.d(TAG, "Failed to delete the DB file");
            }
        } catch (Exception e) {
            Log.d(TAG, "Cannot purge db file", e);
        }
    }

    private Void pushFavoritesToProvider(IntObjectMap<SongPreferences> data) {
        Log.d(TAG, "Pushing favorites to a content provider (" + data.size() + " entries)");
        Uri contentUri = FavoritesContentProvider.CONTENT_URI;
        // Each entry is a separate insert, with no batch or transaction; an exception from insert
        // ends the loop and fails the Task, and earlier inserts stay in place.
        for (IntObjectCursor<SongPreferences> song : data) {
            int id = song.key;
            SongPreferences prefs = song.value;
            ContentValues values = new ContentValues();
            values.put(FavoritesSQLiteHelper.ID_COLUMN, id);
            values.put(FavoritesSQLiteHelper.TEMP_COLUMN, prefs.preferredTemp);
            values.put(FavoritesSQLiteHelper.TONE_COLUMN, prefs.preferredTone);
            values.put(FavoritesSQLiteHelper.ACTION, prefs.action);
            values.put(FavoritesSQLiteHelper.MOD_TIME, prefs.modTime);

            mContext.getContentResolver().insert(
                    contentUri,
                    values
            );
        }
        // The Callable is typed Void, so it must return null.
        return null;
    }


    /**
     * Static, so it takes the resolver from AstApplication.application() instead of an instance
     * context.
     */
    private static ContentProviderClient acquireContentProviderClient(Uri uri) {
        return AstApplication.application()
                .getContentResolver()
                .acquireContentProviderClient(uri);
    }

    private static void releaseProviderClient(ContentProviderClient client) {
        if (client != null) {
            client.close();
        }
    }

    /**
     * Returns true only when clients can be acquired for both URIs. The finally block releases any
     * client that was acquired, including on the path that returns true, and an exception is
     * logged and gives false.
     */
    static boolean contentProviderExists() {
        ContentProviderClient favClient = null;
        ContentProviderClient modTimeClient = null;
        try {
            favClient = acquireContentProviderClient(
                    FavoritesContentProvider.CONTENT_URI);
            if (favClient != null) {
                modTimeClient = acquireContentProviderClient(
                        FavoritesContentProvider.MOD_TIME_URI);
                if (modTimeClient != null) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to test whether the content provider exists", e);
        } finally {
            releaseProviderClient(favClient);
            releaseProviderClient(modTimeClient);
        }
        return false;
    }

    // Private

    private final Application mContext;

    private static final String TAG = "ContentProviderStorage";

}
