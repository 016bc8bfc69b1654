/*
 * Wraps a song search service with two small result caches and re-broadcasts its changes. Text
 * searches use a cache that holds only the latest non-empty result for an empty query. Date
 * searches use a cache of up to eight dates under a single mask. The dates list and the status
 * pass straight through. The instance registers itself on both the base service and its status
 * object, so any status change or song-list notification clears both caches before the event is
 * forwarded to this object's own observers. initInstance must run once before instance() is used.
 */
package com.jalnerex.libcommon.db;

import android.util.Log;

import com.jalnerex.libcommon.models.GenresModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class CachedSearchSongService extends Observable implements SearchableSongService, Observer {

    /**
     * Creation is allowed exactly once; a second call throws IllegalStateException, as does
     * calling instance() before this runs.
     */
    public static void initInstance(DBService baseService) {
        if (mInstance != null) {
            throw new IllegalStateException();
        }
        mInstance = new CachedSearchSongService(baseService);
    }

    public static CachedSearchSongService instance() {
        if (mInstance != null) {
            return mInstance;
        }
        throw new IllegalStateException();
    }

    private CachedSearchSongService(SearchableSongService baseService) {
        // Subscribing to both sources means that a status switch (for example READY to READING)
        // and a songs-changed notification each reach update, which drops stale cache entries.
        baseService.dbStatus().addObserver(this);
        mService = baseService;
        mService.addObserver(this);
    }

    static CachedSearchSongService mInstance;

    @Override
    public SongInfo[] searchText(String query, int type) {
        SongInfo[] res = mTextCache.get(type, query);
        if (res != null) {
            Log.d("Cache", "success caching text");
            return res;
        }
        Log.d("Cache", "no cache, search text");
        res = mService.searchText(query, type);
        // Results that do not fit the cache's rule, such as a non-empty query or an empty array,
        // are returned without being stored.
        mTextCache.put(res, type, query);
        return res;
    }

    @Override
    public SongInfo[] searchDate(int date, int mask) {
        SongInfo[] res = mDateCache.get(mask, date);
        if (res != null) {
            Log.d("Cache", "success caching date");
            return res;
        }
        Log.d("Cache", "no cache, search date");
        res = mService.searchDate(date, mask);
        // A lookup under a different mask has already emptied the date cache in get, so this put
        // starts a fresh set for the new mask.
        mDateCache.put(res, mask, date);
        return res;
    }

    @Override
    public int[] allDates() {
        return mService.allDates();
    }

    @Override
    public DBStatus dbStatus() {
        return mService.dbStatus();
    }

    @Override
    public void update(Observable observable, Object o) {
        // The caches are emptied before observers hear of the change, so a listener that searches
        // again inside its callback reaches the base service. The argument is forwarded unchanged:
        // a Status from the status object, or null from the base service.
        mTextCache.clear();
        mDateCache.clear();
        Log.d("Cache", "Handle db status change");
        setChanged();
        notifyObservers(o);
    }

    GenresModel mGenres;
    EmptySearchCache mTextCache = new EmptySearchCache();
    DateSearchCache mDateCache = new DateSearchCache();
    SearchableSongService mService;

    // +++++++ Internal caches definitions +++++++
    class EmptySearchCache {
        private int mFlags = -1;
        private SongInfo[] mSongs = new SongInfo[0];

        SongInfo[] get(int flags, String query) {
            // Only the empty query is cached; any typed text always goes to the base service.
            if (!query.isEmpty()) return null;
            // The stored result is reused only for the same search type; for example, a cached
            // empty query of type 2 does not answer type 3.
            if (flags == mFlags) return mSongs;
            return null;
        }

        void put(SongInfo[] res, int flags, String query) {
            // Empty results are not stored, so a search that returned nothing is repeated the next
            // time.
            if (query.isEmpty() && res.length != 0) {
                mFlags = flags;
                mSongs = res;
            }
        }

        void clear() {
            mFlags = -1;
            mSongs = new SongInfo[0];
        }
    }

    class DateSearchCache {
        private Map<Integer, SongInfo[]> mCache = new HashMap<>();
        private int mFlags = -1;
        private final int mCapacity = 8;

        SongInfo[] get(int flags, int date) {
            // A change of mask discards every cached date, so entries for different masks never
            // mix.
            if (flags != mFlags) {
                mCache.clear();
                return null;
            }
            if (mCache.containsKey(date)) return mCache.get(date);
            return null;
        }

        void put(SongInfo[] res, int flags, int date) {
            // A date search that found nothing is never stored and is run again on the next
            // request.
            if (res.length == 0) return;
            if (flags != mFlags) {
                mCache.clear();
            }
            final int count = mCapacity / 2;
            // Once eight dates are held, four are removed before the new one is added, each time
            // taking the first key in the map's iteration order; for example, 8 entries become 4,
            // and the new date makes 5. The trim runs even when the date is already a key.
            if (mCache.size() > mCapacity - 1) {
                for (int index = 0; index < count; index ++) {
                    Integer key = (Integer)(mCache.keySet().toArray()[0]);
                    mCache.remove(key);
                }
            }
            mFlags = flags;
            mCache.put(date, res);
        }

        void clear() {
            mCache = new HashMap<>();
            mFlags = -1;
        }
    }
}
