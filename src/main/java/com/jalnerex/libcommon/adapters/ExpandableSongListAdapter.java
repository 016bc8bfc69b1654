/*
 * Backs an ExpandableListView in which each group row is one song; expanding it shows a details
 * row followed by one row per plugin. Row views are recycled through view holders stored in their
 * tags and are filled by SongsAdapterUtils. The adapter is tied to an Activity or Fragment
 * lifecycle: it subscribes to the favorites model so that any favorites change redraws the list.
 * On the owner's ON_DESTROY it drops both that subscription and its lifecycle registration. Expand
 * and collapse events are forwarded to every plugin.
 */
package com.jalnerex.libcommon.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.jalnerex.libcommon.AstApplication;
import com.jalnerex.libcommon.R;
import com.jalnerex.libcommon.YoutubeActivityInterface;
import com.jalnerex.libcommon.db.SongInfo;
import com.jalnerex.libcommon.models.FavoritesModel;
import com.jalnerex.libcommon.views.FlexIconAndTextView;

import java.util.Observer;

/**
 * Adapter to enable an ExpandableListView to show the songs (groups) with an expandable summary of each.
 */
public class ExpandableSongListAdapter extends BaseExpandableListAdapter
        implements LifecycleObserver {
    public ExpandableSongListAdapter(FragmentActivity activity,
                                     SongInfo[] songs,
                                     ExpandableSongListViewPlugin[] plugins) {
        // FragmentActivity and Fragment both implement LifecycleOwner; the cast selects the
        // private constructor, and getActivity later tells the two apart.
        this((LifecycleOwner)activity, songs, plugins);
    }

    public ExpandableSongListAdapter(Fragment fragment,
                                     SongInfo[] songs,
                                     ExpandableSongListViewPlugin[] plugins) {
        this((LifecycleOwner)fragment, songs, plugins);
    }

    /**
     * Called by the lifecycle when the owner is destroyed; without it the favorites model would
     * keep referencing this adapter, and through it the owner.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onLifecycleOwnerDestroyed() {
        // Ensure we don't leave any dangling references.
        mFavorites.deleteObserver(mFavoritesObserver);
        mLifecycleOwner.getLifecycle().removeObserver(this);
    }

    private ExpandableSongListAdapter(LifecycleOwner owner,
                                     SongInfo[] songs,
                                     ExpandableSongListViewPlugin[] plugins) {
        mLifecycleOwner = owner;
        mSongs = songs;
        mUtils = new SongsAdapterUtils();
        mViewPlugins = plugins;
        // A null plugin array becomes an empty one, so each song then gets just the details row.
        if (null == mViewPlugins) {
            // Just an empty array so the code below doesn't have to worry.
            mViewPlugins = new SongPreferencesViewPlugin[0];
        }

        // The inflater comes from the application context, not from the lifecycle owner.
        mInflater = (LayoutInflater) AstApplication.application().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Read once, here, through overridable getters; an override runs before a subclass's field
        // initializers and constructor body.
        mDetailLayoutId = getDetailLayoutId();
        mGroupLayoutId = getGroupLayoutId();

        mFavorites = FavoritesModel.instance();
        // Any favorites change redraws the whole list, so the favorite buttons in rows reflect the
        // current state.
        mFavoritesObserver = (o, a) -> notifyDataSetChanged();
        mFavorites.addObserver(mFavoritesObserver);
        mLifecycleOwner.getLifecycle().addObserver(this);
    }

    /**
     * Resolves the host activity at call time; for a Fragment this is whatever the fragment's
     * getActivity returns then.
     */
    protected Activity getActivity() {
        if (mLifecycleOwner instanceof Activity) {
            return (Activity)mLifecycleOwner;
        } else if (mLifecycleOwner instanceof Fragment) {
            return ((Fragment)mLifecycleOwner).getActivity();
        } else {
            throw new IllegalStateException("A lifecycle owner must be either an Activity or a Fragment");
        }
    }

    public void setSongs(SongInfo [] songs) {
        // Returns early only for the very same array instance; a different array with equal
        // contents still triggers a refresh.
        if (songs == mSongs) {
            return;
        }
        mSongs = songs;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mSongs.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every song has the details row plus one row per plugin, e.g. 3 children with two
        // plugins.
        return mViewPlugins.length + 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mSongs[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Child rows carry no data object; getChildView builds them from the group's song.
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The song number serves as group id, which hasStableIds promises stays the same across
        // data changes.
        return mSongs[groupPosition].mNumber;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        onGroupCollapsed(mSongs[groupPosition]);
    }

    /**
     * Protected so that subclasses which map positions to songs differently can reuse the plugin
     * forwarding.
     */
    protected void onGroupCollapsed(SongInfo song) {
        for (ExpandableSongListViewPlugin plugin : mViewPlugins) {
            plugin.onGroupCollapsed(song);
        }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        onGroupExpanded(mSongs[groupPosition]);
    }

    protected void onGroupExpanded(SongInfo song) {
        for (ExpandableSongListViewPlugin plugin : mViewPlugins) {
            plugin.onGroupExpanded(song);
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        SongInfo song = mSongs[groupPosition];
        return getGroupView(song, isExpanded, convertView);
    }

    protected View getGroupView(SongInfo song, boolean isExpanded, View convertView) {
        // Reuses convertView only when its tag is a GroupViewHolder; a recycled view of any other
        // kind is replaced by a fresh inflation.
        GroupViewHolder holder = convertView != null && convertView.getTag() instanceof GroupViewHolder?
                (GroupViewHolder) convertView.getTag(): null;
        if (holder == null) {
            holder = new GroupViewHolder();
            convertView = mInflater.inflate(mGroupLayoutId, null);

            holder.groupIndicator = convertView.findViewById(R.id.group_indicator);
            holder.titleView = convertView.findViewById(R.id.song_row_title);
            holder.artistView = convertView.findViewById(R.id.song_row_artist);
            holder.numberView = convertView.findViewById(R.id.song_row_number);
            holder.backVocalImage = convertView.findViewById(R.id.bvocal_image_view);
            holder.typeImage = convertView.findViewById(R.id.type_image_view);
            holder.favoriteButton = convertView.findViewById(R.id.favorite_image_button);
            convertView.setTag(holder);
        }

        // The indicator is optional in the layout; when present, expanded rows show the collapse
        // icon and collapsed rows the expand icon.
        if (null != holder.groupIndicator) {
            int[] idsSelected = isExpanded ? new int[]{R.drawable.action_collapse} : new int[]{R.drawable.action_expand};
            holder.groupIndicator.setBackgroundResource(idsSelected[0]);
        }

        mUtils.setupTitleText(holder.titleView, song);
        mUtils.setupArtistText(holder.artistView, song);
        mUtils.setupNumText(holder.numberView, song);
        mUtils.setupVocalImage(holder.backVocalImage, song);
        mUtils.setupTypeImage(holder.typeImage, song);
        // The favorite button needs the host activity, resolved from the lifecycle owner.
        mUtils.setupFavoriteButton(getActivity(), holder.favoriteButton, song);
        return convertView;
    }

    /**
     * Overridable to swap the details-row layout; called once from the constructor.
     */
    protected int getDetailLayoutId() {
        return R.layout.song_detail_layout;
    }

    protected int getGroupLayoutId() {
        return R.layout.song_layout;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    protected View getDetailsView(SongInfo song, View convertView)
    {
        // Child rows share one recycling pool, so a recycled view may belong to a plugin; only a
        // view tagged with a DetailsViewHolder is reused.
        DetailsViewHolder holder = convertView != null && convertView.getTag() instanceof DetailsViewHolder?
                (DetailsViewHolder) convertView.getTag(): null;
        if (null == holder)
        {
            holder = new DetailsViewHolder();
            convertView = mInflater.inflate(mDetailLayoutId, null);

            holder.numView = convertView.findViewById(R.id.detail_num);
            holder.titleView = convertView.findViewById(R.id.detail_title);
            holder.artistView = convertView.findViewById(R.id.detail_artist);
            holder.genreView = convertView.findViewById(R.id.detail_genre);
            holder.backVocalImage = convertView.findViewById(R.id.detail_bvocal);
            holder.typeImage = convertView.findViewById(R.id.detail_type);
            holder.youtubeButton = convertView.findViewById(R.id.detail_youtube);
            convertView.setTag(holder);
        }

        mUtils.setupTitleText(holder.titleView, song);
        mUtils.setupArtistText(holder.artistView, song);
        mUtils.setupNumText(holder.numView, song);
        mUtils.setupGenreView(holder.genreView, song);
        mUtils.setupVocalImage(holder.backVocalImage, song);
        mUtils.setupTypeImage(holder.typeImage, song);

        // The YouTube button is optional in the layout.
        if (null != holder.youtubeButton) {
            // A new listener is set on every bind, so a recycled row always opens the song it
            // currently shows. The query joins artist and title with '+', e.g. "Artist+Title".
            holder.youtubeButton.setOnClickListener(view -> {
                Activity activity = getActivity();
                // The click is forwarded only when the host activity implements
                // YoutubeActivityInterface; otherwise it is just logged.
                if (activity instanceof YoutubeActivityInterface) {
                    ((YoutubeActivityInterface)activity).watchVideo(song.getArtist() + "+" + song.getTitle());
                } else  {
                    Log.w("ExpandableSongListAdapter", "Failed to handle a Youtube button click:can't find a YoutubeActivityInterface instance to redirect the request");
                }
            });
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                           View convertView, ViewGroup parent) {
        SongInfo song = mSongs[groupPosition];
        return getChildView(song, childPosition, convertView);
    }

    protected View getChildView(SongInfo song, int childPosition, View convertView) {
        // Child 0 is the details row, and child n (n ≥ 1) is drawn by plugin n-1; with two
        // plugins, children 1 and 2 map to plugins 0 and 1.
        if (0 == childPosition)
        {
            return getDetailsView(song, convertView);
        }

        return mViewPlugins[childPosition - 1].getView(song, convertView);
    }

    protected FavoritesModel mFavorites;
    /**
     * Song for each group position; replaced through setSongs.
     */
    protected SongInfo[] mSongs;
    private final Observer mFavoritesObserver;
    protected SongsAdapterUtils mUtils;
    protected LayoutInflater mInflater;
    private final int mDetailLayoutId;
    private final int mGroupLayoutId;
    /**
     * Never null after construction; its length sets how many extra child rows each song has.
     */
    protected ExpandableSongListViewPlugin[] mViewPlugins;
    /**
     * Must be an Activity or a Fragment; getActivity throws for anything else.
     */
    protected LifecycleOwner mLifecycleOwner;

    /**
     * Cached child views of a group row, kept as the row's tag so rebinding skips findViewById.
     */
    private final static class GroupViewHolder
    {
        ImageView groupIndicator;
        TextView titleView;
        TextView artistView;
        TextView numberView;
        ImageView backVocalImage;
        ImageView typeImage;
        ImageButton favoriteButton;
    }

    /**
     * Cached child views of a details row, kept as that row's tag.
     */
    private final static class DetailsViewHolder
    {
        TextView numView;
        TextView titleView;
        TextView artistView;
        FlexIconAndTextView genreView;
        ImageView backVocalImage;
        ImageView typeImage;
        ImageButton youtubeButton;
    }
}
