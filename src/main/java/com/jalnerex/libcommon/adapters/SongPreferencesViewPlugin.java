/*
 * Supplies the expanded child view of a song row: two arrow controls that step the song's tempo
 * and tone offsets stored in SongPreferencesService. getView inflates a new layout on each call
 * and tags it with a PrefButtonListener. That listener wires the arrows, subscribes to the service
 * and to the lifecycle owner, and rewrites the displayed values whenever the service notifies. A
 * recycled convertView's listener is unsubscribed first, and the owner's destroy event
 * unsubscribes whatever remains.
 */
package com.jalnerex.libcommon.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.jalnerex.libcommon.AstApplication;
import com.jalnerex.libcommon.R;
import com.jalnerex.libcommon.SongPreferencesService;
import com.jalnerex.libcommon.db.SongInfo;
import com.jalnerex.libcommon.views.ArrowsValueControl;

import java.util.Observable;
import java.util.Observer;

public class SongPreferencesViewPlugin implements ExpandableSongListViewPlugin {

    private SongPreferencesService mPrefService;
    private LifecycleOwner mLifecycleOwner;
    private LayoutInflater mLayoutInflater;
    private SongsAdapterUtils mUtils;

    public SongPreferencesViewPlugin(LifecycleOwner lifecycleOwner) {
        mLayoutInflater = (LayoutInflater) AstApplication.application()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLifecycleOwner = lifecycleOwner;
        mPrefService = SongPreferencesService.instance();
        mUtils = new SongsAdapterUtils();
    }

    @Override
    public View getView(SongInfo item, View convertView){

        // convertView is not reused; only its tagged listener is detached, so the service stops
        // updating a view that is being discarded.
        if (convertView != null) {
            Object tag = convertView.getTag();
            if (tag instanceof PrefButtonListener) {
                ((PrefButtonListener) tag).unsubscribe();
            }
        }

        View view = mLayoutInflater.inflate(R.layout.song_pref_layout, null);

        ArrowsValueControl tempControl = view.findViewById(R.id.song_pref_temp_control);
        ArrowsValueControl toneControl = view.findViewById(R.id.song_pref_tone_control);
        view.setTag(new PrefButtonListener(tempControl, toneControl, item));

        return view;
    }

    @Override
    public void onGroupCollapsed(SongInfo songInfo) {
    }

    @Override
    public void onGroupExpanded(SongInfo songInfo) {
    }

    /**
     * Owns the subscriptions of one inflated preference view, is reachable through that view's
     * tag, and must be unsubscribed once, which isSubscribed guards.
     */
    class PrefButtonListener implements LifecycleObserver {

        private ArrowsValueControl tempControl;
        private ArrowsValueControl toneControl;
        private Observer mPrefServiceObserver;
        private SongInfo song;
        /**
         * Cached offsets read back from the service; the arrow bounds compare against these, so
         * they are only as fresh as the last updateTemp or updateTone call.
         */
        private int tempDelta;
        private int toneDelta;
        private boolean isSubscribed;

        PrefButtonListener(ArrowsValueControl tempControl, ArrowsValueControl toneControl, SongInfo song) {
            this.tempControl = tempControl;
            this.toneControl = toneControl;
            this.song = song;

            mPrefServiceObserver = (Observable o, Object arg) -> {
                updateTemp();
                updateTone();
            };

            // Clicks write the new offset to the service without touching tempDelta; the display
            // and the cached value change when the service notifies the observer. Tempo stays
            // within -7..7 and tone within -6..6.
            tempControl.setOnLeftArrowClickListener(() -> {
                if (tempDelta > -7) {
                    mPrefService.updateTemp(song.mNumber, tempDelta - 1);
                }
            });
            tempControl.setOnRightArrowClickListener(() -> {
                if (tempDelta < 7) {
                    mPrefService.updateTemp(song.mNumber, tempDelta + 1);
                }
            });
            toneControl.setOnLeftArrowClickListener(() -> {
                if (toneDelta > -6) {
                    mPrefService.updateTone(song.mNumber, toneDelta - 1);
                }
            });
            toneControl.setOnRightArrowClickListener(() -> {
                if (toneDelta < 6) {
                    mPrefService.updateTone(song.mNumber, toneDelta + 1);
                }
            });

            mPrefService.addObserver(mPrefServiceObserver);
            mLifecycleOwner.getLifecycle().addObserver(this);
            isSubscribed = true;

            // Initial fill, since registering the observer alone shows nothing until the service
            // next notifies.
            updateTemp();
            updateTone();
        }

        private void updateTemp() {

            tempDelta = mPrefService.temp(song.mNumber);
            tempControl.setValueText(mUtils.tempOfSong(song, tempDelta));
        }

        private void updateTone() {

            toneDelta = mPrefService.tone(song.mNumber);
            toneControl.setValueText(mUtils.toneOfSong(song, toneDelta));
        }

        /**
         * Runs when the lifecycle owner is destroyed, so the service drops its reference to this
         * listener and its view after the screen is gone.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        private void onLifecycleOwnerDestroyed() {
            unsubscribe();
        }

        private void unsubscribe() {
            if (!isSubscribed) {
                return;
            }

            mPrefService.deleteObserver(mPrefServiceObserver);
            mLifecycleOwner.getLifecycle().removeObserver(this);
            isSubscribed = false;
        }
    }
}
