package com.jalnerex.libcommon.db;

/**
 * Gives the file locations and the update and download operations for the song database.
 */
public interface DBProvider {

    /**
     * Get a path to the database
     */
    String getDBPath();

    /**
     * Get a path to the cache
     */
    String getCachePath();

    /**
     * Get a path to the alternatives file
     */
    String getAlternativesPath();

    /**
     * Asynchronously check for updates
     */
    void startCheckUpdatesAsync(UpdatesListener listener);

    /**
     * Asynchronously start the downloads
     */
    void startDownloadsAsync(DownloadListener listener);

    void rewriteDB();

    /**
     * @return true if the provider is busy
     */
    boolean isBusy();

    boolean filesExists();

    boolean archivesExists();

    /**
     * Receives the result of startCheckUpdatesAsync.
     */
    interface UpdatesListener {
        void onUpdatesChecked(boolean hasUpdates);
    }

    /**
     * Receives callbacks from startDownloadsAsync. onDownloadComplete reports whether the download
     * succeeded.
     */
    interface DownloadListener {
        void onDownloadStart();
        void onDownloadComplete(boolean success);
    }
}
