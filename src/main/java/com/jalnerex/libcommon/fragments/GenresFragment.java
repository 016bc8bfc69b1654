/*
 * Shows the genres held by the shared GenresModel as rows, each with a toggle button and a title,
 * plus an options-menu button that calls the model's triggerAll. The list adapter adds an Observer
 * to the model when it is built, and that observer calls notifyDataSetChanged on every
 * notification, so the rows redraw after any model change. A row click flips the button's selected
 * state first and then writes the new state to the model with setItemSelected.
 */
package com.jalnerex.libcommon.fragments;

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

import com.jalnerex.libcommon.R;
import com.jalnerex.libcommon.models.GenresModel;

import java.util.Observable;
import java.util.Observer;

public class GenresFragment extends Fragment {

    /**
     * Action view of the trigger_all_genres menu item, set in onCreateOptionsMenu; the cast
     * requires that item's action view to be an ImageButton.
     */
    private ImageButton mTriggerAllGenres;

    private GenresModel mModel;
    private ListView mListView;
    private GenresListAdapter mListAdapter;

    public GenresFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is never called, so the trigger-all
        // button would not be set up.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate
                        (
                                R.layout.genres_fragment,
                                container,
                                false
                        );
        mListView = view.findViewById(R.id.genres_list);
        // The model is a shared instance, so this adapter reads the same genre list and selection
        // state that other users of GenresModel.instance() change.
        mModel = GenresModel.instance();
        // The adapter constructor registers its observer on the model, which is why onDestroyView
        // must remove it through this same adapter.
        mListAdapter = new GenresListAdapter(mModel);
        mListView.setAdapter(mListAdapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The next view gets a new adapter, so this one stops listening to the shared model.
        mModel.deleteObserver(mListAdapter.mModelObserver);
        super.onDestroyView();
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.genre_menu, menu);
        inflater.inflate(R.menu.menu_main, menu);
        // genre_menu and menu_main are both inflated into the same menu before this lookup, and
        // the trigger item is looked up in the combined menu.
        mTriggerAllGenres = (ImageButton)menu.findItem(R.id.trigger_all_genres)
                                             .getActionView();
        mTriggerAllGenres.setImageDrawable
        (
            ContextCompat.getDrawable
            (
                getContext(),
                R.drawable.icon_check_all
            )
        );
        // A background resource of 0 removes the button's background, so only the check-all
        // drawable shows.
        mTriggerAllGenres.setBackgroundResource(0);
        mTriggerAllGenres.setOnClickListener
        (
            new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Log.d("Genres menu", "trigger all genres");
                    mModel.triggerAll();
                }
            }
        );
    }

    /**
     * Static, so the adapter holds no reference to the fragment; its only state is the model
     * passed in and a lazily built inflater.
     */
    private static class GenresListAdapter extends BaseAdapter {

        public GenresListAdapter(final GenresModel model) {
            mModel = model;
            mModel.addObserver(mModelObserver);
        }

        @Override
        public int getCount() {
            return mModel.count();
        }

        @Override
        public GenresModel.GenreItem getItem(int position) {
            return mModel.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids do not stay with a genre if the model's
            // order or count changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused only if its tag is a ViewHolder; any other convertView, or
            // null, falls through to inflating a new row.
            ViewHolder holder = null;
            if
                (
                    convertView != null &&
                    (
                        convertView.getTag()
                        instanceof
                        ViewHolder
                    )
                )
            {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder == null)
            {
                if (mInflater == null)
                {
                    // Built on first use from the model's context, because the static adapter has
                    // no fragment or Activity to take an inflater from.
                    mInflater = LayoutInflater.from(mModel.context());
                }
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.genre_row, null);
                holder.button = convertView
                        .findViewById(R.id.genre_btn);
                holder.text = convertView
                        .findViewById(R.id.genre_title_id);
                convertView.setTag(holder);
            }

            final GenresModel.GenreItem item = getItem(position);

            final ImageButton btn = holder.button;
            // Set on every bind because a recycled row may still show the selection of the genre
            // it displayed before.
            btn.setSelected(item.isSelected());

            // The listener is replaced on each bind so it captures this position's item; a
            // recycled button therefore always acts on the genre it currently shows.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggled before the write so the model receives the new state: an unselected
                    // button becomes selected here, and then setItemSelected(item, true) is
                    // called.
                    btn.setSelected(!btn.isSelected());
                    mModel.setItemSelected(item, btn.isSelected());
                    final String selectionStatus = btn.isSelected()
                            ? " selected" : " did lose selection";
                    Log.d("GenreAdapter", "genre " +
                            item.getName() + selectionStatus);
                }
            });

            holder.text.setText(item.getName());

            return convertView;
        }

        //  PRIVATE
        private GenresModel mModel;
        private LayoutInflater mInflater;

        /**
         * Field initializers run before the constructor body, so this observer already exists when
         * the constructor passes it to addObserver.
         */
        private Observer mModelObserver =

                new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        notifyDataSetChanged();
                    }

                };

        /**
         * Caches the row's button and title so findViewById runs only when a row is inflated, not
         * on every bind.
         */
        private static final class ViewHolder {
            ImageButton button;
            TextView text;
        }

    }
}
