/*
 * Turns a title, artist and song number reported by the player into a song entry and adds it to
 * the player service's user songs.
 */
package com.jalnerex.manager.player;

import com.jalnerex.libcommon.db.SongInfo;

public class PlayerEventStateLong implements PlayerEvent {

    private String mTitle;
    private String mArtist;
    private int mNum;

    public PlayerEventStateLong(final String title,
                         final String artist,
                         int songId) {
        mTitle = title;
        mArtist = artist;
        mNum = songId;
    }

    @Override
    public void process() {
        // Each call builds a new anonymous SongInfo with fixed numbers for the other constructor
        // arguments, overriding the title and artist getters to return the reported strings.
        SongInfo songInfo = new SongInfo(mNum, 0, 60, 0, 0, 1, 0, 1) {
            @Override
            public String getTitle() {
                return mTitle;
            }

            @Override
            public String getArtist() {
                return mArtist;
            }
        };
        PlayerService.instance().addUserSong(songInfo);
    }
}
