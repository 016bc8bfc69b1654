/*
 * Keeps the user's genre filter: a list of named genres, each with a bit flag and a selected
 * state. Selection changes save the whole list as JSON in shared preferences and then notify
 * observers. flags() ORs the flags of the selected items into one mask, with a separate value
 * returned when all ten default genres are selected. On first start, with nothing saved, all ten
 * genres are selected.
 */
package com.jalnerex.libcommon.models;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.jalnerex.libcommon.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Observable;

public class GenresModel extends Observable {
    /**
     * Created once by initInstance; instance() throws until then, and initInstance throws if
     * called a second time.
     */
    private static GenresModel mInstance;
    private Application mContext;

    public static GenresModel instance() {
        if (mInstance == null)
            throw new IllegalStateException();
        return mInstance;
    }

    public static void initInstance(Application application) {
        if (mInstance != null)
            throw new IllegalStateException();
        mInstance = new GenresModel(application);
    }

    // Union of all individual genre flags
    private static final int ALL_GENRES = 2046;
    /**
     * Returned by flags() in place of the plain union when every genre is selected.
     */
    public static final int ALL_GENRES_FLAG = 4095;

    private GenreItem[] mItems;

    private GenresModel(Application context) {
        mContext = context;
        // Items must be loaded here, because count, getItem and flags all read mItems without a
        // null check.
        loadPreferences();
    }

    public int count() {
        return mItems.length;
    }

    public GenreItem getItem(int index) {
        // No bounds check; an index outside 0 to count() - 1 throws
        // ArrayIndexOutOfBoundsException.
        return mItems[index];
    }

    /**
     * Each change is saved right away, before observers are told, so observers that read
     * preferences see the new state.
     */
    public void setItemSelected(GenreItem item, boolean isSelected) {
        item.setSelected(isSelected);
        savePreferences();
        setChanged();
        notifyObservers();
    }

    /**
     * Acts as a toggle: if every genre is selected all are cleared; otherwise, e.g. 9 of 10
     * selected, all become selected.
     */
    public void triggerAll() {
        boolean isAllSelected = true;
        for (GenreItem item : mItems) {
            if (!item.isSelected()) {
                isAllSelected = false;
                break;
            }
        }
        for (GenreItem item : mItems) {
            item.setSelected(!isAllSelected);
        }
        savePreferences();
        setChanged();
        notifyObservers();
    }

    public Application context() {
        return mContext;
    }

    /**
     * Example: with children (2) and rock (256) selected the result is 258; with all ten defaults
     * selected the sum 2+4+...+1024 is 2046, so ALL_GENRES_FLAG is returned instead.
     */
    public int flags() {
        int flags = 0;
        for (GenreItem item: mItems) {
            if (item.isSelected())
                flags |= item.flag();
        }
        if (flags == ALL_GENRES)
            return ALL_GENRES_FLAG;
        return flags;
    }

    /**
     * The setter and flag are private but still reachable from the outer class, so only
     * GenresModel can change a selection.
     */
    public class GenreItem {
        private String mName;
        private boolean mIsSelected;
        private int mFlag;

        public String getName() {
            return mName;
        }

        public boolean isSelected() {
            return mIsSelected;
        }

        private void setSelected(boolean isSelected) {
            mIsSelected = isSelected;
        }

        private int flag() {
            return mFlag;
        }

        private GenreItem(String name, boolean isSelected, int flag) {
            mName = name;
            mIsSelected = isSelected;
            mFlag = flag;
        }
    }

    final String PREF_FILE = "GenresPreferences";
    final String GENRES_FIELD = "GenresFiels";

    /**
     * commit writes to disk synchronously on the calling thread, so the saved list matches memory
     * when this returns.
     */
    private void savePreferences() {
        Gson gson = new GsonBuilder().create();
        String json = gson.toJson(mItems);

        SharedPreferences prefs = mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(GENRES_FIELD, json);
        editor.commit();
    }

    private void loadPreferences() {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        String json = pref.getString(GENRES_FIELD, "");
        // An empty string means nothing was saved yet, so the default ten genres are built, all
        // selected, with flags 2 through 1024 doubling each time.
        if (json.isEmpty()) {
            mItems = new GenreItem[] {
                    new GenreItem(mContext.getString(R.string.genre_children), true, 2),
                    new GenreItem(mContext.getString(R.string.genre_patriotic), true, 4),
                    new GenreItem(mContext.getString(R.string.genre_romances), true, 8),
                    new GenreItem(mContext.getString(R.string.genre_chanson), true, 16),
                    new GenreItem(mContext.getString(R.string.genre_folk), true, 32),
                    new GenreItem(mContext.getString(R.string.genre_cinema), true, 64),
                    new GenreItem(mContext.getString(R.string.genre_pop), true, 128),
                    new GenreItem(mContext.getString(R.string.genre_rock), true, 256),
                    new GenreItem(mContext.getString(R.string.genre_rap), true, 512),
                    new GenreItem(mContext.getString(R.string.genre_retro), true, 1024) };
        } else {
            Gson gson = new GsonBuilder().create();
            // Names are stored with the JSON, so saved items keep the names they had when saved.
            mItems = gson.fromJson(json, GenreItem[].class);
        }
    }
}
