/*
 * Holds the chosen number, key, tempo and melody of a song for the UI, and supplies the choices
 * and display labels for each property. The static helpers take a SongInfo. When it is null they
 * offer no choices and label values as plain numbers. Otherwise tempo and key labels come from the
 * PlayerService singleton and melody labels from string resources. Instances compare by all four
 * fields, so they work as value keys.
 */
package com.jalnerex.manager.player;

import android.content.Context;

import com.jalnerex.libcommon.db.SongInfo;
import com.jalnerex.manager.R;

/** Contains current values of song properties, as seen by the UI. */
class SongProperties {
    /**
     * Fixed option lists symmetric around zero, with 15 tempo steps and 13 key steps. The same
     * array is returned on every call, so a caller that changes an element changes it for all
     * later callers.
     */
    private static int[] TEMPS = new int [] {-7, -6, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5, 6, 7};
    private static int[] KEYS = new int [] {-6, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5, 6};
    private static int[] MELODIES = new int[] {0, 1, 2, 3};

    public int num;

    public int key;

    public int tempo;

    public int melody;

    public SongProperties(int num, int key, int tempo, int melody) {
        this.num = num;
        this.key = key;
        this.tempo = tempo;
        this.melody = melody;
    }

    /** Returns possible tempos to show for a song. */
    public static int[] temps(SongInfo songInfo) {
        if (songInfo == null) {
            return new int[0];
        }
        return TEMPS;
    }

    /** Returns a string to display for a tempo value. */
    public static String tempTitle(int temp, SongInfo songInfo) {
        if (songInfo == null) {
            return String.valueOf(temp);
        }
        // The song's base mTemp and the chosen value go to the service together, and a null label
        // is treated as a caller error.
        String title = PlayerService.instance().formatTemp(songInfo.mTemp, temp);
        if (title == null) {
            throw new IllegalArgumentException("Failed to find a title string for a numeric temp " + temp);
        }
        return title;
    }

    /** Returns possible tones to show for a song. */
    public static int[] tones(SongInfo songInfo) {
        if (songInfo == null) {
            return new int[0];
        }
        return KEYS;
    }

    public static String toneTitle(int tone, SongInfo songInfo) {
        if (songInfo == null) {
            return String.valueOf(tone);
        }
        // Works like tempTitle, but the label may also depend on the song's mVoice.
        String title = PlayerService.instance().formatTone(songInfo.mTone, tone, songInfo.mVoice);
        if (title == null) {
            throw new IllegalArgumentException("Failed to find a title string for a numeric tone " + tone);
        }
        return title;
    }

    public static int[] melodies(SongInfo songInfo) {
        // Only songs whose mType is 2 get melody levels. Other songs, or no song, get an empty
        // list and "N/A" as the title.
        if (songInfo == null || songInfo.mType != 2) {
            return new int[0];
        }
        return MELODIES;
    }

    public static String melodyTitle(int melody, SongInfo songInfo, Context context) {
        if (songInfo == null || songInfo.mType != 2) {
            return "N/A";
        }
        switch (melody) {
            case 0:
                return context.getString(R.string.music_off);
            case 1:
                return context.getString(R.string.music_quiet);
            case 2:
                return context.getString(R.string.music_normal);
            case 3:
                return context.getString(R.string.music_loud);
        }
        return "Error";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SongProperties songProperties = (SongProperties) o;
        if (key != songProperties.key) return false;
        if (melody != songProperties.melody) return false;
        if (num != songProperties.num) return false;
        return tempo == songProperties.tempo;
    }

    @Override
    public int hashCode() {
        // Multiplies by 31 over the same fields that equals compares. For example, num 1 with the
        // rest 0 gives 1, 31, 961, then 29791.
        int result = num;
        result = 31 * result + key;
        result = 31 * result + tempo;
        result = 31 * result + melody;
        return result;
    }
}
