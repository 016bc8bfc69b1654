/*
 * Supplies the per-song button row for an expandable song list, building or reusing a view with
 * priority-reserve, reserve and favorite buttons and wiring them to the given song. Each reserve
 * click reads the song's stored temp and tone from SongPreferencesService and hands them with the
 * song number to PlayerService. A toast confirms only when that call returns true. Favorite
 * handling is delegated to SongsAdapterUtils, and the inflater is created on first need and then
 * cached.
 */
package com.jalnerex.manager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalnerex.libcommon.AstApplication;
import com.jalnerex.libcommon.SongPreferencesService;
import com.jalnerex.libcommon.adapters.ExpandableSongListViewPlugin;
import com.jalnerex.libcommon.adapters.SongsAdapterUtils;
import com.jalnerex.libcommon.db.SongInfo;
import com.jalnerex.manager.player.PlayerService;

public class PlayerListPlugin implements ExpandableSongListViewPlugin {
    private Fragment mFragment;
    private LayoutInflater mInflater;

    private SongsAdapterUtils mUtils = new SongsAdapterUtils();

    public PlayerListPlugin(Fragment fragment) {
        mFragment = fragment;
    }

    @Override
    public View getView(SongInfo song, View convertView) {
        ViewHolder holder = null;
        Object tag;
        // A recycled view is reused only when its tag is a ViewHolder; a null view or one tagged
        // otherwise leads to a fresh inflation below.
        if (convertView != null && (tag = convertView.getTag()) instanceof ViewHolder) {
            holder = (ViewHolder)tag;
        }
        if (holder == null) {
            if (mInflater == null) {
                mInflater = (LayoutInflater)AstApplication.application().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
            }
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.song_buttons_layout, null);
            holder.reservePriorButton = convertView.findViewById(R.id.buttons_prior_reserve);
            holder.reserveButton = convertView.findViewById(R.id.buttons_reserve);
            holder.favoriteButton = convertView.findViewById(R.id.buttons_favorites);

            convertView.setTag(holder);
        }

        // Listeners are reassigned on every call, even for a reused holder, so a recycled row acts
        // on the current song's number rather than the one it was first built for.
        final PlayerService player = PlayerService.instance();
        final int songNum = song.mNumber;
        final SongPreferencesService preferencesService = SongPreferencesService.instance();
        holder.reservePriorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.addToReservePrior(songNum, preferencesService.temp(songNum),
                        preferencesService.tone(songNum)))
                    showToast(songNum);
            }
        });
        holder.reserveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.addToReserve(songNum, preferencesService.temp(songNum),
                        preferencesService.tone(songNum)))
                    showToast(songNum);
            }
        });
        // Favorite setup is likewise reapplied on each call so the button reflects the current
        // song.
        mUtils.setupFavoriteButton(mFragment.getActivity(), holder.favoriteButton, song);
        return convertView;
    }

    private void showToast(int songNum) {
        Context context = AstApplication.application();
        // The song number is the only format argument passed to the template.
        String text = String.format(context.getResources().getString(R.string.
                add_to_reserve_template), songNum);
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Expanding or collapsing needs no work here, since all wiring happens in getView.
     */
    @Override
    public void onGroupCollapsed(SongInfo song) {
    }

    @Override
    public void onGroupExpanded(SongInfo song) {
    }

    /**
     * Kept in the view's tag so a reused row skips the findViewById lookups.
     */
    private static final class ViewHolder {
        ImageButton reservePriorButton;
        ImageButton reserveButton;
        ImageButton favoriteButton;
    }
}
