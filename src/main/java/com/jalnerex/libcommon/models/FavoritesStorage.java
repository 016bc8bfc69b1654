package com.jalnerex.libcommon.models;

import com.carrotsearch.hppc.IntObjectMap;
import com.google.android.gms.tasks.Task;

/**
 * A backend that FavoritesModel.sync reads and writes. A null fetch result counts as a failed
 * read.
 */
abstract class FavoritesStorage {
    /**
     * Reads favorite (multi-user, synced) list of songs and their prefs.
     * @return in-memory mapping between song ID and song prefs
     */
    abstract Task<IntObjectMap<SongPreferences>> fetch();

    /**
     * Updates (writes data out) favorites song list, along with their prefs.
     */
    abstract Task<Void> update(IntObjectMap<SongPreferences> songs);
}
