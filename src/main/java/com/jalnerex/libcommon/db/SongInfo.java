/*
 * Holds the fixed numeric attributes of one song, with text getters that return empty strings
 * unless a subclass overrides them. equals and hashCode combine the eight numbers with the four
 * strings from those getters, so their results depend on what a subclass returns.
 */
package com.jalnerex.libcommon.db;

@SuppressWarnings("unused")
public abstract class SongInfo {

    /**
     * The constructor only copies its arguments; no range checks are made on any value.
     */
    public SongInfo(int number, int tone, int temp, int releaseDate, int vocalType,
             int songType, int genreType, int voice) {
        mNumber = number;
        mTone = tone;
        mTemp = temp;
        mRelease = releaseDate;
        mVocal = vocalType;
        mType = songType;
        mGenre = genreType;
        mVoice = voice;
    }

    public String getArtist() { return ""; }

    public String getTitle() { return ""; }

    public String getMovie() { return ""; }

    public String getLang() { return ""; }

    public final int mNumber;
    public final int mTone;
    public final int mTemp;
    public final int mVoice;
    public final int mRelease;
    public final int mVocal;
    public final int mType;
    public final int mGenre;

    public final static int TYPE_MP3 = 1;
    public final static int TYPE_MIDI = 2;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing getClass means that instances of different subclasses are never equal, even
        // when every field matches.
        if (o == null || getClass() != o.getClass())
            return false;

        final SongInfo songInfo = (SongInfo)o;

        if (mHashCode != 0
                && songInfo.mHashCode != 0
                && mHashCode != songInfo.mHashCode)
        {
            return false;
        }
        if (mGenre != songInfo.mGenre)
            return false;
        if (mNumber != songInfo.mNumber)
            return false;
        if (mRelease != songInfo.mRelease)
            return false;
        if (mTemp != songInfo.mTemp)
            return false;
        if (mTone != songInfo.mTone)
            return false;
        if (mType != songInfo.mType)
            return false;
        if (mVocal != songInfo.mVocal)
            return false;
        if (mVoice != songInfo.mVoice)
            return false;
        // The strings are compared after the cheaper int checks, since SongInfoExt fetches them
        // from native code on every call.
        if (!(getArtist().equals(songInfo.getArtist())))
            return false;
        if (!(getTitle().equals(songInfo.getTitle())))
            return false;
        if (!(getMovie().equals(songInfo.getMovie())))
            return false;
        if (!(getLang().equals(songInfo.getLang())))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        if (mHashCode != 0)
            return mHashCode;

        // Standard 31-multiplier combination over the same twelve values that equals compares, so
        // equal objects hash alike; int overflow simply wraps around.
        int result = getArtist().hashCode();
        result = 31 * result + getTitle().hashCode();
        result = 31 * result + getMovie().hashCode();
        result = 31 * result + getLang().hashCode();
        result = 31 * result + mNumber;
        result = 31 * result + mTone;
        result = 31 * result + mTemp;
        result = 31 * result + mRelease;
        result = 31 * result + mVocal;
        result = 31 * result + mType;
        result = 31 * result + mGenre;
        result = 31 * result + mVoice;
        return result;
    }

    private int mHashCode = 0;
}
