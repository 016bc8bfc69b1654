/*
 * Shows the song reserve queue in two lists that share one layout. A plain list is for viewing. A
 * drag-and-drop list, with a delete button on each row, is for editing. Only one of the two is
 * visible at a time, chosen by the edit-mode flag. A singleton model is observed from onCreate to
 * onDestroy, and each notification pushes the new array into both adapters and toggles the
 * empty-state text. Moves, deletes and clears from the edit controls go to the model's player
 * service. Edit mode survives view recreation through a field bundle, and configuration changes
 * through the saved instance state.
 */
package com.jalnerex.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jalnerex.libcommon.AstApplication;
import com.jalnerex.libcommon.adapters.SongsAdapterUtils;
import com.jalnerex.libcommon.db.SongInfo;
import com.jalnerex.manager.player.PlayerReserveModel;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;
import com.nhaarman.listviewanimations.util.Swappable;

import java.util.ArrayList;
import java.util.Observer;

public class ReserveFragment extends Fragment
{
    /**
     * Key under which the bundle built by save() is nested inside the fragment's instance state.
     */
    private static final String RESERVE_SAVE = "RESERVE_SAVE";
    /**
     * Key for the edit flag inside that nested bundle.
     */
    private static final String EDIT_MODE = "EDIT_MODE";

    private DynamicListView mDynamicListView;
    private DynamicAdapter mDynamicAdapter;
    private ListView mListView;
    private SongsAdapter mAdapter;
    /**
     * True from the end of onCreateView until onDestroyView. The observer checks it because
     * mInfoTextView belongs to whichever view currently exists.
     */
    private boolean mHasView;
    private PlayerReserveModel mModel;
    /**
     * Created lazily in DynamicAdapter.getView from the application context, then reused for every
     * later row.
     */
    private LayoutInflater mLayoutInflater;
    private boolean mEditMode;
    private ImageButton mEditModeButton;
    private ImageButton mClearButton;
    private TextView mInfoTextView;
    /**
     * Holds the bundle captured in onDestroyView, so a view recreated without an instance-state
     * bundle still restores edit mode. onCreateView reads it and then clears it.
     */
    private Bundle savedState = null;

    /**
     * Runs on every model notification. The same array is handed to both adapters, so the view
     * list and the edit list always show the same queue.
     */
    private final Observer mModelObserver = (o, arg) -> {
        SongInfo[] newSongs = mModel.reserve();
        mAdapter.setSongs(newSongs);
        mDynamicAdapter.setSongs(newSongs);
        if (mHasView) {
            mInfoTextView.setVisibility(newSongs.length == 0 ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mModel = PlayerReserveModel.instance();

        // The adapters are built here rather than in onCreateView so they outlive individual
        // views. The observer is registered only after both exist, because it dereferences both.
        mAdapter = new SongsAdapter(this, mModel.reserve());
        mDynamicAdapter = new DynamicAdapter(mModel.reserve());

        mModel.addObserver(mModelObserver);

        mEditMode = false;
        // When the resource says the reserve is always visible, the edit and clear buttons come
        // from the layout, so no options menu is requested. Otherwise they come from menu action
        // views in onCreateOptionsMenu.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.reserve_always_visible));
    }

    @Override
    public void onDestroy() {
        // Matches the addObserver in onCreate. Without it, the singleton model would keep calling
        // into a destroyed fragment.
        mModel.deleteObserver(mModelObserver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The field takes precedence. The instance-state bundle is only unwrapped when
        // onDestroyView has not already left a bundle behind.
        if (savedInstanceState != null && savedState == null) {
            savedState = savedInstanceState.getBundle(RESERVE_SAVE);
        }

        if (savedState != null) {
            mEditMode = savedState.getBoolean(EDIT_MODE);
        }

        // Cleared so a later recreation cannot reuse a stale bundle.
        savedState = null;

        View view = inflater.inflate(R.layout.reserve_fragment, container, false);
        mListView = view.findViewById(R.id.reserve_list);
        mListView.setAdapter(mAdapter);

        mDynamicListView = view.findViewById(R.id.reserve_dynamic_list);
        mDynamicListView.setAdapter(mDynamicAdapter);
        mDynamicListView.enableDragAndDrop();
        // A drag can start only from a touch on the view with id dd_button inside a row.
        mDynamicListView.setDraggableManager(new TouchViewDraggableManager(R.id.dd_button));

        mDynamicListView.setOnItemMovedListener(new OnItemMovedListener() {
            @Override
            public void onItemMoved(int fromPosition, int toPosition) {
                Log.d("Item moved", String.format("from %d to %d", fromPosition, toPosition));
                // Reports the move to the service using the same indices the list reported.
                mModel.playerService().reserveMove(fromPosition, toPosition);
            }
        });

        // Same resource check as in onCreate. Here the buttons are taken from the layout instead
        // of the menu.
        if (getResources().getBoolean(R.bool.reserve_always_visible)) {
            mEditModeButton = view.findViewById(R.id.button_r_edit);
            mClearButton = view.findViewById(R.id.button_r_clear);
            setupEditButtons();
        }

        mInfoTextView = view.findViewById(R.id.infoTextView);
        // Sets the initial visibility. After this, the model observer keeps it up to date.
        mInfoTextView.setVisibility(mModel.reserve().length == 0 ? View.VISIBLE : View.GONE);

        mHasView = true;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the edit flag restored in onCreateView. This is done here because
        // setProperViewVisible calls getView(), which has no view until onCreateView has returned.
        setProperViewVisible();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.reserve_menu, menu);
        inflater.inflate(R.menu.menu_main, menu);

        // The action views of the two menu items become the buttons, replacing any earlier
        // references.
        mEditModeButton = (ImageButton) menu.findItem(R.id.button_edit_reserve).getActionView();
        mClearButton = (ImageButton) menu.findItem(R.id.button_clear_reserve).getActionView();
        setupEditButtons();
    }

    /**
     * Requires both buttons to be assigned. It is called from either the layout path or the menu
     * path.
     */
    private void setupEditButtons() {
        setProperIconVisible();
        mEditModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flipping the flag switches which list is visible and which icon is shown. The
                // flag is also the value save() persists.
                mEditMode = !mEditMode;
                setProperViewVisible();
                setProperIconVisible();
            }
        });
        mClearButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_clear));
        // Resource id 0 removes the background, so only the drawable shows.
        mClearButton.setBackgroundResource(0);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the reserve through the service. The lists change only when the model
                // observer delivers a new array.
                mModel.playerService().reserveClear();
            }
        });
    }

    private void setProperIconVisible() {
        if (!mEditMode) {
            mEditModeButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_edit_edit));
        } else {
            mEditModeButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_edit_done));
        }
        mEditModeButton.setBackgroundResource(0);
    }

    private void setProperViewVisible() {
        int height = getView().getLayoutParams().height;
        if (mEditMode) {
            // INVISIBLE rather than GONE keeps both lists in the layout, so switching modes does
            // not reflow the rest of the view.
            mListView.setVisibility(View.INVISIBLE);
            mDynamicListView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mDynamicListView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHasView = false;
        // Captured here so edit mode outlives the view even when onSaveInstanceState is not
        // called.
        savedState = save();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nested under RESERVE_SAVE, which is the key onCreateView unwraps.
        outState.putBundle(RESERVE_SAVE, save());
    }

    private Bundle save() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EDIT_MODE, mEditMode);
        return bundle;
    }

    /**
     * Backs the drag list. Each song is wrapped with its index, so repeated songs stay distinct
     * rows with their own ids.
     */
    class DynamicAdapter extends BaseAdapter implements Swappable {
        private ArrayList<SongInfoSalt> mSongs;
        private SongsAdapterUtils mUtils = new SongsAdapterUtils();

        public DynamicAdapter(SongInfo[] data) {
            setSongs(data);
        }

        /**
         * Rebuilds the list from scratch, with ids following array order. For example, [A, B, A]
         * becomes (A,0), (B,1), (A,2), so the two A rows are not equal.
         */
        public void setSongs(SongInfo[] data) {
            mSongs = new ArrayList<>();
            for (int i = 0; i < data.length; i++) {
                mSongs.add(new SongInfoSalt(data[i], i));
            }
            notifyDataSetChanged();
        }

        public void remove(SongInfoSalt song) {
            // The index is read before removal because the service addresses entries by position.
            // Since equals includes the id, the exact duplicate that was tapped is the one found.
            int position = mSongs.indexOf(song);
            mSongs.remove(song);
            notifyDataSetChanged();
            mModel.playerService().reserveDelete(position);
        }

        @Override
        public int getCount() {
            return mSongs.size();
        }

        @Override
        public SongInfoSalt getItem(int position) {
            return mSongs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id comes from SongInfoSalt.hashCode, which mixes artist, title and wrapped
            // index, so it stays with the item when swapItems moves it.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final SongInfoSalt item = getItem(position);
            ViewHolder holder = null;
            if (view != null) {
                Object tag = view.getTag();
                if (tag instanceof ViewHolder) {
                    holder = (ViewHolder) tag;
                }
            }
            if (holder == null) {
                // Uses the fragment's inflater field and creates it on first use.
                if (mLayoutInflater == null) {
                    mLayoutInflater = (LayoutInflater) AstApplication.application().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                holder = new ViewHolder();
                view = mLayoutInflater.inflate(R.layout.dynamic_song_row, viewGroup, false);
                holder.artist = view.findViewById(R.id.song_row_artist);
                holder.title = view.findViewById(R.id.song_row_title);
                holder.number = view.findViewById(R.id.song_row_number);
                holder.button = view.findViewById(R.id.del_button);
                view.setTag(holder);
            }

            mUtils.setupTitleText(holder.title, item.song);
            mUtils.setupArtistText(holder.artist, item.song);
            mUtils.setupNumText(holder.number, item.song);
            // Bound again on every call because a recycled row may previously have shown another
            // item.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    remove(item);
                }
            });
            return view;
        }

        @Override
        public void swapItems(int fromPosition, int toPosition) {
            SongInfoSalt item = mSongs.get(fromPosition);
            mSongs.remove(item);
            mSongs.add(toPosition, item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * The id is the index at the last setSongs call and is not updated by swaps.
         */
        class SongInfoSalt {
            SongInfo song;
            int id;
            public SongInfoSalt(SongInfo song, int id) {
                this.song = song;
                this.id = id;
            }


            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                SongInfoSalt that = (SongInfoSalt) o;

                // Equality uses id, artist and title only. Any other fields of the song are
                // ignored.
                if (id != that.id) return false;
                if (!song.getArtist().equals(that.song.getArtist())) return false;
                return song.getTitle().equals(that.song.getTitle());

            }

            @Override
            public int hashCode() {
                // Combines the same three fields that equals compares, with the usual multiplier
                // of 31, so equal wrappers hash equally.
                int result = song.getArtist().hashCode();
                result = 31 * result + song.getTitle().hashCode();
                result = 31 * result + id;
                return result;
            }
        }
    }

    /**
     * Cached as the row's tag so a recycled row can skip its findViewById lookups.
     */
    private static class ViewHolder {
        TextView artist;
        TextView title;
        TextView number;

        ImageButton button;
    }
}
