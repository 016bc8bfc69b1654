/*
 * Runs a three-page import wizard inside a dialog: a summary of the pending backup (date, song
 * count and leading artists), a choice between merging and replacing, and a diff against the
 * current favourites. Swiping is off, so only the right button moves forward, and on the last page
 * it passes the result of the chosen strategy to the host activity. The left button rejects the
 * import and closes the dialog from any page. A page is set up only when its holder is bound and
 * the page is current. Because both onBindViewHolder and onPageSelected call
 * trySettingUpHolderAsCurrent, whichever of the two comes later does the setup. mMerge is written
 * by the action page and read whenever the result is computed.
 */
package com.jalnerex.libcommon.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.jalnerex.libcommon.GoogleActivity;
import com.jalnerex.libcommon.R;
import com.jalnerex.libcommon.models.FavoritesModel;
import com.jalnerex.libcommon.models.SongPreferences;
import com.carrotsearch.hppc.IntHashSet;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntSet;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;

public abstract class FavoritesImportDialogFragment extends DialogFragment
{
    /**
     * Page indices double as view types; index 2, the diff page, goes to the else branches.
     */
    private static final int PAGE_SUMMARY = 0;
    private static final int PAGE_ACTION = 1;

    private ViewPager2 mViewPager;
    private Button mRightButton;
    private TextView mTitleView;

    /**
     * Merge is the default strategy until the action page selector changes it.
     */
    private boolean mMerge = true;

    /**
     * Last holder bound at each page position, indexed by page; its size matches getItemCount.
     */
    private final Holder[] mBoundHolders = new Holder[3];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The title feature must be requested before content is added; requireNonNull throws if
        // there is no dialog or window.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).requestFeature(Window.FEATURE_NO_TITLE);

        View fragmentView = inflater.inflate(R.layout.favorites_import_dialog_fragment, container, false);

        mTitleView = fragmentView.findViewById(R.id.favorites_import_subpage_title);

        mViewPager = fragmentView.findViewById(R.id.favorites_import_view_pager);
        // With swiping off, the diff page can be reached only through the action page, so the
        // strategy has had a chance to be chosen.
        mViewPager.setUserInputEnabled(false);
        mViewPager.setAdapter(new Adapter());
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
        {
            @Override
            public void onPageSelected(int position)
            {
                // The slot may still be null if the page has not been bound; the later bind then
                // does the setup.
                trySettingUpHolderAsCurrent(mBoundHolders[position], position);
            }
        });

        Button left = fragmentView.findViewById(R.id.favorites_import_left_button);
        left.setOnClickListener(view -> {
            getMainActivity().rejectFavoritesImport();
            dismiss();
        });

        mRightButton = fragmentView.findViewById(R.id.favorites_import_right_button);
        mRightButton.setOnClickListener(view -> {
            int pageNumber = mViewPager.getCurrentItem();

            // Pages 0 and 1 move forward; page 2 applies the import.
            if (pageNumber < 2)
            {
                ++pageNumber;
                mViewPager.setCurrentItem(pageNumber);
            }
            else
            {
                // The result is computed again at click time from the current mMerge.
                getMainActivity().acceptFavoritesImport(getResultForSelectedStrategy());
                dismiss();
            }
        });

        return fragmentView;
    }

    private void trySettingUpHolderAsCurrent(Holder holder, int holderPos)
    {
        // Setup runs only if the page is current and the holder is non-null, is still the one
        // recorded for that slot, and is still bound to that position; a recycled holder bound
        // elsewhere fails these checks.
        if (holderPos != mViewPager.getCurrentItem() || holder == null ||
                holder != mBoundHolders[holderPos] || holder.mBindingPosition != holderPos)
        {
            return;
        }

        if (holderPos == PAGE_SUMMARY)
        {
            setupSummaryPage(holder);
        }
        else if (holderPos == PAGE_ACTION)
        {
            setupActionPage(holder);
        }
        else
        {
            setupDiffPage(holder);
        }
    }

    private void setupSummaryPage(Holder holder)
    {
        mTitleView.setText(R.string.favorites_import_summary_title);

        GoogleActivity activity = getMainActivity();

        // The timestamp is optional; when it is absent a date-unavailable text is shown.
        Optional<String> timestamp = activity.getPendingImportTimestamp();

        if (timestamp.isPresent())
        {
            holder.mDateView.setText(getString(R.string.favorites_import_created_at) + " " + timestamp.get());
        }
        else
        {
            holder.mDateView.setText(R.string.favorites_import_date_unavailable);
        }

        // Only entries that isAdded() counts as favourites are summarised.
        IntObjectMap<SongPreferences> backupData = activity.getPendingImportFavorites();
        FavoritesSummary dataSummary = getPendingImportDataSummary(backupData);

        if (dataSummary.hasSongs())
        {
            holder.mSummaryView.setText(formatSummary(getString(R.string.favorites_import_contains), dataSummary));
        }
        else
        {
            holder.mSummaryView.setText(R.string.favorites_import_empty);
        }
    }

    private void setupActionPage(Holder holder)
    {
        mTitleView.setText(R.string.favorites_import_action_title);

        holder.mActionSelector.setOnCheckedChangeListener(
                (radioGroup, radioButtonId) -> {
                    // Any checked button other than the merge button selects replace.
                    mMerge = (radioButtonId == R.id.favorites_import_merge_button);

                    if (mMerge)
                    {
                        holder.mActionDescView.setText(R.string.favorites_merge_desc);
                    }
                    else
                    {
                        holder.mActionDescView.setText(R.string.favorites_replace_desc);
                    }
                });
    }

    private void setupDiffPage(Holder holder)
    {
        mTitleView.setText(R.string.favorites_import_diff_title);
        // The right button reads as apply on the last page, because its next click accepts the
        // import.
        mRightButton.setText(R.string.dialog_apply);

        IntObjectMap<SongPreferences> newFavorites = getResultForSelectedStrategy();
        // The diff compares the current favourites with the result of the chosen strategy.
        DiffSummary diffSummary = getDiffSummary(FavoritesModel.instance().favorites(), newFavorites);

        if (!diffSummary.added.hasSongs() && !diffSummary.removed.hasSongs() && !diffSummary.modified.hasSongs())
        {
            holder.mNoChangesView.setVisibility(View.VISIBLE);
            holder.mDiffAddedView.setVisibility(View.GONE);
            holder.mDiffRemovedView.setVisibility(View.GONE);
            holder.mDiffModifiedView.setVisibility(View.GONE);
        }
        else
        {
            setupDiffTextView(holder.mDiffAddedView, diffSummary.added, R.string.favorites_import_to_be_added);
            setupDiffTextView(holder.mDiffRemovedView, diffSummary.removed, R.string.favorites_import_to_be_removed);
            setupDiffTextView(
                    holder.mDiffModifiedView, diffSummary.modified, R.string.favorites_import_to_be_modified);
        }
    }

    private void setupDiffTextView(TextView textView, FavoritesSummary summary, int titleId)
    {
        if (summary.hasSongs())
        {
            textView.setText(formatSummary(getString(titleId), summary));
        }
        else
        {
            // An empty category is hidden instead of showing empty text.
            textView.setVisibility(View.GONE);
        }
    }

    private IntObjectMap<SongPreferences> getResultForSelectedStrategy()
    {
        IntObjectMap<SongPreferences> pendingImport = getMainActivity().getPendingImportFavorites();

        return mMerge ?
                FavoritesModel.instance().getMergeResult(pendingImport) :
                FavoritesModel.instance().getReplaceResult(pendingImport);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The layout is forced in onStart, once the dialog window exists.
        DialogUtils.forceAstDialogLayout(getDialog(), 360);
    }

    private GoogleActivity getMainActivity()
    {
        return ((GoogleActivity) getActivity());
    }

    /**
     * Example: old {5 added, 8 added with tone 1} and new {5 not added, 8 added with tone 2, 9
     * added} give added {9}, modified {8} and removed {5}.
     */
    private DiffSummary getDiffSummary(IntObjectMap<SongPreferences> oldFavorites, IntObjectMap<SongPreferences> newFavorites)
    {
        IntSet added = new IntHashSet();
        IntSet removed = new IntHashSet();
        IntSet modified = new IntHashSet();

        for (IntObjectCursor<SongPreferences> newData: newFavorites)
        {
            int songNum = newData.key;

            SongPreferences oldData = oldFavorites.get(songNum);

            if (newData.value.isAdded())
            {
                // A song that becomes added counts as added, whether it was missing before or
                // present but not added.
                if (oldData == null || !oldData.isAdded())
                {
                    added.add(songNum);
                }
                else if (newData.value.preferredTone != oldData.preferredTone)
                {
                    modified.add(songNum);
                }
                else if (newData.value.preferredTemp != oldData.preferredTemp)
                {
                    modified.add(songNum);
                }
            }
            else
            {
                // An entry present but not added in the new map removes a song that was added
                // before.
                if (oldData != null && oldData.isAdded())
                {
                    removed.add(songNum);
                }
            }
        }

        // The second pass finds old favourites that are missing from the new map; sets keep a song
        // found by both passes from being counted twice.
        for (IntObjectCursor<SongPreferences> oldData: oldFavorites)
        {
            if (oldData.value.isAdded())
            {
                SongPreferences newData = newFavorites.get(oldData.key);

                if (newData != null && newData.isAdded())
                    continue;

                removed.add(oldData.key);
            }
        }

        return new DiffSummary(added, removed, modified);
    }

    private FavoritesSummary getPendingImportDataSummary(IntObjectMap<SongPreferences> songList)
    {
        IntSet filteredSongList = new IntHashSet();

        for (IntObjectCursor<SongPreferences> song : songList)
        {
            if (song.value.isAdded())
                filteredSongList.add(song.key);
        }

        return getFavoritesSummary(filteredSongList);
    }

    private FavoritesSummary getFavoritesSummary(IntSet songList)
    {
        Map<String, Integer> authors = new HashMap<>();

        // Every song counts toward songsCount, but a song with a null or empty artist adds to no
        // author.
        for (IntCursor songCursor : songList)
        {
            int songNum = songCursor.value;

            String author = getArtistByNum(songNum);

            if (Strings.isNullOrEmpty(author))
                continue;

            int slashPos = author.indexOf('/');

            // A name with no slash counts as one author after trimming.
            if (slashPos < 0)
            {
                author = author.trim();

                Integer count = authors.get(author);
                authors.put(author, count != null ? count + 1 : 1);
            }
            else
            {
                // The split needs whitespace on both sides of a slash; "A / B" gives A and B, one
                // song each.
                String[] authorsOfSong = author.split("\\s/\\s");

                for (String authorName : authorsOfSong)
                {
                    authorName = authorName.trim();

                    Integer count = authors.get(authorName);
                    authors.put(authorName, count != null ? count + 1 : 1);
                }
            }
        }

        final int NUM_TOP = 3;

        // Groups author names by song count, so authors with equal counts share one key.
        Multimap<Integer, String> groupedAuthors = ArrayListMultimap.create(songList.size(), songList.size());

        // The reversed order makes the priority queue give the highest count first.
        Comparator<Integer> reverseComparator = (a, b) -> Integer.compare(b, a);

        // PriorityQueue rejects an initial capacity below 1, so an empty song set still gets
        // capacity 1.
        PriorityQueue<Integer> sortedAuthorsStats =
                new PriorityQueue<>(Math.max(1, songList.size()), reverseComparator);

        for (Map.Entry<String, Integer> authorStats : authors.entrySet())
        {
            Integer songCount = authorStats.getValue();

            // Each count is queued once; all authors sharing it come from the multimap
            if (!groupedAuthors.containsKey(songCount))
                sortedAuthorsStats.add(songCount);
            groupedAuthors.put(songCount, authorStats.getKey());
        }

        List<Pair<String, Integer>> topAuthors = new ArrayList<>();

        // Example: A 3, B 3, C 1, D 2 queues 3, 2, 1; count 3 yields A and B, count 2 yields D,
        // and the list stops at three.
        while (!sortedAuthorsStats.isEmpty())
        {
            int authorSongCount = sortedAuthorsStats.remove();

            Collection<String> authorNames = groupedAuthors.get(authorSongCount);

            for (String authorName : authorNames)
            {
                topAuthors.add(new Pair<>(authorName, authorSongCount));

                if (topAuthors.size() == NUM_TOP)
                    break;
            }

            // The inner break leaves only the name loop, so this check also ends the count loop.
            if (topAuthors.size() == NUM_TOP)
                break;
        }

        // artistsCount is the number of distinct trimmed names, not just those in the top list.
        return new FavoritesSummary(authors.size(), songList.size(), topAuthors);
    }

    private String formatSummary(String prefix, FavoritesSummary summary)
    {
        if (!summary.hasSongs())
            return "";

        Resources res = getResources();

        StringBuilder sb = new StringBuilder(prefix).append(' ');

        sb.append(res.getQuantityString(R.plurals.n_songs_of, summary.songsCount, summary.songsCount)).append(' ');
        sb.append(res.getQuantityString(R.plurals.n_artists, summary.artistsCount, summary.artistsCount)).append(": ");

        for (Pair<String, Integer> author : summary.top)
        {
            sb.append(author.first).append(" (").append(author.second).append("), ");
        }

        // Drops the trailing ", " after the last author; with no authors it drops the ": "
        // instead.
        sb.setLength(sb.length() - 2);

        // More than three artists means the top list is shorter than the total, so "and others" is
        // added.
        if (summary.artistsCount > 3)
        {
            sb.append(' ').append(res.getString(R.string.favorites_import_and_others));
        }

        sb.append('.');

        return sb.toString();
    }

    /**
     * Supplies a song's artist text; null or empty leaves the song without an author in the
     * summaries.
     */
    protected abstract String getArtistByNum(int songNum);

    private static class Holder extends RecyclerView.ViewHolder
    {
        SegmentedGroup mActionSelector;

        TextView mSummaryView;
        TextView mDateView;

        TextView mActionDescView;

        TextView mDiffAddedView;
        TextView mDiffRemovedView;
        TextView mDiffModifiedView;
        TextView mNoChangesView;

        /**
         * -1 until the holder is bound; trySettingUpHolderAsCurrent compares it with the page
         * position.
         */
        int mBindingPosition = -1;

        Holder(View itemView)
        {
            super(itemView);
        }
    }

    private class Adapter extends RecyclerView.Adapter<Holder>
    {
        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            Holder holder;

            // The view type equals the position, so each page gets its own layout and only the
            // views that page needs.
            if (viewType == PAGE_SUMMARY)
            {
                View pageView = inflater.inflate(R.layout.favorites_import_summary_page, parent, false);
                holder = new Holder(pageView);
                holder.mDateView = pageView.findViewById(R.id.favorites_import_date_view);
                holder.mSummaryView = pageView.findViewById(R.id.favorites_import_summary_view);
            }
            else if (viewType == PAGE_ACTION)
            {
                View pageView = inflater.inflate(R.layout.favorites_import_action_page, parent, false);
                holder = new Holder(pageView);
                holder.mActionSelector = pageView.findViewById(R.id.favorites_import_action_selector);
                holder.mActionDescView = pageView.findViewById(R.id.favorites_import_action_desc_view);
            }
            else
            {
                View pageView = inflater.inflate(R.layout.favorites_import_diff_page, parent, false);
                holder = new Holder(pageView);
                holder.mDiffAddedView = pageView.findViewById(R.id.favorites_import_diff_added_view);
                holder.mDiffRemovedView = pageView.findViewById(R.id.favorites_import_diff_removed_view);
                holder.mDiffModifiedView = pageView.findViewById(R.id.favorites_import_diff_modified_view);
                holder.mNoChangesView = pageView.findViewById(R.id.favorites_import_no_changes_view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position)
        {
            holder.mBindingPosition = position;
            // The slot is recorded before setup so that the identity check in
            // trySettingUpHolderAsCurrent passes for this holder.
            mBoundHolders[position] = holder;

            trySettingUpHolderAsCurrent(holder, position);
        }

        @Override
        public int getItemCount()
        {
            return 3;
        }

        @Override
        public int getItemViewType(int position)
        {
            return position;
        }
    }

    /**
     * Not static, because its constructor calls the fragment's getFavoritesSummary for each set.
     */
    private class DiffSummary
    {
        final FavoritesSummary added;
        final FavoritesSummary removed;
        final FavoritesSummary modified;

        DiffSummary(IntSet added, IntSet removed, IntSet modified)
        {
            this.added = getFavoritesSummary(added);
            this.removed = getFavoritesSummary(removed);
            this.modified = getFavoritesSummary(modified);
        }
    }

    private static class FavoritesSummary
    {
        final int artistsCount;
        final int songsCount;
        final List<Pair<String, Integer>> top;

        FavoritesSummary(int artistsCount, int songsCount, List<Pair<String, Integer>> top)
        {
            this.artistsCount = artistsCount;
            this.songsCount = songsCount;
            this.top = top;
        }

        boolean hasSongs()
        {
            // True when the set had any song, even if none of them has a known artist.
            return songsCount != 0;
        }
    }
}
