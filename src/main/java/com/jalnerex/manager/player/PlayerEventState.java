/*
 * Turns one playback status report into a song state and a set of song properties, applying both
 * to the player service when processed.
 */
package com.jalnerex.manager.player;

public class PlayerEventState implements PlayerEvent {
    private PlayerService.SongState mSongState = new PlayerService.SongState();
    private SongProperties mSongProps;

    public PlayerEventState(int played,
                     int position,
                     int length,
                     int songId,
                     int key,
                     int tempo,
                     int melody) {
        mSongState.num = songId;
        // Only 1 counts as playing; 0 or any other value means not playing.
        mSongState.play = (played == 1);
        mSongState.position = position;
        // Time left is derived: length 200 at position 50 gives 150.
        mSongState.left = length - position;

        mSongProps = new SongProperties(songId, key, tempo, melody);
    }
    @Override
    public void process() {
        PlayerService.instance().setSongState(mSongState);
        PlayerService.instance().setSongProperties(mSongProps);
    }
}
