/*
 * Shows the songs added on one date at a time, with previous and next buttons that step through at
 * most getMaxDisplayedUpdates() of the largest date values. onCreate loads and trims the date list
 * when the song service reports READY, and it registers an observer that reloads the dates and
 * refreshes the list on later service changes; onDestroy removes that observer. updateList is the
 * one refresh path: it fetches the songs for the date at currentDateIndex, hands them to the
 * expandable list adapter, toggles the empty-state text and sets which buttons are enabled.
 * getDBService, plugins and getMaxDisplayedUpdates are protected, so subclasses can replace the
 * service, the row plugins or the date limit.
 */
package com.jalnerex.libcommon.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalnerex.libcommon.AstApplication;
import com.jalnerex.libcommon.R;
import com.jalnerex.libcommon.adapters.ExpandableSongListAdapter;
import com.jalnerex.libcommon.adapters.ExpandableSongListViewPlugin;
import com.jalnerex.libcommon.adapters.NewSongsListAdapter;
import com.jalnerex.libcommon.adapters.SongPreferencesViewPlugin;
import com.jalnerex.libcommon.db.DBService;
import com.jalnerex.libcommon.db.SearchableSongService;
import com.jalnerex.libcommon.db.SongInfo;
import com.jalnerex.libcommon.models.GenresModel;
import com.jalnerex.libcommon.utilities.DateFormatter;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

public class NewSongsFragment extends Fragment
{

    public NewSongsFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created with an empty song array in onCreate, so one adapter outlives the fragment's
        // views and updateList fills it later.
        mListAdapter = new NewSongsListAdapter(this, new SongInfo[0], plugins());
        mDB = getDBService();
        // Dates are read only when the service is READY; otherwise mPossibleDates stays null until
        // the observer fires.
        if (mDB.dbStatus().status() ==
            SearchableSongService.Status.READY)
        {
            getAllDates();
        }
        // Registered after the first load and kept until onDestroy, so it can fire before any view
        // exists, where updateList returns early.
        mDB.addObserver(mDBObserver);
    }

    @Override
    public void onDestroy()
    {
        mDB.deleteObserver(mDBObserver);
        super.onDestroy();
    }

    protected SearchableSongService getDBService()
    {
        return DBService.instance();
    }

    protected ExpandableSongListViewPlugin[] plugins()
    {
        return new ExpandableSongListViewPlugin[]{
                new SongPreferencesViewPlugin(this),
        };
    }

    /**
     * Example with a limit of 6: ten dates are sorted, copyOfRange(4, 10) keeps the six largest,
     * and currentDateIndex becomes 5. With three dates, copyOfRange(0, 3) keeps all of them and
     * the index becomes 2.
     */
    private void getAllDates()
    {
        mPossibleDates = mDB.allDates();
        // An empty array is treated the same as no dates, so later checks only need to test for
        // null.
        if (mPossibleDates.length == 0)
        {
            mPossibleDates = null;
        }
        if (mPossibleDates == null)
        {
            // The index is set to 0 even though there are no dates; updateList still returns early
            // because mPossibleDates is null.
            currentDateIndex = 0;
            return;
        }
        Arrays.sort(mPossibleDates);
        final int maxNumberUpdates = getMaxDisplayedUpdates();
        mPossibleDates =
                Arrays.copyOfRange(
                        mPossibleDates,
                        mPossibleDates.length > maxNumberUpdates
                                ? mPossibleDates.length - maxNumberUpdates
                                : 0,
                        mPossibleDates.length);
        currentDateIndex = mPossibleDates.length - 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate
                        (
                                R.layout.new_song_fragment,
                                container,
                                false
                        );

        mInfoTextView = view.findViewById(R.id.infoTextView);

        mButtonLeft = view.findViewById(R.id.prev_month);

        mButtonLeft.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View view)
                    {
                        // Moves toward smaller date values and stops at index 0, but the list is
                        // refreshed even when the index did not change.
                        if (mPossibleDates == null || mPossibleDates.length == 0)
                        {
                            return;
                        }
                        if (currentDateIndex > 0)
                        {
                            currentDateIndex -= 1;
                        }
                        updateList();
                    }
                });

        mButtonRight = view.findViewById(R.id.next_month);
        mButtonRight.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        if (mPossibleDates == null || mPossibleDates.length == 0)
                        {
                            return;
                        }
                        if (currentDateIndex < mPossibleDates.length - 1)
                        {
                            currentDateIndex += 1;
                        }
                        updateList();
                    }
                });

        mDateView = view.findViewById(R.id.new_songs_date);
        mListView = view.findViewById(R.id.newsongs_list);
        // Keeps one song group open at a time in this list.
        mListView.setOnGroupExpandListener(
            new GroupExpandListener(mListView)
        );

        // Runs before setAdapter, so the adapter already holds the current date's songs when the
        // list first binds it.
        updateList();

        mListView.setAdapter(mListAdapter);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_main, menu);
    }

    //  PROTECTED

    protected int getMaxDisplayedUpdates()
    {
        return 6;
    }

    protected void updateList()
    {
        // Returns until both the dates and the view exist, which covers observer calls that come
        // before onCreateView.
        if
        (
            mListAdapter == null ||
            mDB == null ||
            mPossibleDates == null ||
            (mDateView == null) ||
            currentDateIndex == -1
        )
        {
            return;
        }
        Integer date = mPossibleDates[currentDateIndex];
        String formattedDate =
            DateFormatter.formatDate(date, AstApplication.application());

        mDateView.setText(formattedDate);
        // Uses GroupsModel.ALL_GENRES_FLAG as the genre argument, so this search does not depend
        // on the genre selection in GenresModel.
        SongInfo[] songs = mDB.searchDate(date, GenresModel.ALL_GENRES_FLAG);
        if (songs.length < 1) {
            mInfoTextView.setVisibility(View.VISIBLE);
        } else {
            mInfoTextView.setVisibility(View.GONE);
        }
        mListAdapter.setSongs(songs);
        // Scrolls back to the top, since the list content has just been replaced.
        mListView.setSelectionAfterHeaderView();
        updateButtonsEnability();
    }

    protected void updateButtonsEnability()
    {
        // This is reached only from updateList after its guard passes, so both buttons already
        // exist here.
        if (mPossibleDates == null || mPossibleDates.length == 0)
        {
            mButtonLeft.setEnabled(false);
            mButtonRight.setEnabled(false);
            return;
        }
        // Example: with 3 dates and index 2, the right button is disabled and the left one is
        // enabled.
        mButtonRight.setEnabled(currentDateIndex < mPossibleDates.length - 1);
        mButtonLeft.setEnabled(currentDateIndex > 0);
    }

    /**
     * Sorted and trimmed date values, or null when none are loaded; currentDateIndex indexes into
     * this array.
     */
    protected int[] mPossibleDates;
    protected SearchableSongService mDB;
    protected ExpandableSongListAdapter mListAdapter;
    protected TextView mDateView;
    protected ExpandableListView mListView;
    protected ImageButton mButtonLeft;
    protected ImageButton mButtonRight;
    protected int currentDateIndex;

    /**
     * Dates are reloaded only when none are stored or the raw count differs from the stored,
     * trimmed count. For example, with 6 stored dates and a service that now returns 8, the
     * lengths differ, so getAllDates trims the list again and resets the index to the newest date.
     */
    private final Observer mDBObserver =
        (Observable observable, Object arg) ->
        {
            int[] possibleDates = mDB.allDates();
            if
            (
                possibleDates != null &&
                (
                    mPossibleDates == null ||
                    possibleDates.length != mPossibleDates.length
                )
            )
            {
                getAllDates();
            }
            updateList();
        };

    private TextView mInfoTextView;
}
