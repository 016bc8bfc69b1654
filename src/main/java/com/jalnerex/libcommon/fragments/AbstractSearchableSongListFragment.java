/*
 * Shows a searchable, expandable list of songs from a SearchableSongService chosen by a subclass,
 * and keeps that list in step with the service and the search box. onCreate registers an observer
 * on the service and restores any saved query. onCreateView inflates the layout and runs the first
 * search. After that, service changes, text typed into the SearchView and explicit updateList
 * calls each run searchText and pass the results to setQueryResults. The shared state is mQuery:
 * it is saved across recreation and put back into the search view when the menu is prepared.
 */
package com.jalnerex.libcommon.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalnerex.libcommon.R;
import com.jalnerex.libcommon.adapters.ExpandableSongListAdapter;
import com.jalnerex.libcommon.adapters.ExpandableSongListViewPlugin;
import com.jalnerex.libcommon.adapters.SectionIndexingHelper;
import com.jalnerex.libcommon.adapters.SongPreferencesViewPlugin;
import com.jalnerex.libcommon.db.SearchableSongService;
import com.jalnerex.libcommon.db.SongInfo;

import java.util.Observer;

public abstract class AbstractSearchableSongListFragment extends Fragment {
    private static final String STATE_QUERY = "query";
    /**
     * Kept in a field so that onDestroy can remove the same instance that onCreate added.
     */
    private Observer mDBObserver;
    /**
     * True only between onCreateView and onDestroyView. updateList does nothing while it is false,
     * because the list and info views may not exist.
     */
    private boolean mHasView;
    /**
     * Current search text, where "" means no filter. It is saved under STATE_QUERY and restored in
     * onCreate.
     */
    private String mQuery = "";
    protected ExpandableListView mListView;
    protected TextView mInfoTextView;

    protected SearchableSongService mDB;
    protected SearchView mSearchView;
    protected Adapter mListAdapter;


    public abstract SearchableSongService getDBInstance();

    public abstract int getFragmentID();
    public abstract int getListViewID();
    public abstract int getInfoTextViewID();
    /**
     * Passed unchanged as the flags argument of every searchText call.
     */
    public abstract int getSearchFlags();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before mDB is set, so plugins() runs before getDBInstance().
        mListAdapter = new Adapter();
        // Runs on any change in the service. The reload goes through updateList(), which searches
        // with the current query.
        mDBObserver = (o, arg) -> {
            Log.d("AbstractList", "update");
            updateList();
        };
        mDB = getDBInstance();
        // Registered before any view exists. A notification that arrives this early is ignored,
        // because updateList returns while mHasView is false.
        mDB.addObserver(mDBObserver);
        setHasOptionsMenu(true);
        if (savedInstanceState != null)
            mQuery = savedInstanceState.getString(STATE_QUERY, "");
    }

    @Override
    public void onDestroy() {
        // Pairs with addObserver in onCreate; without it the service would keep calling updateList
        // on this fragment.
        mDB.deleteObserver(mDBObserver);
        super.onDestroy();
    }

    /**
     * Called from the Adapter constructor during onCreate, so an override must not depend on view
     * fields.
     */
    protected ExpandableSongListViewPlugin[] plugins() {
        // Plugins to add to the song adapter. Subclasses may override this
        // to add more plugins.
        return new ExpandableSongListViewPlugin[]{
                new SongPreferencesViewPlugin(this)
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getFragmentID(), container, false /* attachToRoot */);
        initializeView(view);
        mHasView = true;
        // Runs the first search with the restored query. mHasView must already be true here, or
        // updateList returns early.
        updateList(mQuery);
        return view;
    }

    protected void initializeView(View view) {
        mListView = view.findViewById(getListViewID());
        mListView.setOnGroupExpandListener(
                new GroupExpandListener(mListView));
        mInfoTextView = view.findViewById(getInfoTextViewID());
        mListView.setAdapter(mListAdapter);
    }

    @Override
    public void onDestroyView() {
        mHasView = false;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString(STATE_QUERY, mQuery);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_menu, menu);
        inflater.inflate(R.menu.menu_main, menu);
        MenuItem item = menu.findItem(R.id.search_item);
        mSearchView = (SearchView) item.getActionView();
        mSearchView.setMaxWidth(850);
        mSearchView.setOnQueryTextListener(mDefaultSearchViewListener);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // With no saved query, the search view stays collapsed.
        if (mQuery.isEmpty())
            return;

        // The no-op listener is in place while the view expands, so no text change during
        // expansion is treated as a new search that replaces mQuery. The default listener is back
        // before setQuery submits the saved text, which runs the search again.
        mSearchView.setOnQueryTextListener(mNoOpSearchViewListener);
        mSearchView.onActionViewExpanded();
        mSearchView.setOnQueryTextListener(mDefaultSearchViewListener);
        mSearchView.setQuery(mQuery, true);
        mSearchView.clearFocus();
    }

    protected void updateList() {
        updateList(mQuery);
    }

    protected void updateList(String query) {
        if (!mHasView || mListAdapter == null || mDB == null)
            return;

        Log.d("AbstractListFragment", "updateList");

        mQuery = query;
        // submit is false, so the text is only shown in the box and no submit callback runs.
        if (mSearchView != null)
            mSearchView.setQuery(query, false);
        setQueryResults(query, mDB.searchText(query, getSearchFlags()));
    }

    /**
     * Shows the info text only when there are no songs. A null array throws here.
     */
    protected void setQueryResults(String query, SongInfo[] songs) {
        if (songs.length > 0) {
            mInfoTextView.setVisibility(View.GONE);
        } else {
            mInfoTextView.setVisibility(View.VISIBLE);
        }
        // Must come before setSongs, because the helper skips rebuilding its sections while it is
        // disabled.
        mListAdapter.setSectionIndexingEnabled(query.isEmpty());
        mListAdapter.setSongs(songs);
    }

    private final SearchView.OnQueryTextListener mDefaultSearchViewListener
            = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            String query = mSearchView.getQuery().toString();
            mQuery = query;
            setQueryResults(query, mDB.searchText(query, getSearchFlags()));
            mSearchView.clearFocus();
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Every keystroke runs a full search and replaces the list.
            String query = mSearchView.getQuery().toString();
            mQuery = query;
            setQueryResults(query, mDB.searchText(query, getSearchFlags()));
            return true;
        }
    };

    /**
     * Both callbacks return false and leave handling to SearchView. This listener is used only
     * while the view expands in onPrepareOptionsMenu.
     */
    private final SearchView.OnQueryTextListener mNoOpSearchViewListener
            = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            return false;
        }
    };


    /**
     * Adds fast-scroll sections to the song adapter by delegating SectionIndexer calls to a helper
     * that is rebuilt on each setSongs.
     */
    protected class Adapter extends ExpandableSongListAdapter
            implements SectionIndexer {
        private final SongInfoIndexingHelper mSongInfoIndexingHelper =
                new SongInfoIndexingHelper();

        Adapter() {
            // Starts with an empty song array.
            super(AbstractSearchableSongListFragment.this, new SongInfo[]{}, plugins());
        }

        @Override
        public Object[] getSections() {
            return mSongInfoIndexingHelper.getSections();
        }

        @Override
        public int getPositionForSection(int section) {
            return mSongInfoIndexingHelper.getPositionForSection(section);
        }

        @Override
        public int getSectionForPosition(int position) {
            return mSongInfoIndexingHelper.getSectionForPosition(position);
        }

        @Override
        public void setSongs(SongInfo[] songs) {
            super.setSongs(songs);
            // While indexing is disabled, the helper keeps the sections and mSongs from its last
            // enabled build.
            mSongInfoIndexingHelper.setSongs(songs);
        }

        public void setSectionIndexingEnabled(boolean isEnabled) {
            mSongInfoIndexingHelper.setEnabled(isEnabled);
        }

        private class SongInfoIndexingHelper extends SectionIndexingHelper {
            private SongInfo[] mSongs;

            void setSongs(SongInfo[] songs) {
                if (!isEnabled())
                    return;
                mSongs = songs;
                // buildSections is given the song count, and createSection reads mSongs at those
                // same positions.
                buildSections(mSongs.length);
            }

            @Override
            protected String createSection(int position, String lastSection) {
                String artist = mSongs[position].getArtist();
                if (artist.isEmpty())
                    return null;
                char firstChar = Character.toUpperCase(artist.charAt(0));
                if (firstChar == lastSection.charAt(0))
                    return null;
                return firstChar + "";
            }
        }
    }
}
