/*
 * Keeps the app's settings in memory, mirrors each one to a private SharedPreferences file, and
 * announces changes to observers with a tag string. A single instance is created by initInstance,
 * which must run once before any call to instance(). The constructor loads stored values through
 * the same setters used at run time. Each setter returns early when given the value it already
 * holds. Otherwise it stores the value, writes it with apply(), then calls setChanged before
 * notifyObservers, since Observable ignores notifications without it.
 */
package com.jalnerex.manager.settings;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Observable;

/** Stores application settings and manages their persistence. */
public class SettingsModel extends Observable {
    /**
     * These tags are passed as the notification argument, and observers compare against them to
     * react only to the setting they follow.
     */
    public static final String IP_ADDRESS_CHANGED = "IP_ADDRESS_CHANGED";
    public static final String USE_GDRIVE_CHANGED = "USE_GDRIVE_CHANGED";
    public static final String SCREEN_ALWAYS_ON_CHANGED = "SCREEN_ALWAYS_ON_CHANGED";
    public static final String SHOW_YOUTUBE_SEARCH_LIST_CHANGED = "SHOW_YOUTUBE_SEARCH_LIST_CHANGED";

    /**
     * Preference file name and keys. Changing any of them makes previously saved values
     * unreachable.
     */
    private static final String PREF_FILE = "SETTINGS_PREFERENCES";
    private static final String IP_ADDRESS_PREF = "IP_ADDRESS";
    private static final String AUTOSEARCH_PREF = "AUTOSEARCH_EXT";
    private static final String SCREEN_ALWAYS_ON_PREF = "SCREEN_ALWAYS_ON";
    private static final String USE_GDRIVE_PREF = "USE_GDRIVE";
    private static final String SHOW_YOUTUBE_SEARCH_LIST_PREF = "SHOW_YOUTUBE_SEARCH_LIST";

    private Application mContext;
    private static SettingsModel mInstance;

    /**
     * Starts empty rather than null so setIPAddress can call compareTo on it. Loading an empty
     * stored address then matches and returns early.
     */
    private String mIPAddress = "";
    private boolean mDoUseGdrive = false;
    private boolean mAutosearch;
    private boolean mScreenAlwaysOn;
    private boolean mShowYoutubeSearchList;

    private SettingsModel(Application context) {
        mContext = context;
        loadPreferences();
    }

    public static void initInstance(Application context) {
        if (mInstance != null) {
            throw new IllegalStateException();
        }
        mInstance = new SettingsModel(context);
    }

    public static SettingsModel instance() {
        if (mInstance == null) {
            throw new IllegalStateException();
        }
        return mInstance;
    }


    /**
     * Returns the last entered IP address.
     */
    public String ipAddress() {
        return mIPAddress;
    }

    public void setIPAddress(String ip) {
        Log.d("Settings","attempt to set ip " + ip);
        // A null or different address goes on to validation. An invalid one, null included, is
        // stored as the empty string.
        if (ip != null && mIPAddress.compareTo(ip) == 0) {
            return;
        }
        if(!checkValidIP(ip)) {
            mIPAddress = "";
        } else {
            mIPAddress = normalizeIP(ip);
        }
        Log.d("Settings","new ip address = " + ip);
        saveIPPref();
        setChanged();
        notifyObservers(IP_ADDRESS_CHANGED);
    }

    public boolean hasValidIP() {
        return checkValidIP(ipAddress());
    }

    public static boolean checkValidIP(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        // Needs exactly four dot-separated pieces, each parsing as an int from 0 to 255. "10.0.0"
        // fails on the count and "10.0.0.x" fails on parsing.
        String[] pieces = ip.split("\\.");
        if (pieces.length != 4) {
            return false;
        }
        for (String piece : pieces) {
            int octet;
            try{
                octet = Integer.parseInt(piece);
            }
            catch(NumberFormatException e) {
                e.printStackTrace();
                return false;
            }
            if (octet < 0 || octet > 255) {
                // not a number in range
                return false;
            }
        }
        return true;
    }

    /**
     * Makes sure all pieces in the argument are numbers.
     * Requires checkValidIP(ip) to return true.
     */
    private static String normalizeIP(String ip) {
        String[] pieces = ip.split("\\.");
        String[] numbers = new String[4];
        for (int i = 0; i < 4; ++i) {
            // Parsing and reprinting drops leading zeros and a plus sign. The parse cannot throw
            // here because the only caller validates the text first.
            numbers[i] = String.valueOf(Integer.parseInt(pieces[i]));
        }
        return String.format("%s.%s.%s.%s", numbers[0], numbers[1], numbers[2], numbers[3]);
    }

    public boolean isAutosearchEnabled() {
        return mAutosearch;
    }

    public void setAutosearchEnabled(boolean enabled) {
        if(mAutosearch == enabled) {
            return;
        }
        mAutosearch = enabled;
        saveAutosearchPref();
        setChanged();
        notifyObservers(IP_ADDRESS_CHANGED);
    }

    public boolean isScreenAlwaysOn() {
        return mScreenAlwaysOn;
    }

    public void setScreenAlwaysOn(boolean enabled) {
        if (mScreenAlwaysOn == enabled) {
            return;
        }
        mScreenAlwaysOn = enabled;
        saveScreenPref();
        setChanged();
        notifyObservers(SettingsModel.SCREEN_ALWAYS_ON_CHANGED);
    }

    public boolean useGDrive() {
        return mDoUseGdrive;
    }

    public void setUseGDrive(boolean enabled) {
        if (enabled == mDoUseGdrive)
            return;

        mDoUseGdrive = enabled;
        saveGDrivePref();
        setChanged();
        notifyObservers(SettingsModel.USE_GDRIVE_CHANGED);
    }

    public boolean showYoutubeSearchList() {
        return mShowYoutubeSearchList;
    }

    public void setShowYoutubeSearchList(boolean enabled) {
        if (mShowYoutubeSearchList == enabled) {
            return;
        }
        mShowYoutubeSearchList = enabled;
        saveShowYoutubeSearchPref();
        setChanged();
        notifyObservers(SHOW_YOUTUBE_SEARCH_LIST_CHANGED);
    }

    private void loadPreferences() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // The fields start at their Java defaults, so each setter here stores and re-saves only
        // values that differ from them. Autosearch defaults to true, so on first run it is set and
        // written. No observers exist yet during construction, so these notifications reach
        // nobody.
        setScreenAlwaysOn(prefs.getBoolean(SCREEN_ALWAYS_ON_PREF, false));
        setAutosearchEnabled(prefs.getBoolean(AUTOSEARCH_PREF, true));
        setShowYoutubeSearchList(prefs.getBoolean(SHOW_YOUTUBE_SEARCH_LIST_PREF, false));
        String ip = prefs.getString(IP_ADDRESS_PREF, "");
        Log.d("Settings","ip from pref = " + ip);

        setIPAddress(ip);
        setUseGDrive(prefs.getBoolean(USE_GDRIVE_PREF, false));
    }

    private SharedPreferences.Editor editPrefs() {
        return mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
    }

    private void saveIPPref() {
        String toSave = "";
        if (mIPAddress != null) {
            Log.d("Settings","save preffered ip = " + mIPAddress);
            toSave = mIPAddress;
        } else {
            Log.d("Settings","save empty ip");
        }
        // apply() queues the write in the background, so the value may not be on disk yet when the
        // setter returns.
        editPrefs().putString(IP_ADDRESS_PREF, toSave).apply();
    }

    private void saveAutosearchPref() {
        editPrefs().putBoolean(AUTOSEARCH_PREF, mAutosearch).apply();
    }

    private void saveScreenPref() {
        editPrefs().putBoolean(SCREEN_ALWAYS_ON_PREF, isScreenAlwaysOn()).apply();
    }

    private void saveGDrivePref() {
        editPrefs().putBoolean(USE_GDRIVE_PREF, useGDrive()).apply();
    }

    private void saveShowYoutubeSearchPref() {
        editPrefs().putBoolean(SHOW_YOUTUBE_SEARCH_LIST_PREF, showYoutubeSearchList()).apply();
    }
}
