/*
 * Filters another search service down to favorite songs. Text searches run on the wrapped service
 * and keep only the songs the favorites model marks as favorite or recently removed. Date searches
 * and the dates list throw UnsupportedOperationException. Observers of this object are notified
 * when the wrapped service changes and when the favorites model reports a GLOBAL change; other
 * favorites changes are not forwarded.
 */
package com.jalnerex.libcommon.db;

import android.util.Log;

import com.jalnerex.libcommon.models.FavoritesModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FavoritesDBService extends Observable implements SearchableSongService {

    public static FavoritesDBService instance() {
        if (mInstance != null) return mInstance;
        throw new IllegalStateException();
    }

    /**
     * Must run once before instance(); a second call throws IllegalStateException.
     */
    public static void initInstance(SearchableSongService dbService, FavoritesModel favoritesModel) {
        if (mInstance != null) {
            throw new IllegalStateException();
        }
        mInstance = new FavoritesDBService(dbService, favoritesModel);
    }

    private static FavoritesDBService mInstance;

    private FavoritesDBService(SearchableSongService dbService, FavoritesModel favoritesModel) {
        mDBService = dbService;
        mDBService.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                setChanged();
                notifyObservers();
            }
        });
        mFavoritesModel = favoritesModel;
        mFavoritesModel.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                // A null argument, or any Change other than GLOBAL, is ignored here.
                if (o != null && (FavoritesModel.Change)o == FavoritesModel.Change.GLOBAL) {
                    Log.d("FavoritesDBService", "notify");
                    setChanged();
                    notifyObservers();
                }
            }
        });
    }

    @Override
    public DBStatus dbStatus() {
        return mDBService.dbStatus();
    }

    @Override
    public SongInfo[] searchText(String query, int type) {
        Log.d("Favorites DBService", "searchText");
        final SongInfo[] res = mDBService.searchText(query,type);
        List<SongInfo> out = new ArrayList<>();
        for (SongInfo song: res) {
            // Keeps songs that are either favorite or recently removed, in the order the wrapped
            // service returned them.
            if (mFavoritesModel.isSongFavorite(song.mNumber) || mFavoritesModel.isRecentlyRemoved(song.mNumber)) {
                out.add(song);
            }
        }
        return out.toArray(new SongInfo[out.size()]);
    }

    @Override
    public SongInfo[] searchDate(int date, int mask) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int[] allDates() {
        throw new UnsupportedOperationException();
    }

    private SearchableSongService mDBService;
    private FavoritesModel mFavoritesModel;
}
