/*
 * Carries an array of song numbers and, when processed, hands it to the player service as the
 * blacklist.
 */
package com.jalnerex.manager.player;

public class BlacklistListEvent implements PlayerEvent {
    final int[] songs;

    public BlacklistListEvent(final int[] songs) {
        this.songs = songs;
    }

    @Override
    public void process() {
        PlayerService.instance().setBlacklist(songs);
    }
}
