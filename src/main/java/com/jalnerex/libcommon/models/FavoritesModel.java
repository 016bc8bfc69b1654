/*
 * Holds the app-wide favorite songs in memory and keeps them in step with local preferences, an
 * optional content provider and an optional Google Drive file. Every edit goes through insert,
 * which also keeps the recycle bin of removed IDs, then notifies observers and starts a sync. A
 * sync fetches all available stores in parallel, merges their maps with the in-memory one,
 * replaces memory if the result differs, and writes the merged map back to each store. Two flags
 * under one lock let only one sync run at a time; a POSTPONE request that arrives during a run
 * triggers one more run when it ends. Imported data waits in separate pending fields until the
 * caller merges or replaces with it.
 */
package com.jalnerex.libcommon.models;

import android.app.Application;
import android.util.Log;

import androidx.core.util.Pair;

import com.jalnerex.libcommon.utilities.DriveServiceHelper;
import com.carrotsearch.hppc.IntHashSet;
import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.common.base.Optional;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

public class FavoritesModel extends Observable {
    /**
     * Set once by initInstance; instance() throws until then, so initInstance must run first,
     * typically from the Application.
     */
    private static FavoritesModel mInstance;

    public enum Change { GLOBAL, LOCAL }
    public enum ActionIfLocked { POSTPONE, SKIP }

    private static final String TAG = "Favorites";

    /**
     * Keyed by song ID. Entries whose action is not ACTION_ADD stay in the map as deletion
     * records, so they are saved and synced like any other entry.
     */
    private final IntObjectMap<SongPreferences> mFavorites = new IntObjectHashMap<>();
    /**
     * Recently removed songs (both relevant and irrelevant). Recently is within 2 weeks.
     */
    private final IntHashSet mRecentlyRemovedSet = new IntHashSet();

    /**
     * Pending import state, filled by setPendingImport and emptied by clearPendingImport; a
     * non-null map is what hasPendingImport tests.
     */
    private Date mPendingImportTimestamp;
    private IntObjectMap<SongPreferences> mPendingImportFavorites;

    private PreferencesStorage preferencesStorage;
    private ContentProviderStorage contentProviderStorage;
    private GoogleDriveStorage googleDriveStorage;

    /**
     * Guards the pair of flags below so that checking and setting them happens as one step.
     */
    private final Object mActiveSyncLock = new Object();
    /**
     * True while a sync is between acquireActiveSyncLock and releaseActiveSyncLock.
     */
    private final AtomicBoolean mHasActiveSyncRequest = new AtomicBoolean(false);
    /**
     * Set when a POSTPONE sync arrives during an active one; the release step turns it into
     * exactly one follow-up sync.
     */
    private final AtomicBoolean mHasPendingSyncRequest = new AtomicBoolean(false);

    /**
     * The content provider store is created only if the provider exists, and the Drive store only
     * later through setDriveHelper; the map stays empty until the first sync loads stored data.
     */
    private FavoritesModel(Application context) {
        if (ContentProviderStorage.contentProviderExists())
            contentProviderStorage = new ContentProviderStorage(context);
        preferencesStorage = new PreferencesStorage(context);
        notifyAboutChanges(Change.GLOBAL);
    }

    /**
     * Throws if called a second time, so the single instance is never replaced.
     */
    public static void initInstance(Application context) {
        if (mInstance != null)
            throw new IllegalStateException();
        mInstance = new FavoritesModel(context);
    }

    public static FavoritesModel instance() {
        if (mInstance == null)
            throw new IllegalStateException();
        return mInstance;
    }

    /**
     * @return in-memory mapping of ID to SongPreferences for all favorite songs
     */
    public IntObjectMap<SongPreferences> favorites() {
        // Returns the live internal map, not a copy; changing it directly skips the recycle bin,
        // observer notification and sync.
        return mFavorites;
    }

    /**
     * A map hit alone is not enough, because removed songs stay in the map with a deletion action.
     */
    public boolean isSongFavorite(int id) {
        SongPreferences prefs = mFavorites.get(id);
        return prefs != null && prefs.action == SongPreferences.ACTION_ADD;
    }

    public boolean isRecentlyRemoved(int id) {
        return mRecentlyRemovedSet.contains(id);
    }

    /**
     * Every single-song edit passes through here so that the map and the recycle bin never
     * disagree about an ID.
     */
    private void insert(int id, SongPreferences prefs) {
        mFavorites.put(id, prefs);
        // As soon as a song is added to favorites (or restored), we must remove it
        // from the recycle bin if present.
        if (prefs.action == SongPreferences.ACTION_ADD) {
            mRecentlyRemovedSet.remove(id);
        } else {
            // If a song was just removed from Favorites, add it to the recycle bin
            mRecentlyRemovedSet.add(id);
        }
    }

    /**
     * Unlike insert, the recycle bin is rebuilt from timestamps: only deletions newer than two
     * weeks enter it.
     */
    private void replaceFavoritesAndBuildRecycleBin(IntObjectMap<SongPreferences> favSongs) {
        // We are always going to replace the all favorites completely with only that are loaded now.
        mRecentlyRemovedSet.clear();
        mFavorites.clear();
        long now = System.currentTimeMillis();
        for (IntObjectCursor<SongPreferences> c : favSongs) {
            final SongPreferences prefs = c.value;
            mFavorites.put(c.key, prefs);
            // 1209600000 ms is 14 days, so with now at day 30, a song deleted on day 20 goes into
            // the bin while one deleted on day 10 does not.
            if (prefs.action != SongPreferences.ACTION_ADD && prefs.modTime + 1209600000L > now) {
                mRecentlyRemovedSet.add(c.key);
            }
        }
        notifyAboutChanges(Change.GLOBAL);
    }

    /**
     * A new timestamp makes this the newest record for the ID, and an earlier deletion of the same
     * song is taken out of the recycle bin.
     */
    public void addSong(int id, int tempo, int musicKey) {
        insert(id, new SongPreferences(tempo, musicKey, SongPreferences.ACTION_ADD, System.currentTimeMillis()));
        notifyAboutChanges(Change.GLOBAL);
        sync(ActionIfLocked.POSTPONE);
    }

    /**
     * Tempo and key are zeroed because a deletion record keeps only the action and its time.
     */
    public void removeSong(int id) {
        insert(id, new SongPreferences(0, 0, SongPreferences.ACTION_DEL, System.currentTimeMillis()));
        notifyAboutChanges(Change.GLOBAL);
        sync(ActionIfLocked.POSTPONE);
    }

    /**
     * Songs that are absent or deleted are left alone, so changing prefs can never re-add a song
     * by accident.
     */
    public void updateSongPrefs(int id, int tempo, int musicKey) {
        // We are updating some prefs only if the song is already in favorites.
        final SongPreferences current = mFavorites.get(id);
        if (current == null || current.action != SongPreferences.ACTION_ADD)
            return;
        insert(id, new SongPreferences(tempo, musicKey, SongPreferences.ACTION_ADD, System.currentTimeMillis()));
        // LOCAL tells observers that only prefs of one song changed, unlike the GLOBAL used when
        // membership changes.
        notifyAboutChanges(Change.LOCAL);
        sync(ActionIfLocked.POSTPONE);
    }

    /**
     * Returns true only to the caller that turned the active flag from false to true. A POSTPONE
     * caller that finds a sync running leaves a pending mark instead; a SKIP caller is simply
     * dropped.
     */
    private boolean acquireActiveSyncLock(ActionIfLocked ifLocked) {
        final boolean hadLock;
        synchronized (mActiveSyncLock) {
            boolean hadActiveSyncRequest = mHasActiveSyncRequest.getAndSet(true);
            if (ifLocked == ActionIfLocked.POSTPONE && hadActiveSyncRequest) {
                mHasPendingSyncRequest.set(true);
            }
            hadLock = hadActiveSyncRequest;
        }
        if (hadLock) {
            if (ifLocked == ActionIfLocked.POSTPONE) {
                Log.i(TAG, "There is an active sync request, postponing this one");
            } else {
                Log.i(TAG, "There is an active sync request, skipping this one");
            }
            return false;
        }
        return true;
    }

    /**
     * Both flags are cleared before the follow-up sync is started, otherwise that sync would find
     * the lock still held and drop itself.
     */
    private void releaseActiveSyncLock() {
        final boolean hadPendingSyncRequest;
        synchronized (mActiveSyncLock) {
            hadPendingSyncRequest = mHasPendingSyncRequest.get();
            mHasPendingSyncRequest.set(false);
            mHasActiveSyncRequest.set(false);
        }
        if (hadPendingSyncRequest) {
            Log.i(TAG, "There was a pending sync request");
            // SKIP is used so that the follow-up itself cannot leave another pending mark.
            sync(ActionIfLocked.SKIP);
        }
    }

    /**
     * A convenience method for {@link #sync(ActionIfLocked)} with {@link ActionIfLocked#SKIP}
     */
    public void sync() {
        sync(ActionIfLocked.SKIP);
    }

    /**
     * Every exit path after a successful acquire ends in releaseActiveSyncLock, which is what lets
     * later syncs run.
     */
    public void sync(ActionIfLocked ifLocked) {
        // There will always be preferences storage, but GDrive storage is absent
        // until a drive helper has been set.
        Log.i(TAG, "doing sync()");
        if (!acquireActiveSyncLock(ifLocked)) {
            return;
        }
        // Each store has a fetch task; the Drive task is also kept separately so its failure can
        // be told apart from the others.
        List<Task<IntObjectMap<SongPreferences>>> fetchTasks = new ArrayList<>();
        Task<IntObjectMap<SongPreferences>> gdriveFetch = null;

        if (preferencesStorage != null) {
            Log.i(TAG, "The preferences storage is available. Adding a fetch task");
            fetchTasks.add(preferencesStorage.fetch());
        }

        if (contentProviderStorage != null) {
            Log.i(TAG, "The content provider storage is available. Adding a fetch task");
            fetchTasks.add(contentProviderStorage.fetch());
        }

        if (googleDriveStorage != null) {
            gdriveFetch = googleDriveStorage.fetch();
        }

        if (gdriveFetch != null) {
            Log.i(TAG, "The GDrive storage is available. Adding a fetch task");
            fetchTasks.add(gdriveFetch);
        }

        Log.d(TAG, fetchTasks.size() + " fetch tasks total");
        // The lambda below needs an effectively final reference to compare completed tasks against
        // the Drive fetch.
        final Task<IntObjectMap<SongPreferences>> finalGdriveFetch = gdriveFetch;
        Tasks.whenAllComplete(fetchTasks).<IntObjectMap<SongPreferences>>continueWithTask(completed -> {
            List<Task<?>> completedFetches = Utils.resultOf(completed, TAG, "wait for fetch completion");
            // If even the wait for completion failed, nothing is merged or written and the lock is
            // released right away.
            if (completedFetches == null) {
                releaseActiveSyncLock();
                return null;
            }
            boolean gdriveFetchFailed = false;
            List<IntObjectMap<SongPreferences>> results = new ArrayList<>();
            for (Task<?> t: completedFetches) {
                // NB: GoogleDrive tasks will complete with null result if they failed to load something.
                final Object fetchedObject = Utils.resultOf(t, TAG, "fetch favorites");
                if (fetchedObject == null) {
                    // A null result from the Drive task is a failure; a null from another store is
                    // just skipped.
                    if (t == finalGdriveFetch) {
                        Log.d(TAG, "Fetch GDrive task has failed. A remote sync will not be performed");
                        gdriveFetchFailed = true;
                    }
                } else {
                    final IntObjectMap<SongPreferences> fetchedFavorites = (IntObjectHashMap<SongPreferences>) fetchedObject;
                    Log.d(TAG, "A task partial result has " + fetchedFavorites.size() + " entries");
                    results.add(fetchedFavorites);
                }
            }

            Log.d(TAG, "The results list has " + results.size() + " partial task results");

            Log.d(TAG, "There are " + mFavorites.size() + " in-memory favorites entries");
            // The in-memory map is merged too, so edits made since the last sync are not lost even
            // if no store has them yet.
            results.add(mFavorites);
            IntObjectMap<SongPreferences> merged = Utils.combineFavorites(results);
            Log.d(TAG, "Merged favorites have " + merged.size() + " entries");
            // The equality check avoids rebuilding the bin and notifying observers when the stores
            // only repeated what memory already had.
            if (!mFavorites.equals(merged)) {
                Log.d(TAG, "Replacing in-memory favorites by merged ones");
                replaceFavoritesAndBuildRecycleBin(merged);
                notifyAboutChanges(Change.GLOBAL);
            }

            // The merged map is written back to every store, so after a successful round all of
            // them hold the same data.
            List<Task<Void>> updateTasks = new ArrayList<>();
            if (preferencesStorage != null) {
                Log.d(TAG, "The preferences storage is available. Adding an update task");
                updateTasks.add(preferencesStorage.update(merged));
            }

            if (contentProviderStorage != null) {
                Log.d(TAG, "The content provider storage is available. Adding an update task");
                updateTasks.add(contentProviderStorage.update(merged));
            }

            // Drive is written only if it was also fetched successfully in this round; otherwise
            // its remote content was never merged and writing would overwrite it. A helper set
            // during the fetch stage is also skipped, as finalGdriveFetch is null.
            if (googleDriveStorage != null) {
                if (finalGdriveFetch == null) {
                    Log.d(TAG, "The GDrive storage was unavailable at the fetch stage. Skipping an update");
                } else if (gdriveFetchFailed) {
                    Log.d(TAG, "Skipping GDrive storage update stage due to fetch stage failure");
                } else {
                    Log.d(TAG, "The GDrive storage is available. Adding an update task");
                    updateTasks.add(googleDriveStorage.update(merged));
                }
            }

            // A failed update is only counted and logged; it does not stop other stores or retry.
            return Tasks.whenAllComplete(updateTasks).continueWith(updateCompleted -> {
                List<Task<?>> completedUpdates = Utils.resultOf(updateCompleted, TAG, "wait for update completion");
                if (completedUpdates == null) {
                    releaseActiveSyncLock();
                    return null;
                }
                int total = 0, failures = 0;
                for (Task<?> t: completedUpdates) {
                    if (!t.isSuccessful()) {
                        Log.w(TAG, "An update task execution was unsuccessful");
                        ++failures;
                    }
                    ++total;
                }
                if (failures == total) {
                    Log.w(TAG, "Update completed: all tasks have failed");
                } else if (failures != 0) {
                    Log.w(TAG, "Update completed: " + failures + " / " + total + " tasks have failed");
                } else {
                    Log.i(TAG, "Update completed: full success");
                }
                // The lock is released only after every update task has finished, so a follow-up
                // sync never overlaps these writes.
                releaseActiveSyncLock();
                return null;
            });
        });
    }

    public boolean hasDriveHelper() {
        return googleDriveStorage != null;
    }

    /**
     * Passing null detaches Drive; either way a sync is requested so the new set of stores is
     * used.
     */
    public void setDriveHelper(DriveServiceHelper driveHelper) {
        if (driveHelper != null) {
            googleDriveStorage = new GoogleDriveStorage(driveHelper);
        } else {
            googleDriveStorage = null;
        }
        sync(ActionIfLocked.POSTPONE);
    }

    /**
     * setChanged is needed first, since Observable ignores notifyObservers when nothing is marked
     * as changed.
     */
    private void notifyAboutChanges(Change ch) {
        setChanged();
        notifyObservers(ch);
    }

    public boolean hasPendingImport() {
        return mPendingImportFavorites != null;
    }

    /**
     * Both getters throw unless setPendingImport succeeded and clearPendingImport has not run
     * since.
     */
    public IntObjectMap<SongPreferences> getPendingImportFavorites() {
        if (!hasPendingImport())
            throw new IllegalStateException();
        return mPendingImportFavorites;
    }

    public Optional<Date> getPendingImportTimestamp() {
        if (!hasPendingImport())
            throw new IllegalStateException();
        return Optional.fromNullable(mPendingImportTimestamp);
    }

    /**
     * An equal map returns early, so no rebuild, notification or sync happens.
     */
    public void setFavorites(IntObjectMap<SongPreferences> songs) {
        if (songs.equals(mFavorites)) {
            return;
        }

        replaceFavoritesAndBuildRecycleBin(songs);
        sync(ActionIfLocked.POSTPONE);
    }

    /**
     * Only stages the data; the favorites stay unchanged until the caller applies getMergeResult
     * or getReplaceResult through setFavorites. If deserialize throws, the previous pending data
     * is kept.
     */
    public void setPendingImport(byte[] contents) throws Exception {
        Pair<IntObjectMap<SongPreferences>, Optional<Date>> imported = Utils.deserialize(contents);
        mPendingImportFavorites = imported.first;
        mPendingImportTimestamp = imported.second.orNull();
    }

    public void clearPendingImport() {
        mPendingImportTimestamp = null;
        mPendingImportFavorites = null;
    }

    /**
     * Both helpers compute a new map from the current favorites and the given one without changing
     * the model.
     */
    public IntObjectMap<SongPreferences> getMergeResult(IntObjectMap<SongPreferences> other) {
        return Utils.getMergeResult(mFavorites, other);
    }

    public IntObjectMap<SongPreferences> getReplaceResult(IntObjectMap<SongPreferences> other) {
        return Utils.getReplaceResult(mFavorites, other);
    }

    /**
     * Serializes the whole map, deletion records included, as CSV encoded in UTF-8.
     */
    public byte[] exportToBytes() throws Exception {
        return Utils.saveToCsv(mFavorites).getBytes(StandardCharsets.UTF_8);
    }
}
