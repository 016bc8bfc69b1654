/*
 * Song catalog searched through the cached song service, with flags taken from GenresModel. Any
 * GenresModel change runs the current search again.
 */
package com.jalnerex.libcommon.fragments;

import android.os.Bundle;

import com.jalnerex.libcommon.R;
import com.jalnerex.libcommon.db.CachedSearchSongService;
import com.jalnerex.libcommon.db.SearchableSongService;
import com.jalnerex.libcommon.models.GenresModel;

import java.util.Observer;

public class CatalogFragment extends AbstractSearchableSongListFragment {
    /**
     * A field so that onDestroy removes the same instance onCreate added.
     */
    private final Observer mGenresModelObserver = (o, arg) -> updateList();

    @Override
    public SearchableSongService getDBInstance() {
        return CachedSearchSongService.instance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GenresModel.instance().addObserver(mGenresModelObserver);
    }

    @Override
    public void onDestroy() {
        GenresModel.instance().deleteObserver(mGenresModelObserver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the list is still empty, build it now.
        if (mListAdapter.getGroupCount() == 0)
            updateList();
    }

    @Override
    public int getFragmentID() {
        return R.layout.catalog_fragment;
    }

    @Override
    public int getListViewID() {
        return R.id.catalog_list;
    }

    @Override
    public int getInfoTextViewID() {
        return R.id.infoTextView;
    }

    @Override
    public int getSearchFlags() {
        // Read on every search, so a GenresModel change applies from the next search.
        return GenresModel.instance().flags();
    }
}
