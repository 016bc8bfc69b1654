/*
 * Lets callers ask whether to list YouTube results, and play a query's video.
 */
package com.jalnerex.libcommon;

public interface YoutubeActivityInterface {
    boolean shouldShowYoutubeSearchList();
    void watchVideo(String query);
}
