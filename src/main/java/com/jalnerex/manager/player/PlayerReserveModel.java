/*
 * Keeps a list of song records matching the player's reserved song numbers, rebuilding it whenever
 * the player reports a reserve change or the database notifies any change. The single instance
 * must be created with initInstance before instance() is called. Each rebuild replaces the array
 * and then notifies this model's own observers without an argument.
 */
package com.jalnerex.manager.player;

import android.content.Context;

import com.jalnerex.libcommon.db.DBService;
import com.jalnerex.libcommon.db.SongInfo;
import com.jalnerex.manager.AstManager;
import com.jalnerex.manager.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Observable;
import java.util.Observer;

public class PlayerReserveModel extends Observable {
    static private PlayerReserveModel mInstance;

    /**
     * Throws if called a second time, so the services are bound only once for the process.
     */
    static public void initInstance(DBService dbService, PlayerService playerService) {
        if (mInstance != null)
            throw new IllegalArgumentException();

        mInstance = new PlayerReserveModel(dbService, playerService);
    }

    /**
     * Throws until initInstance has run.
     */
    static public PlayerReserveModel instance() {
        if (mInstance == null)
            throw new IllegalArgumentException();

        return mInstance;
    }

    private PlayerService mPlayerService;
    private DBService mDBService;
    private String mDefaultArtistName;
    private String mDefaultTitle;

    private PlayerReserveModel(DBService dbService, PlayerService playerService) {
        mPlayerService = playerService;
        mPlayerService.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // The cast needs PlayerService to notify with an EnumSet of StateChange; other
                // change kinds are ignored here.
                EnumSet<PlayerService.StateChange> stateChanges = (EnumSet<PlayerService.StateChange>)arg;
                if (stateChanges.contains(PlayerService.StateChange.RESERVE)) {
                    updateReserve();
                }
            }
        });

        mDBService = dbService;
        mDBService.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                updateReserve();
            }
        });

        Context context = AstManager.application();
        // The localized fallback strings are read once here and reused by every placeholder
        // record.
        mDefaultArtistName = context.getString(R.string.unknownArtist);
        mDefaultTitle      = context.getString(R.string.unknownTitle);
        updateReserve();
    }

    /**
     * Returns the current array itself, not a copy; it is replaced wholesale on each rebuild.
     */
    public SongInfo[] reserve() {
        return mReserve;
    }

    private void updateReserve() {
        int[] reserveNumbers = mPlayerService.reserve();
        if (reserveNumbers == null) {
            mReserve = new SongInfo[0];
        } else {
            ArrayList<SongInfo> reserve = new ArrayList<SongInfo>();
            for (int number : reserveNumbers) {
                SongInfo songInfo = mDBService.songByNumber(number);
                if (songInfo != null) {
                    reserve.add(songInfo);
                } else {
                    // Song not in the database: use a placeholder with default artist and title
                    songInfo = new SongInfo(number, 0, 0, 0, 0, 1, 0, 0) {
                        @Override
                        public String getArtist() {
                            return mDefaultArtistName;
                        }

                        @Override
                        public String getTitle() {
                            return mDefaultTitle;
                        }
                    };
                    reserve.add(songInfo);
                }
            }
            mReserve = reserve.toArray(new SongInfo[0]);
        }
        setChanged();
        notifyObservers();
    }

    public PlayerService playerService() {
        return mPlayerService;
    }

    /**
     * Field initializers run before the constructor body, so this empty array exists even before
     * the first rebuild.
     */
    private SongInfo[] mReserve = new SongInfo[0];
}
