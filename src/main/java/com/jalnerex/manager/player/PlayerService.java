/*
 * Connects Java UI code to a native karaoke player library through a single shared instance.
 * Public methods validate the cached state and then call native do* functions. State comes back
 * from outside through package-private setters, which nothing in this class calls. Each setter
 * caches the value and notifies Observable observers with an EnumSet of StateChange values naming
 * what changed. After the first connect or scan, a Timer fires every 200 ms and posts pullEvents
 * to the Handler of the thread that built the instance, so queued native events are processed on
 * that thread. The call order is: initInstance once, then connect or scan (which runs native init
 * lazily), then disconnect, which stops polling.
 */
package com.jalnerex.manager.player;

import android.app.Application;
import android.os.Handler;
import android.util.Log;

import com.jalnerex.libcommon.db.SongInfo;
import com.jalnerex.libcommon.utilities.FilePathConfig;
import com.jalnerex.manager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Player is a class designed to provide basic interface for connection to the device and
 * control functions (voice effects, tempo, key, reservations, etc). It uses a Timer object
 * to periodically pull events from the native layer. The pulled events are stored in a queue
 * and processed on the main thread.
 * */

public class PlayerService extends Observable {
    /**
     * Firmware version window passed to doInit; the minimum triple is also formatted into the
     * "firmware too old" message in setDeviceError.
     */
    private static final int MIN_MAJOR_VERISON = 3;
    private static final int MIN_MINOR_VERSION = 3;
    private static final int MIN_BUILD_NUMBER  = 11;
    private static final int MAX_MAJOR_VERSION = 4;
    private static final int MAX_MINOR_VERSION = 5;
    private static final int MAX_BUILD_NUMBER = 0;

    /**
     * Sentinel from getSoundParameter meaning the current value is unknown; setSoundParameter
     * sends nothing when it sees it, so no parameter can be set before its state has been
     * reported.
     */
    private static final int ERROR_VALUE = -1000;

    private Application mContext;

    // mResrve is just a copy of reserve from last state update
    private int[] mReserve;

    /**
     * Null before any connect or scan, the empty string after a scan, and the given address after
     * a successful connect.
     */
    private String mIpAddress;
    /**
     * Reset to the empty string on each connect or scan; takeFoundDevices sets it to the address
     * of the first supported device, or leaves it empty.
     */
    private String mAutoIP;
    /**
     * Shared zero-length array, used as the initial blacklist and returned by
     * getEffectiveBlacklist while the blacklist is disabled, so callers never receive null.
     */
    private int[] mEmptyBlacklist;
    /**
     * Kept in ascending order by setBlacklist.
     */
    private int[] mBlacklist;
    private boolean mBlacklistEnabled;

    /**
     * Maps song numbers to song infos.
     */
    private HashMap<Integer, SongInfo> mySongs;

    private int mVolume;
    private MicState mMicState;
    private SongProperties mSongProperties;
    private SongState mSongState;
    private Error mError;

    /**
     * Localized texts of the latest error, empty until the first one; they are always set together
     * with mError.
     */
    private String mLastErrorTitle;
    private String mLastErrorDesc;

    /**
     * Null until reported, which makes isMicEnabled return false.
     */
    private BoardFirmwareInfo mBoardFirmwareInfo;

    /**
     * Observers receive a Set of these as the notifyObservers argument; one notification can carry
     * several, e.g. AUTO_IP together with ERROR_STATUS.
     */
    public enum StateChange {
        STATUS,
        ERROR_STATUS,
        AUTO_IP,
        SONG_STATE,
        SONG_PROPERTIES,
        MIC_STATE,
        VOLUME,
        RESERVE,
        CERTIFICATE,
        BLACKLIST,
        BLACKLIST_STATE,
        SONG_DATA_CHANGED
    }

    /**
     * Model ids accepted by takeFoundDevices; they are looked up with Arrays.binarySearch, so the
     * entries must stay in ascending order or matches can be missed.
     */
    private static final int[] SUPPORTED_DEVICES = {
            0x19,
            0x32,
            0x33,
            0x50,
            0x64,
            0xfa
    };

    private static PlayerService mInstance = null;

    /**
     * Must be called exactly once, before instance(); a second call throws. The constructor
     * creates the Handler here, so the calling thread decides where polled events and observer
     * notifications run.
     */
    public static void initInstance(Application context) {
        if (mInstance != null) {
            throw new IllegalStateException();
        }
        mInstance = new PlayerService(context);
    }

    /**
     * Throws until initInstance has run.
     */
    public static PlayerService instance() {
        if (mInstance == null) {
            throw new IllegalStateException();
        }
        return mInstance;
    }

    /**
     * Handler() binds to the calling thread's Looper and throws if that thread has none. Timer,
     * task and native init are only prepared here; nothing starts until connectOrScan.
     */
    private PlayerService(Application context) {
        mHandler = new Handler();
        mTimer = new Timer();
        mPullEventTask = new PullEventTimerTask();
        mEventFactory = new PlayerEventFactory();
        mEventQueue = new PlayerEventQueue();
        mInited = false;
        mTimerTaskSheduled = false;
        mIpAddress = null;
        mAutoIP = null;
        mEmptyBlacklist = new int[0];
        mBlacklist = mEmptyBlacklist;
        mySongs = new HashMap<Integer, SongInfo>();
        mVolume = 0;

        mLastErrorTitle = "";
        mLastErrorDesc = "";

        mContext = context;
        mMicEffects = new ArrayList<>();
        mMicEffectAbbrs = new ArrayList<>();
    }

    static {
        // Loads the native library when the class initializes, before any native method can be
        // reached; if the library is missing, class loading fails.
        System.loadLibrary("main");
    }

    /**
     * Each constant carries the explicit id passed to doSetParameter, so reordering the constants
     * does not change what the native side receives.
     */
    public enum SoundParameter {
        MIC_VOLUME(0),
        MIC_EFFECT(1),
        MIC_EFFECT_LEVEL(2),
        VOLUME(3),
        TEMPO(4),
        KEY(5),
        MELODY(6),
        MIC_VOLUME_2(7);

        private int mVal;

        SoundParameter(int val) {
            mVal = val;
        }

        int getValue() {
            return mVal;
        }
    }

    /**
     * Constants with a code correspond to native error codes and are chosen in setDeviceError; the
     * ones without a code are set only from Java, through setLogicError.
     */
    public enum Error {
        CONNECT(-102),
        CERTIFICATE_INFO(-106),
        FIRMWARE_TOO_OLD(-107),
        FIRMWARE_TOO_NEW(-109),
        RUNTIME(-110),
        NON_KARAOKE_MODE(-111),
        UNKNOWN,
        NO_DEVICES_FOUND,
        INCOMPATIBLE_DEVICES;

        /**
         * Boxed so that codeless constants can hold null and never match.
         */
        private final Integer nativeCode;

        Error() {
            nativeCode = null;
        }

        Error(int nativeCode) {
            this.nativeCode = nativeCode;
        }

        /**
         * For example, CONNECT.matches(-102) is true, while UNKNOWN.matches(-102) is false because
         * UNKNOWN has no code.
         */
        public boolean matches(int code) {
            return nativeCode != null  &&  nativeCode == code;
        }

        /**
         * Unboxes the codes; only -110 (RUNTIME) and -111 (NON_KARAOKE_MODE) count as runtime
         * errors.
         */
        static boolean isARuntimeError(int code) {
            return  (code == RUNTIME.nativeCode) ||
                    (code == NON_KARAOKE_MODE.nativeCode);
        }
    }

    /**
     * connectionState parses the native state() string by name, so these names must match those
     * strings exactly.
     */
    public enum ConnectionState {
        DISCONNECTED,
        SCANNING,
        CONNECTING,
        DOWNLOADING,
        CONNECTED,
        ERROR
    }

    /**
     * Connects to the device represented through the IP address.
     * @param ip An address of the player; must not be null,
     *           otherwise {@link IllegalArgumentException} will be thrown
     */
    public void connect(String ip) {
        if (ip == null) {
            throw new IllegalArgumentException();
        }
        connectOrScan(ip);
    }

    /* Scans for devices */
    public void scan() {
        connectOrScan(null);
    }
	
	/**
	 * Allowed only from DISCONNECTED or ERROR; any other state throws. A null or empty ip starts a
	 * scan, anything else a direct connect. If the native call returns non-zero, it throws and
	 * mIpAddress keeps its old value. The immediate pullEvents delivers the first state change
	 * without waiting for the timer.
	 */
	public void connectOrScan(String ip) {
        final ConnectionState connectionState = connectionState();
        if ((connectionState != ConnectionState.DISCONNECTED)  &&
            (connectionState != ConnectionState.ERROR)) {
            throw new IllegalStateException("Attempt to connecting or scanning being in "
                                    + connectionState);
        }
        // Native init has to run before doScan or doConnect.
        initIfNeeded();
        if ((ip == null) || (ip.isEmpty())) {
            if (doScan() != 0) {
                throw new IllegalStateException("The native doScan() call returned an error. Is the native API busy?");
            }
            mIpAddress = "";
        } else {
            if (doConnect(ip) != 0) {
                throw new IllegalStateException("The native doConnect() call returned an error. Is the native API busy?");
            } else {
                mIpAddress = ip;
            }
        }
        // Clears any earlier discovery result so a stale address is not reported during the new
        // attempt.
        mAutoIP = "";
        pullEvents();

        // Scheduled once: first run after 10 ms, then every 200 ms. The flag stops the same
        // TimerTask from being scheduled twice, which Timer rejects with IllegalStateException.
        if (!mTimerTaskSheduled) {
            mTimer.scheduleAtFixedRate(mPullEventTask, 10, 200);
            mTimerTaskSheduled = true;
        }

    }

    /**
     * Runs doInit once per instance with the database path, the alternatives path, their ".crc"
     * siblings and the version window. On failure mInited stays false, so the next connectOrScan
     * tries again.
     */
    private void initIfNeeded() {
        if (mInited) {
            return;
        }

        String path = FilePathConfig.getDBPath(mContext);
        String crcPath = path + ".crc";

        String alternativesPath = FilePathConfig.getAlternativesPath(mContext);
        String alternativesCrcPath = alternativesPath + ".crc";

        String dirpath = FilePathConfig.getWritablePath(mContext) + "/";
        Log.d("Player", "dir path = " + dirpath);
        // The writable directory is created if absent; the mkdir result is only logged, and doInit
        // is called either way.
        File dir = new File(dirpath);
        if (dir.exists())
            Log.d("Player", "path is ok");
        else if (dir.mkdir()) {
            Log.d("Player", "directory created");
        }

        if (doInit(path, crcPath, alternativesPath, alternativesCrcPath, MIN_MAJOR_VERISON, MIN_MINOR_VERSION, MIN_BUILD_NUMBER,
                MAX_MAJOR_VERSION, MAX_MINOR_VERSION, MAX_BUILD_NUMBER) != 0) {
            throw new IllegalStateException("The native doInit() call returned an error");
        }
        mInited = true;

    }

    /**
     * Stops polling first, even when not connected. A cancelled Timer or TimerTask cannot be
     * scheduled again, so fresh ones replace them and a later connectOrScan can restart polling.
     * The native disconnect is skipped if init never ran or the state is already DISCONNECTED;
     * otherwise one last pull delivers the events it produced.
     */
    public void disconnect() {
        if (mTimerTaskSheduled) {
            mPullEventTask.cancel();
            mTimer.cancel();
            mTimer = new Timer();
            mPullEventTask = new PullEventTimerTask();
            mTimerTaskSheduled = false;
        }
        if ((!mInited)  ||  (connectionState() == ConnectionState.DISCONNECTED)) {
            return;
        }

        if (doDisconnect() != 0) {
            throw new IllegalStateException("The native doDisconnect() call returned an error");
        }
        pullEvents();
    }

    /**
     * Runs on the caller's thread: from connectOrScan, from disconnect, or from Handler posts.
     * doPull fills the queue through the factory, then events are polled and processed in arrival
     * order until the queue is empty.
     */
    private void pullEvents() {
        doPull(mEventFactory, mEventQueue);

        PlayerEvent event;
        while (mEventQueue.size() > 0) {
            event = mEventQueue.poll();
            event.process();
        }
    }

    public String ipAddress() {
        return mIpAddress;
    }
	
	public String autoIP() {
        return mAutoIP;
    }

    /**
     * Sends only when connected, when the current value is known, and when it differs. For
     * example, with a cached TEMPO of 2, setting 2 sends nothing, while setting 3 calls
     * doSetParameter(4, 3). The cache is not updated here; it changes only when later state
     * arrives.
     */
    public void setSoundParameter(PlayerService.SoundParameter parameter, int value) {
        int oldValue = getSoundParameter(parameter);
        if ((oldValue != value)  &&  (oldValue != ERROR_VALUE)) {
            Log.d("Player", "Set sound parameter " + parameter + " " + value);
            doSetParameter(parameter.getValue(), value);
        }
    }

    /**
     * Returns ERROR_VALUE when disconnected or when the state that holds the requested value has
     * not been received yet.
     */
    private int getSoundParameter(PlayerService.SoundParameter param) {
        if (!connected()) {
            return ERROR_VALUE;
        }
        switch (param) {
            case MIC_VOLUME:
            // Both mic volume ids read the same cached field.
            case MIC_VOLUME_2: {
                if (mMicState == null) {
                    return ERROR_VALUE;
                }
                return mMicState.volume;
            }
            case MIC_EFFECT_LEVEL:
                if (mMicState == null) {
                    return ERROR_VALUE;
                }
                return mMicState.level;
            case MIC_EFFECT:
                if (mMicState == null) {
                    return ERROR_VALUE;
                }
                // The effect id is the position of the current effect's name in
                // MicState.effects(); a name not in the list gives ERROR_VALUE.
                String[] list = MicState.effects();
                for (int i = 0; i < list.length; ++ i) {
                    if (list[i].compareTo(this.micState().name) == 0)
                        return i;
                }
                return ERROR_VALUE;
            case VOLUME:
                return mVolume;
            case TEMPO:
                if (mSongProperties == null) {
                    return ERROR_VALUE;
                }
                return mSongProperties.tempo;
            case KEY:
                if (mSongProperties == null) {
                    return ERROR_VALUE;
                }
                return mSongProperties.key;
            case MELODY:
                if (mSongProperties == null) {
                    return ERROR_VALUE;
                }
                return mSongProperties.melody;
        }
        // Reached only by a constant that has no case above.
        return ERROR_VALUE;
    }

    /**
     * Chooses the first reported device whose model id is supported and ignores the rest. If
     * devices were found but none is supported, the error is INCOMPATIBLE_DEVICES; an empty array
     * gives NO_DEVICES_FOUND. setLogicError sends its own ERROR_STATUS notification, so in both
     * error cases observers then receive ERROR_STATUS a second time, together with AUTO_IP.
     */
    void takeFoundDevices(DeviceInfo foundDevices[]) {
        Log.d("Player", "Found devices: " + Arrays.deepToString(foundDevices));
        mAutoIP = "";
        for (DeviceInfo info: foundDevices) {
            int idx = Arrays.binarySearch(SUPPORTED_DEVICES, info.modelId);
            if (idx >= 0) {
                mAutoIP = info.ip;
                break;
            }
        }

        Set set;
        if (!mAutoIP.isEmpty()) {
            Log.d("Player", "The device at " + mAutoIP + " is chosen as a discovery result");
            set = EnumSet.of(StateChange.AUTO_IP);
        } else {
            if (foundDevices.length > 0) {
                Log.d("Player", "Failed to find a compatible device");
                setLogicError(Error.INCOMPATIBLE_DEVICES);
                set = EnumSet.of(StateChange.AUTO_IP, StateChange.ERROR_STATUS);
            } else {
                Log.d("Player", "Failed to discover any device");
                setLogicError(Error.NO_DEVICES_FOUND);
                set = EnumSet.of(StateChange.AUTO_IP, StateChange.ERROR_STATUS);
            }
        }

        setChanged();
        notifyObservers(set);
    }

    /**
     * The argument is used only for logging and for the CONNECTED check; observers read the actual
     * state from native through connectionState(). On CONNECTED, the mic effect lists are cleared
     * before being refilled, so they do not build up duplicates across reconnects.
     */
    void setConnectionState(ConnectionState state) {
        Log.d("Player", "ConnectionState changed to " + state);
        Set set = EnumSet.of(StateChange.STATUS);

        if (state == ConnectionState.CONNECTED) {
            clearMicEffects();
            getMicEffects();
        }

        setChanged();
        notifyObservers(set);
    }

    public boolean connected() {
        return connectionState() == ConnectionState.CONNECTED;
    }

	public ConnectionState connectionState() {
        // valueOf throws IllegalArgumentException if the native string is not one of the constant
        // names.
        return ConnectionState.valueOf(state());
    }

    void setDownloadProgress(int downloadProgress) {
        // Skipping repeated values avoids redundant STATUS notifications while progress is
        // unchanged.
        if (mDownloadingProgress == downloadProgress) {
            return;
        }
        Log.d("Player Service", "set download progress to " + downloadProgress);
        mDownloadingProgress = downloadProgress;
        final Set<StateChange> set = EnumSet.of(StateChange.STATUS);
        setChanged();
        notifyObservers(set);
    }

    private int mDownloadingProgress;
    public int downloadProgress() {
        return mDownloadingProgress;
    }

    /**
     * Checks the code against each known error in turn and stores the Error together with its
     * localized title and description. Any unmatched code becomes UNKNOWN, with the raw code in
     * the description; -110 (RUNTIME), for instance, is not checked here and ends up as UNKNOWN.
     */
    void setDeviceError(int errorCode) {
        if (Error.FIRMWARE_TOO_OLD.matches(errorCode)) {
            mError = Error.FIRMWARE_TOO_OLD;
            mLastErrorTitle = mContext.getString(R.string.error_title_fw_too_old);
            mLastErrorDesc = mContext.getString(R.string.error_desc_fw_too_old, MIN_MAJOR_VERISON,
                    MIN_MINOR_VERSION, MIN_BUILD_NUMBER);
        } else if (Error.FIRMWARE_TOO_NEW.matches(errorCode)) {
            mError = Error.FIRMWARE_TOO_NEW;
            mLastErrorTitle = mContext.getString(R.string.error_title_fw_too_new);
            mLastErrorDesc = mContext.getString(R.string.error_desc_fw_too_new);
        } else if (Error.CERTIFICATE_INFO.matches(errorCode)) {
            mError = Error.CERTIFICATE_INFO;
            mLastErrorTitle = mContext.getString(R.string.error_title_cert_info);
            mLastErrorDesc = mContext.getString(R.string.error_desc_cert_info);
        } else if (Error.NON_KARAOKE_MODE.matches(errorCode)) {
            mError = Error.NON_KARAOKE_MODE;
            mLastErrorTitle = mContext.getString(R.string.error_title_non_karaoke_mode);
            mLastErrorDesc = mContext.getString(R.string.error_desc_non_karaoke_mode);
        } else if (Error.CONNECT.matches(errorCode)) {
            mError = Error.CONNECT;
            mLastErrorTitle = mContext.getString(R.string.error_title_connect);
            mLastErrorDesc = mContext.getString(R.string.error_desc_connect);
        } else {
            mError = Error.UNKNOWN;
            mLastErrorTitle = mContext.getString(R.string.error_title_unknown);
            mLastErrorDesc = mContext.getString(R.string.error_desc_unknown, errorCode);
        }
        final Set set = EnumSet.of(StateChange.ERROR_STATUS);
        setChanged();
        notifyObservers(set);
    }

    /**
     * Explicitly sets not a native but some Java logic error
     */
    void setLogicError(Error error) {
        // Only NO_DEVICES_FOUND and INCOMPATIBLE_DEVICES are accepted; any other value throws
        // before any state changes.
        if (error == Error.NO_DEVICES_FOUND) {
            mLastErrorTitle = mContext.getString(R.string.error_title_no_devices);
            mLastErrorDesc = mContext.getString(R.string.error_desc_no_devices);
        } else if (error == Error.INCOMPATIBLE_DEVICES) {
            mLastErrorTitle = mContext.getString(R.string.error_title_incompat_devices);
            mLastErrorDesc = mContext.getString(R.string.error_desc_incompat_devices);
        } else {
            throw new IllegalArgumentException();
        }
        mError = error;
        final Set set = EnumSet.of(StateChange.ERROR_STATUS);
        setChanged();
        notifyObservers(set);
    }

    public Error error() {
        return mError;
    }

    public String getLastErrorTitle() {
        return mLastErrorTitle;
    }

    public String getLastErrorDesc() {
        return mLastErrorDesc;
    }

    void volumeChanged(int newVolumeLevel) {
        Log.d("Player", "Device volume changed to " + newVolumeLevel);
        // Logs every report but notifies only when the level actually changes.
        if (mVolume == newVolumeLevel) {
            return;
        }
        mVolume = newVolumeLevel;
        Set set = EnumSet.of(StateChange.VOLUME);
        setChanged();
        notifyObservers(set);
    }

    public int volume() {
        return mVolume;
    }

    void setSongState(SongState songState) {
        // Equal states are skipped, but null is always stored and notified, so observers must
        // handle a null songState().
        if ((mSongState != null)  &&  (songState != null)  &&  (mSongState.equals(songState))  ) {
            return;
        }
        mSongState = songState;
        setChanged();
        notifyObservers(EnumSet.of(StateChange.SONG_STATE));
    }

    public SongState songState() {
        return mSongState;
    }

    void setSongProperties(SongProperties songProperties) {
        // Skipped only when the cached value is non-null and equal to the new one, so setting null
        // always notifies.
        if ((mSongProperties != null)  &&  (mSongProperties.equals(songProperties))  ) {
            return;
        }
        mSongProperties = songProperties;
        setChanged();
        notifyObservers(EnumSet.of(StateChange.SONG_PROPERTIES));
    }

    public SongProperties songProperties() {
        return mSongProperties;
    }

    void setMicState(MicState state) {
        // Compares by identity, so a new MicState with equal contents still notifies. The log line
        // reads the state's fields, so callers must pass a non-null state.
        if (state == mMicState) return;
        mMicState = state;

        Log.d("New mic state", String.format("%s %d %d", state.name, mMicState.level, mMicState.volume));

        setChanged();
        notifyObservers(EnumSet.of(StateChange.MIC_STATE));
    }

    public MicState micState() {
        return mMicState;
    }

    public boolean isMicEnabled() {
        // False until board info has arrived, and false for the two board ids listed.
        if (mBoardFirmwareInfo == null)
            return false;
        return mBoardFirmwareInfo.boardId != 80
               &&   mBoardFirmwareInfo.boardId != 100;
    }

    ///
    /// The following section of code deals with methods that control the reservation list and playback
    ///

    void setReserve(int reserve[]) {
        mReserve = reserve;
        setChanged();
        notifyObservers(EnumSet.of(StateChange.RESERVE));
    }

    /**
     * Returns the stored array itself; it stays null until the first update.
     */
    int[] reserve() {
        return mReserve;
    }

    public void reserveClear() {
        // Ignored when not connected.
        if (!connected()) { return; }
        doReserveClear();
    }

    public void reserveDelete(int index) {
        if (!connected()) { return; }
        doReserveDelete(index);
    }

    /**
     * Out-of-range values are reset to 0, not clamped: 9 becomes 0, while -7 stays -7.
     */
    private int verifyTemp(int temp) {
        return (temp >= -7 && temp <= 7 ? temp : 0);
    }

    /**
     * Same reset rule over -6..6: 8 becomes 0.
     */
    private int verifyTone(int tone) {
        return (tone >= -6 && tone <= 6 ? tone : 0);
    }

    /**
     * Sends flag 0. Returns false if disconnected or if the native call fails. For example,
     * addToReserve(123, 10, -3) sends temp 0 and tone -3.
     */
    public boolean addToReserve(int song, int temp, int tone) {
        if (!connected()) { return false; }

        temp = verifyTemp(temp);
        tone = verifyTone(tone);

        if (doReserveAdd(song, 0, temp, tone) == 0) {
        } else {
            return false;
        }
        return true;
    }

    /**
     * Add song to the head of the reservation list and start playback if it is not playing
     */

    public boolean addToReservePrior(int song, int temp, int tone) {
        // Also requires a song state, because its play flag decides whether playback must be
        // started. Sends flag 1, and calls play() only when nothing is playing; play()'s result is
        // ignored.
        if (!connected() || mSongState == null) {
            return false;
        }
        temp = verifyTemp(temp);
        tone = verifyTone(tone);
        if (doReserveAdd(song, 1, temp, tone) == 0) {
            if (!mSongState.play) {
                play();
            }
        } else {
            return false;
        }
        return true;
    }

    public void applause() {
        if (!connected()) {
            return;
        }
        doApplause();
    }
	
	
	/**
	 * Runs on the Timer's background thread and only posts to mHandler, so pullEvents and every
	 * observer notification happen on the Handler's thread.
	 */
	private class PullEventTimerTask extends TimerTask {
		@Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    pullEvents();
                }
            });
        }  
    }

    /**
     * Callers treat any non-zero result from these native calls as failure.
     */
    private native int doInit(String filepath, String crcPath, String alt, String altCrc,
                              int minMajorVersion, int minMinorVersion, int minBuild,
                              int maxMajorVersion, int maxMinorVersion, int maxBuild);
    private native int doFree();
    private native int doConnect(String url);
    private native int doDisconnect();
    private native String state();
    private native int doScan();
	private native int doApplause();
    private native int doPull(PlayerEventFactory factory, PlayerEventQueue queue);

    private native int doSetParameter(int id, int value);

    // Fills the mic effect lists through addMicEffect()
    private native void getMicEffects();

    /**
     * Returns fresh arrays, so callers cannot change the stored lists.
     */
    String[] micEffects() {
        return mMicEffects.toArray(new String[mMicEffects.size()]);
    }

    String[] micEffectAbbrs() {
        return mMicEffectAbbrs.toArray(new String[mMicEffectAbbrs.size()]);
    }

    private void clearMicEffects() {
        mMicEffectAbbrs.clear();
        mMicEffects.clear();
    }

    /**
     * Appends to both lists together to keep them index-aligned: effect i has abbreviation i.
     */
    private void addMicEffect(String effect, String abbr) {
        mMicEffects.add(effect);
        mMicEffectAbbrs.add(abbr);
    }

    private ArrayList<String> mMicEffects;
    private ArrayList<String> mMicEffectAbbrs;

    private native int askStateLong();

    /**
     * Returns the known info of a song; if it is unknown, a long state is requested and null is returned
     */
    public SongInfo songInfo(int num) {
        // 0 means there is no song. For an unknown number, each call sends another request and
        // returns null; observers can wait for SONG_DATA_CHANGED, which addUserSong sends when it
        // stores an info.
        if (num == 0) {
            return null;
        }
        if (mySongs.containsKey(num)) {
            return mySongs.get(num);
        } else {
            /* ask for state long */
            askStateLong();
            return null;
        }
    }
	
	void setBoardFirmwareInfo(BoardFirmwareInfo boardFirmwareInfo) {
        if ((mBoardFirmwareInfo != null)  &&  (mBoardFirmwareInfo.equals(boardFirmwareInfo))) {
            return;
        }
        mBoardFirmwareInfo = boardFirmwareInfo;
        // Announced as MIC_STATE because isMicEnabled depends on the board info.
        Set set = EnumSet.of(StateChange.MIC_STATE);
        setChanged();
        notifyObservers(set);
    }

    public BoardFirmwareInfo boardFirmwareInfo() {
        return mBoardFirmwareInfo;
    }

    /**
     * Only sends the request and returns nothing; it throws when not connected or when the native
     * call fails.
     */
    public void requestBlacklistList() {
        if (!connected()) {
            throw new IllegalStateException("Attempt to request blacklist not in connected state");
        }
        if (doRequestBlacklistList() != 0) {
            throw new IllegalStateException("doRequestBlacklistList() call returned an error");
        }
    }

    public void requestBlacklistState() {
        if (!connected()) {
            throw new IllegalStateException("Attempt to request blacklist state not in connected state");
        }
        if (doRequestBlacklistState() != 0) {
            throw new IllegalStateException("doRequestBlacklistState() call returned an error");
        }
    }

    /**
     * Cloning keeps the caller's array unsorted and separate from the stored copy, which is then
     * sorted: for example, {30, 5, 12} is stored as {5, 12, 30}.
     */
    void setBlacklist(int blacklist[]) {
        if (blacklist == null) {
            throw new IllegalArgumentException();
        }
        Log.d("Player Service", "Setting blacklist (" + blacklist.length + " entries)");
        mBlacklist = blacklist.clone();
        Arrays.sort(mBlacklist);
        Set set = EnumSet.of(StateChange.BLACKLIST);
        setChanged();
        notifyObservers(set);
    }

    void setBlacklistEnabled(boolean enabled) {
        // Notifies even when the value is unchanged.
        Log.d("Player Service", "Setting blacklist " + (enabled ? "enabled" : "disabled"));
        mBlacklistEnabled = enabled;
        Set set = EnumSet.of(StateChange.BLACKLIST_STATE);
        setChanged();
        notifyObservers(set);
    }

    /**
     * Method tells whether the blacklist is enabled on the connected karaoke machine
     *
     * @return <code>true</code>  if blacklist is enabled,
     *         <code>false</code> if blacklist is disabled
     */
    public boolean isBlacklistEnabled() {
        return mBlacklistEnabled;
    }

    private native int doRequestBlacklistList();
    private native int doRequestBlacklistState();

    public native int doReserveAdd(int number, int flag, int temp, int tone);
    private native int doReserveClear();
    private native int doReserveDelete(int index);
    public native int reserveMove(int index, int newIndex);
    public native String hostname();

    public native int play();
    public native int pause();
    public native int stop();
    public native int next();

    native String formatTemp(int songTemp, int temp);
    native String formatTone(int songTone, int tone, int voice);

    /**
     * One discovery result, as passed to takeFoundDevices.
     */
    static class DeviceInfo {
        String ip;
        String serial;
        int modelId;

        public DeviceInfo(String ip, String serial, int modelId) {
            this.ip = ip;
            this.serial = serial;
            this.modelId = modelId;
        }

        public String toString() {
            // Locale.ROOT keeps the number in ASCII digits whatever the device locale.
            return String.format(Locale.ROOT,
                    "{ip:%s,serial:%s,modelId:%d}",
                    ip, serial, modelId);
        }
    }

    /**
     * Returns an empty array if blacklist is disabled
     */
    public int[] getEffectiveBlacklist() {
        // Returns the stored array itself, so changing its elements changes the stored blacklist.
        return mBlacklistEnabled ? mBlacklist : mEmptyBlacklist;
    }

    void setCertifiedMonths(MonthRange monthRange) {
        mCertifiedMonths = monthRange;
        Set set = EnumSet.of(StateChange.CERTIFICATE);
        setChanged();
        notifyObservers(set);
    }

    public MonthRange certifiedMonths() {
        return mCertifiedMonths;
    }

    private boolean mCdgEnabled = true;

    /**
     * Defaults to true and is announced as a CERTIFICATE change, so certificate observers should
     * re-read isCdgEnabled as well.
     */
    void setCdgEnabled(boolean cdgEnabled) {
        mCdgEnabled = cdgEnabled;
        Set set = EnumSet.of(StateChange.CERTIFICATE);
        setChanged();
        notifyObservers(set);
    }

    public boolean isCdgEnabled() {
        return mCdgEnabled;
    }

    private Handler mHandler;
    private Timer mTimer;
    private PullEventTimerTask mPullEventTask;
    private PlayerEventFactory mEventFactory;
    private PlayerEventQueue mEventQueue;
    private boolean mInited;
    private boolean mTimerTaskSheduled;
    private MonthRange mCertifiedMonths;

    /**
     * Value snapshot of playback, compared field by field in setSongState; hashCode uses the same
     * four fields, consistent with equals.
     */
    static class SongState {
        public int num;
        public boolean play;
        public int position;
        public int left;

        public SongState() {
            num = 0;
            play = false;
            position = 0;
            left = 0;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SongState songState = (SongState) o;

            if (num != songState.num) return false;
            if (play != songState.play) return false;
            if (position != songState.position) return false;
            if (left != songState.left) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = num;
            result = 31 * result + (play ? 1 : 0);
            result = 31 * result + position;
            result = 31 * result + left;
            return result;
        }
    }

    /**
     * Stores the info of a song and notifies observers when it changes
     */
    void addUserSong(SongInfo song) {
        // Infos are keyed by song number. An equal info is ignored; a new or different one
        // replaces the entry and sends SONG_DATA_CHANGED.
        SongInfo oldSong = mySongs.get(song.mNumber);
        if (oldSong != null  &&  oldSong.equals(song)) {
            return;
        }
        mySongs.put(song.mNumber, song);
        setChanged();
        notifyObservers(EnumSet.of(StateChange.SONG_DATA_CHANGED));
    }
}
