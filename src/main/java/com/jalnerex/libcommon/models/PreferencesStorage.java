/*
 * Stores favorites as a JSON string in a private shared preferences file, with reads and writes
 * run as tasks on Utils.getTasksExecutor(). A missing, empty or unparsable value reads as an empty
 * map, so fetch returns a map rather than failing.
 */
package com.jalnerex.libcommon.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

class PreferencesStorage extends FavoritesStorage {
    private static final String PREF_FILE = "FAVORITES";
    private static final String PREF_MAP_ID = "favorites_map";
    private static final String TAG = "PreferencesStorage";

    private final Context mContext;

    PreferencesStorage(Context context) {
        mContext = context;
    }

    @Override
    public Task<IntObjectMap<SongPreferences>> fetch() {
        return Tasks.call(Utils.getTasksExecutor(), this::loadPreferences);
    }

    @Override
    public Task<Void> update(IntObjectMap<SongPreferences> favorites) {
        return Tasks.call(Utils.getTasksExecutor(), () -> savePreferences(favorites));
    }

    private IntObjectMap<SongPreferences> loadPreferences() {
        Log.d(TAG, "Loading preferences");
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        String content = prefs.getString(PREF_MAP_ID, "");
        // An empty string means nothing was saved yet.
        if (content.isEmpty()) {
            return new IntObjectHashMap<>();
        }
        try {
            return Utils.loadFromJson(content);
        } catch (Exception e) {
            // Corrupt content is logged and replaced by an empty map, which the next sync then
            // overwrites with the merged favorites.
            Log.w(TAG, "Failed to deserialize preferences content");
        }
        return new IntObjectHashMap<>();
    }

    private Void savePreferences(IntObjectMap<SongPreferences> favorites) {
        Log.d(TAG, "Saving preferences (" + favorites.size() + " entries)");
        String content = Utils.saveToJson(favorites);
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_MAP_ID, content);
        // apply writes to disk in the background, so the task can finish before the file is
        // written.
        editor.apply();
        // Returns null only because the Callable must return a Void value.
        return null;
    }


}
