/*
 * Holds one song's preferred tempo and tone, whether the entry is an addition or a deletion, and
 * when it was changed. Equality and hashing cover all four fields.
 */
package com.jalnerex.libcommon.models;

import androidx.annotation.NonNull;

public class SongPreferences {

    static public final int ACTION_DEL = 0;
    static public final int ACTION_ADD = 1;

    public int action;
    public long modTime;
    public int preferredTemp;
    public int preferredTone;


    /**
     * Package-private no-argument form. It yields zero tempo and tone, ACTION_ADD and modTime 0
     * through the two-argument constructor.
     */
    SongPreferences() {
        this(0, 0);
    }

    public SongPreferences(int preferredTemp, int preferredTone) {
        this(preferredTemp, preferredTone, ACTION_ADD, 0);
    }

    public SongPreferences(int preferredTemp, int preferredTone, int action, long modTime) {
        this.preferredTemp = preferredTemp;
        this.preferredTone = preferredTone;
        this.action = action;
        this.modTime = modTime;
    }

    /**
     * The merge and replace helpers use this copy, so that later edits to action or modTime never
     * reach the source map's object.
     */
    public SongPreferences(@NonNull SongPreferences value) {
        this.preferredTemp = value.preferredTemp;
        this.preferredTone = value.preferredTone;
        this.action = value.action;
        this.modTime = value.modTime;
    }

    public boolean isAdded() {
        return action == ACTION_ADD;
    }

    @NonNull
    @Override
    public String toString() {
        // Only the action flag and modTime are printed, and any nonzero action prints as 1. For
        // example, an addition changed at 250 gives {1,250}.
        return "{" + (action != 0 ? "1" : "0") + "," + modTime + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SongPreferences)) {
            return false;
        }
        SongPreferences other = (SongPreferences) o;
        return (action == other.action &&
                modTime == other.modTime &&
                preferredTemp == other.preferredTemp &&
                preferredTone == other.preferredTone);
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields that equals compares, so equal objects always get equal
        // hashes.
        int result = 17;
        result = 31 * result + this.action;
        result = 31 * result + (int) (this.modTime >>> 32);
        // only the lower 28 bits of the low word are mixed in
        result = 31 * result + (int) (this.modTime & 0xfffffffL);
        result = 31 * result + this.preferredTemp;
        result = 31 * result + this.preferredTone;
        return result;
    }
}
