/*
 * Song record whose text fields live on the native side: each getter passes mIndex to a native
 * call, so the strings are fetched again on every call, including inside equals and hashCode.
 */
package com.jalnerex.libcommon.db;

class SongInfoExt extends SongInfo {
    /**
     * Native-side index used for the text lookups, kept separate from the song number.
     */
    private final int mIndex;

    SongInfoExt(int number, int index, int tone, int temp, int releaseDate, int vocalType,
         int songType, int genreType, int voice) {
        super(number, tone, temp, releaseDate, vocalType, songType, genreType, voice);
        mIndex = index;
    }

    @SuppressWarnings("unused")
    @Override
    public String getArtist() { return doGetArtist(mIndex); }

    @SuppressWarnings("unused")
    @Override
    public String getTitle() { return doGetTitle(mIndex); }

    @SuppressWarnings("unused")
    @Override
    public String getMovie() { return doGetMovie(mIndex); }

    @SuppressWarnings("unused")
    @Override
    public String getLang() { return doGetLang(mIndex); }

    private native String doGetArtist(int number);
    private native String doGetTitle(int number);
    private native String doGetMovie(int number);
    private native String doGetLang(int number);
}
