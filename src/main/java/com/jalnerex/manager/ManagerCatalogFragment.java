/*
 * A catalog fragment that uses the parent's song-list plugins with a PlayerListPlugin for this
 * fragment added at the end. The parent's array is copied into a list before appending.
 */
package com.jalnerex.manager;

import com.jalnerex.libcommon.adapters.ExpandableSongListViewPlugin;
import com.jalnerex.libcommon.fragments.CatalogFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class ManagerCatalogFragment extends CatalogFragment {
    @Override
    protected ExpandableSongListViewPlugin[] plugins() {
        ArrayList<ExpandableSongListViewPlugin> list = new ArrayList<>(Arrays.asList(super.plugins()));
        list.add(new PlayerListPlugin(this));
        return list.toArray(new ExpandableSongListViewPlugin[]{});
    }
}
