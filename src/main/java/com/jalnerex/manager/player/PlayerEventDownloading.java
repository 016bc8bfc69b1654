/*
 * A status event that moves the connection state to DOWNLOADING and reports the progress value.
 */
package com.jalnerex.manager.player;

public class PlayerEventDownloading extends PlayerEventStatus {

    private int mProgress;

    public PlayerEventDownloading(int progress) {
        super(PlayerService.ConnectionState.DOWNLOADING);

        mProgress = progress;
    }

    @Override
    public void process() {
        // The connection state is set first, then the progress.
        super.process();

        PlayerService.instance().setDownloadProgress(mProgress);
    }
}
