/*
 * Shows the favourites list and a second "recycle bin" list in one layout, and splits each search
 * result between them by whether FavoritesModel still marks a song as a favourite. Opening the
 * recycle bin swaps which list is visible, hides this fragment's own menu items, and gives the
 * action bar an up arrow and a recycle bin title. The home arrow or the back key reverses these
 * changes and restores the saved title. The shown flag survives recreation through the saved state
 * and is applied again in onCreateView. Toolbar changes wait until the options menu exists
 * (mHasOptionsMenu); until then onPrepareOptionsMenu applies them. The export, backup, import and
 * share items pass their requests to the host activity.
 */
package com.jalnerex.libcommon.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.jalnerex.libcommon.GoogleActivity;
import com.jalnerex.libcommon.R;
import com.jalnerex.libcommon.adapters.ExpandableSongListAdapter;
import com.jalnerex.libcommon.db.FavoritesDBService;
import com.jalnerex.libcommon.db.SearchableSongService;
import com.jalnerex.libcommon.db.SongInfo;
import com.jalnerex.libcommon.models.FavoritesModel;
import com.jalnerex.libcommon.models.GenresModel;

import java.util.ArrayList;
import java.util.List;

public abstract class FavoritesFragment
        extends AbstractSearchableSongListFragment
        implements BackPressedHandler
{
    /**
     * Bundle key under which mIsRecycleBinShown is saved and read back.
     */
    private static final String STATE_RECYCLE_BIN_SHOWN = "recycle_bin_shown";

    private ExpandableListView mRecycleBinListView;
    /**
     * Holds the songs that are no longer favourites; setQueryResults refills it on each search.
     */
    private ExpandableSongListAdapter mRecycleBinAdapter;
    private boolean mIsRecycleBinShown;

    /**
     * Menu items this fragment adds, kept so that they can be hidden while the recycle bin is open
     * and shown again afterwards; refilled on every onCreateOptionsMenu.
     */
    private final List<MenuItem> mOwnMenuItemsList = new ArrayList<>();
    /**
     * True from onPrepareOptionsMenu until onDestroyOptionsMenu; openRecycleBin and
     * closeRecycleBin touch menu items only while it is set.
     */
    private boolean mHasOptionsMenu;

    /**
     * Action bar title captured on the first recycle bin opening and put back by closeRecycleBin.
     */
    private String mActionBarBackupTitle;

    @Override
    public SearchableSongService getDBInstance()
    {
        return FavoritesDBService.instance();
    }

    @Override
    public int getFragmentID()
    {
        return R.layout.favorites_fragment;
    }

    @Override
    public int getListViewID()
    {
        return R.id.favorites_list;
    }

    @Override
    public int getInfoTextViewID()
    {
        return R.id.infoTextView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created empty here, before any view exists, so initializeView can attach it at once;
        // setQueryResults fills it later.
        mRecycleBinAdapter = new ExpandableSongListAdapter(this, new SongInfo[0], plugins());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        // With a null bundle the field keeps whatever value this instance already holds.
        if (savedInstanceState != null)
            mIsRecycleBinShown = savedInstanceState.getBoolean(STATE_RECYCLE_BIN_SHOWN);

        // openRecycleBin uses mListView, mRecycleBinListView and mInfoTextView, so they must
        // already be set once super.onCreateView returns.
        if (mIsRecycleBinShown)
            openRecycleBin();

        return fragmentView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean(STATE_RECYCLE_BIN_SHOWN, mIsRecycleBinShown);
    }

    @Override
    protected void initializeView(View fragmentView)
    {
        super.initializeView(fragmentView);

        mRecycleBinListView = fragmentView.findViewById(R.id.favorites_recycle_bin_list);
        mRecycleBinListView.setAdapter(mRecycleBinAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.favorites_menu, menu);
        // Items of an earlier menu are dropped, so only this menu's items are tracked.
        mOwnMenuItemsList.clear();

        // Setup export button
        MenuItem exportItem = menu.findItem(R.id.export_item);
        mOwnMenuItemsList.add(exportItem);

        // Export uses an ImageButton action view, so its click goes to the button's own listener
        // rather than to a menu item listener; setBackgroundResource(0) removes the button
        // background.
        ImageButton export = (ImageButton) exportItem.getActionView();
        export.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_favorites_export));
        export.setBackgroundResource(0);
        // The export button makes the same host request as the backup item below.
        export.setOnClickListener(view ->
                ((GoogleActivity) getContext()).requestFavoritesBackup());

        // Setup recycle bin button
        MenuItem recycleBinItem = menu.findItem(R.id.recycle_bin_item);
        mOwnMenuItemsList.add(recycleBinItem);

        recycleBinItem.setOnMenuItemClickListener(menuItem -> {
            openRecycleBin();
            // Returning true marks the click as handled.
            return true;
        });

        // Setup backup button
        MenuItem backupItem = menu.findItem(R.id.backup_item);
        mOwnMenuItemsList.add(backupItem);

        backupItem.setOnMenuItemClickListener(menuItem -> {
            ((GoogleActivity) getContext()).requestFavoritesBackup();
            return true;
        });

        // Setup import button
        MenuItem importItem = menu.findItem(R.id.import_item);
        mOwnMenuItemsList.add(importItem);

        importItem.setOnMenuItemClickListener(menuItem -> {
            ((GoogleActivity) getContext()).requestFavoritesImport();
            return true;
        });

        // Setup share button
        MenuItem shareItem = menu.findItem(R.id.share_item);
        mOwnMenuItemsList.add(shareItem);

        shareItem.setOnMenuItemClickListener(menuItem -> {
            ((GoogleActivity) getContext()).requestFavoritesSharing();
            return true;
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // Set first, so that the state applied just below, and later calls, know the menu items
        // exist.
        mHasOptionsMenu = true;

        // Menu items can be created again, so visibility is applied on every preparation to match
        // the current mode.
        if (mIsRecycleBinShown)
        {
            setRecycleBinToolbarState();
        }
        else
        {
            clearRecycleBinToolbarState();
        }
    }

    @Override
    public void onDestroyOptionsMenu()
    {
        mHasOptionsMenu = false;

        super.onDestroyOptionsMenu();
    }

    private ActionBar getActionBar()
    {
        FragmentActivity activity = getActivity();
        // Null while the fragment is detached; callers then leave the action bar alone.
        return activity != null ? activity.getActionBar() : null;
    }

    @Override
    protected void setQueryResults(String query, SongInfo[] songs)
    {
        FavoritesModel favoritesModel = FavoritesModel.instance();

        List<SongInfo> favorites = new ArrayList<>();
        List<SongInfo> recycleBinSongs = new ArrayList<>();

        // Every song in the result goes to exactly one list: favourites, or the recycle bin
        // (recycleBinSongs).
        for (SongInfo song : songs)
        {
            if (favoritesModel.isSongFavorite(song.mNumber))
            {
                favorites.add(song);
            }
            else
            {
                recycleBinSongs.add(song);
            }
        }

        mListAdapter.setSongs(favorites.toArray(new SongInfo[0]));
        // Section indexing is switched off each time, right after the songs are set.
        mListAdapter.setSectionIndexingEnabled(false);

        mRecycleBinAdapter.setSongs(recycleBinSongs.toArray(new SongInfo[0]));

        // The info text follows whichever list is visible at that moment, because an empty result
        // can apply to either.
        if (mRecycleBinListView.getVisibility() == View.VISIBLE)
        {
            mInfoTextView.setVisibility(recycleBinSongs.isEmpty() ? View.VISIBLE : View.GONE);
        }
        else
        {
            mInfoTextView.setVisibility(favorites.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    protected void openRecycleBin()
    {
        mIsRecycleBinShown = true;

        mListView.setVisibility(View.GONE);
        mRecycleBinListView.setVisibility(View.VISIBLE);

        // Without a menu yet, onPrepareOptionsMenu applies the toolbar state once the menu is
        // ready.
        if (mHasOptionsMenu)
            setRecycleBinToolbarState();

        mInfoTextView.setVisibility(mRecycleBinAdapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void setRecycleBinToolbarState()
    {
        for (MenuItem menuItem : mOwnMenuItemsList)
        {
            menuItem.setVisible(false);
        }

        ActionBar actionBar = getActionBar();

        if (actionBar != null)
        {
            // Saved only when null, because onPrepareOptionsMenu calls this again while the bin is
            // open and would otherwise save the recycle bin title as the one to restore.
            if (mActionBarBackupTitle == null)
                mActionBarBackupTitle = actionBar.getTitle().toString();

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.recycle_bin_title));
        }
    }

    protected void closeRecycleBin()
    {
        mListView.setVisibility(View.VISIBLE);
        mRecycleBinListView.setVisibility(View.GONE);

        if (mHasOptionsMenu)
            clearRecycleBinToolbarState();

        ActionBar actionBar = getActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(false);

            // If the bin was opened without an action bar, nothing was saved and the title is left
            // as it is.
            if (mActionBarBackupTitle != null)
                actionBar.setTitle(mActionBarBackupTitle);
        }

        mInfoTextView.setVisibility(mListAdapter.isEmpty() ? View.VISIBLE : View.GONE);

        // Cleared last, after every view and toolbar change has been undone.
        mIsRecycleBinShown = false;
    }

    private void clearRecycleBinToolbarState()
    {
        for (MenuItem menuItem : mOwnMenuItemsList)
        {
            if (menuItem.getItemId() == R.id.export_item)
            {
                // Export shows only when the favourites list has songs; all other items of this
                // fragment are always shown.
                menuItem.setVisible(!mListAdapter.isEmpty());
            }
            else
            {
                menuItem.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow is enabled only while the recycle bin is open, so home here means closing
        // it.
        if (item.getItemId() == android.R.id.home)
        {
            closeRecycleBin();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed()
    {
        // False lets the caller handle back as usual when no recycle bin is open.
        if (!mIsRecycleBinShown)
            return false;

        closeRecycleBin();
        return true;
    }

    @Override
    public int getSearchFlags()
    {
        // Searches span all genres.
        return GenresModel.ALL_GENRES_FLAG;
    }
}
