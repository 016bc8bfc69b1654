/*
 * Keeps each song's tempo and tone setting in memory, mirrored from a FavoritesModel, and notifies
 * observers on every change. Values sit in two int lists indexed directly by song id and grown on
 * demand; ids outside a list read as 0. initInstance must run once before instance(). Updates
 * store the value, push both settings to the model, then notify; a GLOBAL model change reloads all
 * favorites.
 */
package com.jalnerex.libcommon;

import com.jalnerex.libcommon.models.FavoritesModel;
import com.jalnerex.libcommon.models.SongPreferences;
import com.carrotsearch.hppc.IntArrayList;
import com.carrotsearch.hppc.cursors.IntObjectCursor;

import java.util.Observable;
import java.util.Observer;

public class SongPreferencesService extends Observable {
    private static SongPreferencesService mInstance = null;
    private IntArrayList mTemps;
    private IntArrayList mTones;
    private FavoritesModel mFavoritesModel;

    private SongPreferencesService(final FavoritesModel favoritesModel) {
        // 99999 is only the initial capacity; size starts at 0.
        mTemps = new IntArrayList(99999);
        mTones = new IntArrayList(99999);
        mFavoritesModel = favoritesModel;
        favoritesModel.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object arg) {
                FavoritesModel.Change change = (FavoritesModel.Change)arg;
                if ((change != null) && (change == FavoritesModel.Change.GLOBAL)) {
                    readFavorites();
                }
            }
        });
        readFavorites();
    }

    public static void initInstance(final FavoritesModel model) {
        if (mInstance != null)
            throw new IllegalStateException();
        mInstance = new SongPreferencesService(model);
    }

    public static SongPreferencesService instance() {
        if (mInstance == null)
            throw new IllegalStateException();
        return mInstance;
    }

    public void updateTemp(int songid, int val) {
        setTemp(songid, val);
        // The model always takes both values, so the current tone is read back to keep it
        // unchanged.
        mFavoritesModel.updateSongPrefs(songid, val, tone(songid));
        sendNotify();
    }

    private void setTemp(int songid, int val) {
        // Growing to songid + 1 makes the index valid for set.
        if (mTemps.size() <= songid) {
            mTemps.resize(songid + 1);
        }
        mTemps.set(songid, val);
    }

    public void updateTone(int songid, int val) {
        setTone(songid, val);
        mFavoritesModel.updateSongPrefs(songid, temp(songid), val);
        sendNotify();
    }

    private void setTone(int songid, int val) {
        if (mTones.size() <= songid) {
            mTones.resize(songid + 1);
        }
        mTones.set(songid, val);
    }

    public int temp(int songid) {
        if (songid >= 0 && songid < mTemps.size()) {
            return mTemps.get(songid);
        } else {
            return 0;
        }
    }

    public int tone(int songid) {
        if (songid >= 0 && songid < mTones.size()) {
            return mTones.get(songid);
        } else {
            return 0;
        }
    }

    /**
     * Entries are only overwritten, never cleared, so a song no longer in favorites keeps its last
     * in-memory values.
     */
    private void readFavorites() {
        for (IntObjectCursor<SongPreferences> cursor : mFavoritesModel.favorites()) {
            setTemp(cursor.key, cursor.value.preferredTemp);
            setTone(cursor.key, cursor.value.preferredTone);
        }
        sendNotify();
    }

    private void sendNotify() {
        setChanged();
        notifyObservers();
    }
}
