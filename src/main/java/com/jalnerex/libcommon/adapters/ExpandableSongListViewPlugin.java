/*
 * Supplies one extra child row per expanded song and is told when a song's group expands or
 * collapses.
 */
package com.jalnerex.libcommon.adapters;

import android.view.View;

import com.jalnerex.libcommon.db.SongInfo;

public interface ExpandableSongListViewPlugin {
    View getView(SongInfo song, View convertView);
    void onGroupCollapsed(SongInfo song);
    void onGroupExpanded(SongInfo song);
}
