/*
 * Shows an array of songs in a plain list. Each row has title, artist, number, vocal and type
 * images, and a favorite button. The adapter observes the favorites singleton and redraws every
 * row when favorites change. It also observes its fragment's lifecycle so that both registrations
 * are dropped on ON_DESTROY. Row ids are simply positions.
 */
package com.jalnerex.manager;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.jalnerex.libcommon.AstApplication;
import com.jalnerex.libcommon.adapters.SongsAdapterUtils;
import com.jalnerex.libcommon.db.SongInfo;
import com.jalnerex.libcommon.models.FavoritesModel;

import java.util.Observer;

public class SongsAdapter extends BaseAdapter implements LifecycleObserver
{
    private SongInfo[] mSongs;
    private LayoutInflater mInflater;
    private SongsAdapterUtils mUtils;
    private FavoritesModel mFavorites;
    private Fragment mFragment;
    private Observer mFavoritesObserver;

    /**
     * Registers with both the favorites model and the fragment's lifecycle at construction, so the
     * fragment must be non-null.
     */
    public SongsAdapter(Fragment fragment, SongInfo[] data) {
        mSongs = data;
        mFragment = fragment;
        mInflater = (LayoutInflater) AstApplication.application().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mUtils = new SongsAdapterUtils();
        mFavorites = FavoritesModel.instance();
        // Any favorites change redraws all rows, since each row shows its song's favorite state.
        mFavoritesObserver = (o, arg) -> {notifyDataSetChanged();};
        mFavorites.addObserver(mFavoritesObserver);
        mFragment.getLifecycle().addObserver(this);
    }

    /**
     * Undoes both registrations from the constructor. Without this, the favorites singleton would
     * keep a reference to this adapter and its fragment.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onLifecycleOwnerDestroyed() {
        mFavorites.deleteObserver(mFavoritesObserver);
        mFragment.getLifecycle().removeObserver(this);
    }

    public void setSongs(SongInfo[] data) {
        // Java arrays compare by reference, so only the identical array instance is skipped. A new
        // array with the same contents still triggers a redraw.
        if (data.equals(mSongs)) {
            return;
        }
        mSongs = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSongs.length;
    }

    @Override
    public Object getItem(int position) {
        return mSongs[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which hasStableIds declares stable.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        ViewHolder holder = null;
        if (view != null) {
            Object tag = view.getTag();
            if (tag instanceof ViewHolder) {
                holder = (ViewHolder) tag;
            }
        }

        if (holder == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(com.jalnerex.libcommon.R.layout.song_layout, null);
            LinearLayout filler = view.findViewById(com.jalnerex.libcommon.R.id.layout_to_padding);
            float padding = 6;
            // Converts 6 dp to pixels with the display density, truncated by the int cast. For
            // example, density 2.0 gives 12 px, and density 2.625 gives 15.75, stored as 15.
            int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding
                    , AstApplication.application().getResources().getDisplayMetrics());
            filler.setPadding(paddingPx, 0, 0, 0);
            holder.titleView = view.findViewById(com.jalnerex.libcommon.R.id.song_row_title);
            holder.artistView = view.findViewById(com.jalnerex.libcommon.R.id.song_row_artist);
            holder.numberView = view.findViewById(com.jalnerex.libcommon.R.id.song_row_number);
            holder.backVocalImage = view.findViewById(com.jalnerex.libcommon.R.id.bvocal_image_view);
            holder.typeImage = view.findViewById(com.jalnerex.libcommon.R.id.type_image_view);
            holder.favoriteButton = view.findViewById(com.jalnerex.libcommon.R.id.favorite_image_button);
        }

        SongInfo item = mSongs[position];
        mUtils.setupTitleText(holder.titleView, item);
        mUtils.setupArtistText(holder.artistView, item);
        mUtils.setupNumText(holder.numberView, item);
        mUtils.setupVocalImage(holder.backVocalImage, item);
        mUtils.setupTypeImage(holder.typeImage, item);

        // The favorite button is set up with the fragment's activity, not the application context
        // used for inflation.
        mUtils.setupFavoriteButton(mFragment.getActivity(), holder.favoriteButton, item);
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private static final class ViewHolder {
        TextView titleView;
        TextView artistView;
        TextView numberView;
        ImageView backVocalImage;
        ImageView typeImage;
        ImageButton favoriteButton;
    }
}
