/*
 * Loads the song database through a native library and answers text and date searches over it.
 * startOpeningDatabase checks the database, cache and alternatives paths, then opens on a
 * background AsyncTask. When a database is already READY, the file's MD5 is compared first and the
 * reopen is skipped if it is unchanged. Opening pulls every SongInfo into an array indexed by song
 * number and collects the distinct release dates. Searches ask native code for song numbers, drop
 * those rejected by the CDG filter and map the rest through that array. Status changes go through
 * the DBStatus object, while song-list changes are announced through this Observable with a null
 * argument.
 */
package com.jalnerex.libcommon.db;

import android.app.Application;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnerex.libcommon.models.GenresModel;
import com.jalnerex.libcommon.utilities.FilePathConfig;
import com.carrotsearch.hppc.IntArrayList;
import com.carrotsearch.hppc.IntHashSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.codec.binary.StringUtils;

@SuppressWarnings("unused")
public class DBService extends Observable implements SearchableSongService {

    /**
     * Inclusive song-number range that is dropped from search results while mCdgEnabled is false.
     */
    private static final long CDG_START = 78000;
    private static final long CDG_END = 99999;

    private static DBService mInstance;

    public static DBService instance() {
        if (mInstance != null) {
            return mInstance;
        }
        throw new IllegalStateException();
    }

    /**
     * Must be called once before instance(); a second call throws IllegalStateException.
     */
    public static void initInstance(Application application, GenresModel genres) {
        if (mInstance != null) {
            throw new IllegalStateException();
        }
        mInstance = new DBService(application, genres);
    }

    // +++++ Definition section +++++
    static {
        // Loaded in the static initializer so that the native methods below are bound before any
        // instance can call them.
        System.loadLibrary("main-jni");
    }

    @Override
    public DBStatus dbStatus() {
        return mDbStatus;
    }

    /**
     * Starts an async database opening operation
     *
     * @param blacklist a blacklist of song numbers to exclude from the search results
     * @return true if the operation was successfully started
     */
    public boolean startOpeningDatabase(int[] blacklist) {
        // Only one open or MD5 check runs at a time. mIsOpening is cleared when the task finishes,
        // either in OpenDBTask.onPostExecute or in the reuse branch of CheckMD5Task.
        if (mIsOpening) {
            Log.w("DBService", "The service is already opening a database");
            return false;
        }
        final String dbPath = FilePathConfig.getDBPath(mContext);
        if (!isExistingReadableFile(dbPath)) {
            Log.w("DBService", "A database path " + dbPath + " does not point at an existing readable file");
            return false;
        }
        final String cachePath = FilePathConfig.getCachePath(mContext);
        File cache = new File(cachePath);
        // An existing cache must be a readable and writable file; a missing one is accepted when
        // its parent directory exists and is writable.
        if (cache.exists()) {
            if (!cache.isFile()) {
                Log.w("DBService", "A cache path " + cachePath + " does not point to a file");
                return false;
            }
            if (!cache.canRead()) {
                Log.w("DBService", "A cache path " + cachePath + " does not point to a readable file");
                return false;
            }
            if (!cache.canWrite()) {
                Log.w("DBService", "A cache path " + cachePath + " does not point to a writable file");
                return false;
            }
            Log.i("DBService", "Found a cache at " + cachePath);
        } else {
            File parent = cache.getParentFile();
            if (parent == null || !parent.isDirectory() || !parent.canWrite()) {
                Log.w("DBService", "A cache path " + cachePath + " does not have a writable parent directory");
                return false;
            }
        }

        final String altPath = FilePathConfig.getAlternativesPath(mContext);
        if (!isExistingReadableFile(altPath)) {
            Log.w("DBService", "An alternatives path " + altPath + " does not point to a readable file");
            return false;
        }

        // An already opened database is reopened only if its MD5 has changed
        final OpenDBParams params = new OpenDBParams(dbPath, cachePath, altPath, blacklist);
        // Every validation failure above returns false before this point, so on failure both the
        // status and the opening flag are left as they were.
        mIsOpening = true;
        // When READY, CheckMD5Task hashes the file first and then either reuses the open database
        // or starts OpenDBTask itself.
        if (mDbStatus.status() == Status.READY) {
            new CheckMD5Task().execute(params);
        } else {
            closeDatabase();
            new OpenDBTask().execute(params);
        }

        return true;
    }

    public void closeDatabase() {
        // Acts only when READY; the CLOSED status is published with a notification, so the cached
        // wrapper drops its results.
        if (mDbStatus.status() == Status.READY) {
            Log.d("DB", "Close DB");
            closeDB();
            mDbStatus.setStatus(Status.CLOSED, false);
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    @Override
    public SongInfo[] searchText(String query, int type) {
        Log.d("DBService", "search");
        // While READING or CLOSED, every search returns an empty array rather than null.
        if (mDbStatus.status() != Status.READY) {
            Log.d("DBService", "DB not opened");
            return new SongInfo[0];
        }
        // The query is upper-cased before it reaches native code, so the matching there sees only
        // upper-case text.
        int[] songNumbers = nativeSearchText(query.toUpperCase(), type);
        IntArrayList filtered = new IntArrayList(songNumbers.length);
        for (int number : songNumbers) {
            if (isSongAcceptable(number)) {
                filtered.add(number);
            }
        }
        SongInfo[] songs = new SongInfo[filtered.size()];
        int i = 0;
        while (i < filtered.size()) {
            // Song numbers are used directly as indexes into mAllSongs; a number outside that
            // array leaves a null slot in the result.
            songs[i] = songByNumber(filtered.get(i));
            i++;
        }
        return songs;
    }

    @SuppressWarnings("UnusedReturnValue")
    @Override
    public SongInfo[] searchDate(int date, int mask) {
        if (mDbStatus.status() != Status.READY) {
            Log.d("DBService", "DB not opened");
            return new SongInfo[0];
        }
        int[] songNumbers = nativeSearchDate(date, mask);
        IntArrayList filtered = new IntArrayList();
        for (int number: songNumbers) {
            if (isSongAcceptable(number)) {
                filtered.add(number);
            }
        }
        SongInfo[] result = new SongInfo[filtered.size()];
        int i = 0;
        while (i < filtered.size()) {
            result[i] = songByNumber(filtered.get(i));
            i++;
        }
        Log.d("DBService", "Search date return " + result.length + " entries");
        return result;
    }

    /**
     * Returns the entry at index number of the array filled by pullSongs, or null when not READY
     * or out of range; for example, with 500 songs, 499 is valid and 500 returns null.
     */
    public SongInfo songByNumber(int number) {
        if (mDbStatus.status() != Status.READY) {
            return null;
        }
        if (number >= 0 && number < mAllSongs.length) {
            return mAllSongs[number];
        }
        return null;
    }

    /**
     * Asks native code by song number rather than going through SongInfo, and returns an empty
     * string when not READY.
     */
    public String artist(int number) {
        if (mDbStatus.status() != Status.READY) {
            return "";
        }
        return nativeArtist(number);
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public int[] allDates() {
        if (mDbStatus.status() != Status.READY) {
            return new int[0];
        }
        // Returns the array held by this service, so callers get the same instance on every call
        // until the next open.
        return mAllPossibleDates;
    }

    // +++++ Private members and methods +++++
    private String dbMD5;

    /**
     * Used to resolve the file paths, and reached by the tasks through the outer instance.
     */
    private Application mContext;
    private DBStatus mDbStatus = new DBStatus();
    private SongInfo[] mAllSongs;
    private int[] mAllPossibleDates;
    private boolean mIsOpening;
    /**
     * Starts true, so nothing is filtered until setCdgEnabled(false) is called.
     */
    private boolean mCdgEnabled = true;
    private GenresModel mGenres;

    private DBService(Application application, GenresModel genres) {
        mContext = application;
        mGenres = genres;
        // A genres change is relayed as a songs-changed notification, which the cached wrapper
        // turns into a cache flush.
        genres.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                notifySongsChanged();
            }
        });
    }

    // +++++ JNI private section +++++
    private native SongInfo[] allSongs();
    private native void openDB(String dbPath, String cachePath, String altPath);
    private native void closeDB();
    private native int songsCount();
    private native void doSetBlacklist(int[] list);
    private native int[] nativeSearchText(String query, int type);
    private native int[] nativeSearchDate(int date, int mask);
    private native String nativeArtist(int number);

    // +++++ OpenDBTask subclass section +++++
    private class OpenDBTask extends AsyncTask<Object, Void, Void> {
        // Takes the open params and optionally an already calculated MD5
        @Override
        protected Void doInBackground(Object... objs) {
            // Accepts either the OpenDBParams alone, or the params followed by an MD5 already
            // computed by CheckMD5Task, so the file is not hashed twice.
            if (objs.length != 1 && objs.length != 2) {
                throw new AssertionError();
            }
            OpenDBParams params = (OpenDBParams)objs[0];
            String md5 = null;
            if (objs.length > 1) {
                md5 = (String)objs[1];
            }
            try {
                Log.i("DBService", "Opening a database");
                // Order matters: the blacklist is applied to the newly opened database before the
                // songs are pulled, and the MD5 is stored only after both steps succeed.
                openDB(params.dbPath, params.cachePath, params.altPath);
                Log.i("DBService", "Setting a blacklist (" + params.blacklist.length + " entries)");
                doSetBlacklist(params.blacklist);
                Log.i("DBService", "Pulling songs");
                pullSongs();
                if (md5 != null) {
                    dbMD5 = md5;
                } else {
                    dbMD5 = calculateMD5(new File(params.dbPath));
                }
            } catch (Exception e) {
                // Any failure is only logged; onPostExecute then decides the status from
                // songsCount alone.
                Log.e("DBService", e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            Log.d("DBService", "OpenDBTask::preExecute");
            // Runs on the main thread before the background work, so searches return empty results
            // while the file is being read.
            mDbStatus.setStatus(SearchableSongService.Status.READING, false);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after the background work; a database with zero songs ends
            // up CLOSED rather than READY.
            mIsOpening = false;
            Log.d("DBService", "OpenDBTask::postExecute");
            if (songsCount() > 0) {
                mDbStatus.setStatus(SearchableSongService.Status.READY, false);
            } else {
                mDbStatus.setStatus(SearchableSongService.Status.CLOSED, false);
            }
            // Sent whether or not the open succeeded, so observers refresh in both cases.
            notifySongsChanged();
        }
    }

    /**
     * Immutable bundle of the validated paths and the blacklist, handed from startOpeningDatabase
     * to both tasks.
     */
    static class OpenDBParams {
        final String dbPath, cachePath, altPath;
        final int[] blacklist;
        OpenDBParams(String dbPath, String cachePath, String altPath, int[] blacklist) {
            this.dbPath = dbPath;
            this.cachePath = cachePath;
            this.altPath = altPath;
            this.blacklist = blacklist;
        }
    }

    private static boolean isExistingReadableFile(String path) {
        final File file = new File(path);
        return file.exists() && file.isFile() && file.canRead();
    }

    private void pullSongs() {
        // The native array is stored as it is. Release dates are collected from its non-null
        // entries, each distinct value once, in the set's own order with no sorting applied here.
        SongInfo[] res = allSongs();
        mAllSongs = res;
        IntHashSet dates = new IntHashSet();
        for (int i = 0; i < res.length; i++) {
            SongInfo song = res[i];
            if (song == null) continue;
            int date = song.mRelease;
            dates.add(date);
        }
        mAllPossibleDates = dates.toArray();
    }

    private void notifySongsChanged() {
        // setChanged must come first or notifyObservers does nothing; the null argument marks a
        // song-list change rather than a status value.
        setChanged();
        notifyObservers();
    }

    protected boolean isSongAcceptable(int number) {
        // With CDG disabled, 78000 and 99999 are rejected while 77999 and 100000 pass; with CDG
        // enabled, every number passes.
        if (!mCdgEnabled && number >= CDG_START && number <= CDG_END) {
            return false;
        }
        return true;
    }

    public void setCdgEnabled(boolean enabled) {
        // Observers are told only when the setting really changes, and only once songs are loaded,
        // because the filter alters search results.
        if (mCdgEnabled != enabled) {
            mCdgEnabled = enabled;
            if (mAllSongs != null && mAllSongs.length != 0) {
                // Notify only if data is already available
                notifySongsChanged();
            }
        }
    }

    /**
     * Hashes the file in 8192-byte chunks. Returns null when MD5 is unavailable or the file cannot
     * be opened, and wraps a read failure in RuntimeException. Once the stream is open, finally
     * closes it on every path.
     */
    private String calculateMD5(File file) {
        Log.i("DBService", "Calculating MD5 for " + file);
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (final NoSuchAlgorithmException e) {
            Log.e("DBService", "Exception while getting digest", e);
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(file);
        } catch (final FileNotFoundException e) {
            Log.e("DBService", "Exception while getting FileInputStream", e);
            return null;
        }

        final byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            final byte[] md5sum = digest.digest();
            final BigInteger bigInt = new BigInteger(1, md5sum);
            final String output = bigInt.toString(16);
            // BigInteger drops leading zeros, so the hex string is left-padded to 32 characters;
            // for example, a digest whose first byte is 0x0a yields 31 hex digits and gets one '0'
            // prepended.
            return String.format("%32s", output).replace(' ', '0');
        } catch (final IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (final IOException e) {
                Log.e("DBService", "Exception on closing MD5 input stream", e);
            }
        }
    }

    private class CheckMD5Task extends AsyncTask<OpenDBParams, Void, String> {

        /**
         * Kept from doInBackground so that onPostExecute can reopen, or reapply the blacklist,
         * with the same params.
         */
        private OpenDBParams openParams;

        @Override
        protected String doInBackground(OpenDBParams... paramsArray) {
            if (paramsArray.length != 1) {
                throw new AssertionError();
            }
            openParams = paramsArray[0];
            return calculateMD5(new File(openParams.dbPath));
        }

        @Override
        protected void onPreExecute() {
            Log.d("DBService", "CheckMD5Task::preExecute");
        }

        @Override
        protected void onPostExecute(String md5) {
            Log.d("DBService", "CheckMD5Task::postExecute");
            // StringUtils.equals is null-safe. A different hash closes the READY database and
            // reopens it, passing the hash on, and mIsOpening stays set until that OpenDBTask
            // completes.
            if (!StringUtils.equals(md5, dbMD5)) {
                closeDatabase();
                new OpenDBTask().execute(openParams, md5);
            } else {
                // On a match the open database is kept but the new blacklist is still applied.
                // Republishing READY notifies status observers, which makes the cached wrapper
                // drop results built under the old blacklist.
                mIsOpening = false;
                Log.d("DBService", "Reusing existing database");
                doSetBlacklist(openParams.blacklist);
                mDbStatus.setStatus(SearchableSongService.Status.READY, false);
            }
        }
    }
}
