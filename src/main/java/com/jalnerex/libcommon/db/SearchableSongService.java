/*
 * Declares the search contract shared by the database, cached and favorites services, plus an
 * observable status holder that starts out CLOSED.
 */
package com.jalnerex.libcommon.db;

import java.util.Observable;
import java.util.Observer;

public interface SearchableSongService {

    SongInfo[] searchText(String query, int type);

    SongInfo[] searchDate(int date, int mask);

    int[] allDates();

    void addObserver(Observer o);

    void deleteObserver(Observer o);

    DBStatus dbStatus();

    enum Status {
        READY,
        READING,
        CLOSED
    }

    class DBStatus extends Observable {

        /**
         * With silent false, observers receive the new Status as the argument; with silent true
         * the value is only stored.
         */
        public void setStatus(Status status, boolean silent) {
            mStatus = status;
            if (!silent) {
                this.setChanged();
                this.notifyObservers(mStatus);
            }
        }

        public Status status() {
            return mStatus;
        }

        private Status mStatus = Status.CLOSED;
    }
}
