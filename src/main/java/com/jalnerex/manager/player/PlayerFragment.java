/*
 * Shows the state of a shared player service in an Android fragment and sends the user's changes
 * back to it: song position and progress, play/pause, microphone effect/level/volume, overall
 * volume, and the tempo, key and melody choices for the playing song. In onCreate it registers
 * observers on the PlayerService and DBService singletons, and onDestroy removes them.
 * onCreateView looks up the widgets through the setup methods and then fills them through the
 * apply methods, which the observers also call when the services report changes. The
 * player_always_max resource picks the layout variant: a volume spinner and a fixed size in one
 * case, or a volume seek bar and a swipe area that toggles ViewState between minimized and
 * maximized in the other. Song titles and properties are looked up through getPlayingSongInfo,
 * which tries the database first and then the player service.
 */
package com.jalnerex.manager.player;

import android.app.Application;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.jalnerex.libcommon.db.DBService;
import com.jalnerex.libcommon.db.SearchableSongService;
import com.jalnerex.libcommon.db.SongInfo;
import com.jalnerex.manager.R;

import java.util.EnumSet;
import java.util.Observable;
import java.util.Observer;

/**
 * Most user actions go to PlayerService.setSoundParameter or to transport calls that are guarded
 * by connected(); service notifications come back through the observers below.
 */
public class PlayerFragment extends Fragment {

    private Spinner mMicEffectSpinner;
    private Spinner mMicLevelSpinner;
    private Spinner mMicVolumeSpinner;
    private Spinner mSongTempSpinner;
    private Spinner mSongToneSpinner;
    private Spinner mSongMelodySpinner;
    private Spinner mVolumeSpinner;
    private ProgressBar mSongProgressBar;
    private TextView mSongPosition;
    private TextView mSongLeft;
    /**
     * Holds the size (hidden, minimized or maximized) that other code observes; it starts
     * minimized, and the swipe gesture changes it.
     */
    private ViewState mViewState = new ViewState();
    private TextView mTitle;
    private TextView mArtist;


    private ImageView mArrowView;

    /**
     * Cached in onCreate from the same resource that isAlwaysMaximized reads; it decides whether
     * volume is shown by mVolumeSpinner or by mVolumeBar.
     */
    private boolean mAlwaysMax;
    private View mSwipeAreaHat;
    private View mSwipeArea;

    private Application mContext;

    private SeekBar mVolumeBar;
    private ImageButton mPlayPauseButton;
    private ImageButton mApplauseButton;
    private ImageButton mStopButton;
    private ImageButton mNextButton;
    private TextView mSongInfo;
    private PlayerService mPlayerService;
    private DBService mDBService;

    /**
     * The notification argument is an EnumSet of StateChange flags, and each flag in it is handled
     * independently, so one notification can refresh several groups of widgets, and the same group
     * more than once when SONG_STATE and SONG_DATA_CHANGED arrive together.
     */
    Observer mPlayerServiceObserver = (o, arg) -> {
        EnumSet<PlayerService.StateChange> changes = (EnumSet<PlayerService.StateChange>)arg;
        if (changes.contains(PlayerService.StateChange.VOLUME)) {
            applyVolumeFromPlayerService();
        }
        if (changes.contains(PlayerService.StateChange.SONG_STATE)) {
            applySongStateFromPlayerService();
        }
        if (changes.contains(PlayerService.StateChange.MIC_STATE)) {
            applyMicStateFromPlayerService();
        }
        if (changes.contains(PlayerService.StateChange.SONG_PROPERTIES)) {
            Log.d("PlayerFragment", "Song Properties has changed");
            applySongPropertiesFromPlayerService();
        }
        if (changes.contains(PlayerService.StateChange.SONG_DATA_CHANGED)) {
            applySongStateFromPlayerService();
            applySongPropertiesFromPlayerService();
        }
        // A status change can change the connection and the available effects, so the effect
        // adapter is rebuilt and the applause button is re-enabled or disabled.
        if (changes.contains(PlayerService.StateChange.STATUS)) {
            updateEffectsSpinner();
            updateApplauseButton();
        }
    };
    /**
     * Database changes can change both the title/artist lookup and the song's temp/tone/melody
     * lists, so both are refreshed whatever the argument is.
     */
    Observer mDBServiceObserver = (o, arg) -> {
        applySongStateFromPlayerService();
        applySongPropertiesFromPlayerService();
    };
    private boolean isAlwaysMaximized() {
        return getResources().getBoolean(R.bool.player_always_max);
    }

    /**
     * Heights per size: HIDDEN gives 0; in the always-max layout both MINIMIZED and MAXIMIZED give
     * 140; otherwise MINIMIZED gives 69 and MAXIMIZED gives 240.
     */
    public int sizeHeight(Size size) {
        boolean alwaysMax = isAlwaysMaximized();
        switch(size) {
            case HIDDEN:
                return 0;
            case MINIMIZED: {
                if (alwaysMax)
                    return 140;
                else
                    return 69;
            }
            case MAXIMIZED:
                if (alwaysMax)
                    return 140;
                else
                    return 240;
        }
        return 0;
    }

    /**
     * In the spinner layout, entry i stands for volume i*5, so the service volume is rounded to
     * the nearest multiple of 5 and turned into an index; for example 47 gives rest 2, which is
     * not above 2, so index 9 ("45"), while 48 gives rest 3, so index 10 ("50").
     */
    private void applyVolumeFromPlayerService() {
        if (mAlwaysMax) {
            int b = 5;
            int volume = mPlayerService.volume();
            int rest = volume % b;
            int x = volume / b;
            if (rest > (b/2)) {
                x++;
            }
            // With b equal to 5 this leaves x unchanged, so the index is the rounded volume
            // divided by 5.
            x = (x * b)/5;
            mVolumeSpinner.setSelection(x);
        } else {
            mVolumeBar.setProgress(mPlayerService.volume());
        }
    }

    private void applySongStateFromPlayerService() {
        // A null state is replaced by a default SongState so the widgets still get values.
        PlayerService.SongState songState = mPlayerService.songState();
        if (songState == null) {
            songState = new PlayerService.SongState();
        }

        mSongPosition.setText(formatTime(songState.position));
        mSongLeft.setText("-"+formatTime(songState.left));

        // Progress is a percentage of elapsed over total time; for example position 30 and left 90
        // give 25. If both are 0 the float division gives NaN, and casting NaN to int gives 0.
        float sec = (float) songState.position;
        float left = (float) songState.left;
        float progress = sec / (sec + left);
        progress *= 100;
        mSongProgressBar.setProgress((int)progress);

        // When no SongInfo is found, title and artist stay empty strings rather than null.
        SongInfo songInfo = getPlayingSongInfo(songState.num);

        String title = "";
        if (songInfo != null) {
            title = songInfo.getTitle();
        }
        String artist = "";
        if (songInfo != null) {
            artist = songInfo.getArtist();
        }

        // Only some layouts have the combined player_song_info view; the others show title and
        // artist in separate views.
        if (mSongInfo != null) {
            String txt = title+" - "+artist;

            // if text is the same, avoid to update (otherwise, text animation will restart)
            if (!mSongInfo.getText().toString().equals(txt)) {
                mSongInfo.setText(txt);
            }
        } else {
            mTitle.setText(title);
            mArtist.setText(artist);
        }

        // A stopped player with song number 0 has its info cleared, overriding the text set just
        // above.
        if (!songState.play) {
            setPlayButton();
            if (songState.num == 0) {
                clearInfoSong();
            }
        } else {
            setPauseButton();
        }
    }

    /**
     * Formats seconds as minutes:seconds; for example 125 gives "2:05" and 45 gives "0:45". When
     * min is 0, the time is already below 60, so both branches give the same seconds.
     */
    private String formatTime(int time) {
        int min = time / 60;
        int sec = (min > 0) ? time % 60 : time;
        return String.format("%d:%02d", min, sec);
    }

    /**
     * With the mic off, the spinners are reset to effect 0, level 0 and volume entry 3 and then
     * disabled. With the mic on, each spinner is set to the first matching entry, and if none
     * matches the current selection stays.
     */
    private void applyMicStateFromPlayerService() {
        boolean isMicActive = mPlayerService.isMicEnabled();
        if (!isMicActive) {
            mMicEffectSpinner.setSelection(0);
            mMicEffectSpinner.setEnabled(false);
            mMicLevelSpinner.setSelection(0);
            mMicLevelSpinner.setEnabled(false);
            mMicVolumeSpinner.setSelection(3);
            mMicVolumeSpinner.setEnabled(false);
        } else {
            mMicEffectSpinner.setEnabled(true);
            mMicLevelSpinner.setEnabled(true);
            mMicVolumeSpinner.setEnabled(true);
            MicState micState = mPlayerService.micState();
            if (micState == null) {
                return;
            }
            // set the current effect
            String[] effects = MicState.effects();
            for (int i = 0; i < effects.length; i++) {
                if (effects[i].compareTo(micState.name) == 0) {
                    mMicEffectSpinner.setSelection(i);
                    break;
                }
            }
            int[] levels = MicState.levels();
            for (int i = 0; i < levels.length; i++) {
                // Levels match within a tolerance: any entry less than 3 away from the reported
                // level is accepted.
                if (Math.abs(levels[i] - micState.level) < 3) {
                    mMicLevelSpinner.setSelection(i);
                    break;
                }
            }

            int[] volumes = micState.volumes();
            // The volume list depends on the current MicState, so the adapter is rebuilt when its
            // size differs, before indices from that list are used as selections.
            if (mMicVolumeSpinner.getAdapter().getCount() != volumes.length) {
              updateMicVolumeSpinner(micState);
            }
            for (int i = 0; i < volumes.length; i++) {
                if (volumes[i] == micState.volume) {
                    mMicVolumeSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    // used to not rebuild the spinner every time we call applySongPropertiesFromPlayerService
    private static SongInfo lastCallSong;

    /**
     * Temp, tone and melody lists are derived from the playing song. Spinner adapters are rebuilt
     * only when the SongInfo object differs by reference from the last one, or when this instance's
     * spinners have none yet. The selection is re-synced on every call.
     */
    private void applySongPropertiesFromPlayerService() {
        // prop may be null; then songInfo stays null and the list methods are called with null.
        SongProperties prop = mPlayerService.songProperties();
        SongInfo songInfo = null;
        if (prop != null) {
            songInfo = getPlayingSongInfo(prop.num);
        }
        int temps[] = SongProperties.temps(songInfo);

        int[] tones = SongProperties.tones(songInfo);

        int[] melodies = SongProperties.melodies(songInfo);

        // lastCallSong is static, so this comparison is shared by every instance of this fragment;
        // a new instance's empty spinners are filled even for the same song.
        if (songInfo != lastCallSong || mSongTempSpinner.getAdapter() == null) {
           lastCallSong = songInfo;
           String temps_txt[] = new String[temps.length];
           for (int i = 0; i < temps.length; i++) {
               temps_txt[i] = SongProperties.tempTitle(temps[i], songInfo);
           }
           mSongTempSpinner.setAdapter(buildArrayAdapter(temps_txt));

           String tones_txt[] = new String[tones.length];
           for (int i = 0; i < tones.length; i++) {
               tones_txt[i] = SongProperties.toneTitle(tones[i], songInfo);
           }
           mSongToneSpinner.setAdapter(buildArrayAdapter(tones_txt));

           String melodies_txt[] = new String[melodies.length];
           for (int i = 0; i < melodies.length; i++) {
               // Unlike temps and tones, melodyTitle gets the position i rather than the melody
               // value, plus the application context.
               melodies_txt[i] = SongProperties.melodyTitle(i, songInfo, mContext);
           }
           mSongMelodySpinner.setAdapter(buildArrayAdapter(melodies_txt));
        }
        Log.d("PlayerFragment", "Apply Song Properties");

        // Selections are found by matching the service's tempo, key and melody against the value
        // lists; when a value is not in its list, that spinner keeps its selection.
        for (int i = 0; i < temps.length; i++) {
            if (temps[i] == prop.tempo) {
                mSongTempSpinner.setSelection(i);
                break;
            }
        }
        for (int i = 0; i < tones.length; i++) {
            if (tones[i] == prop.key) {
                mSongToneSpinner.setSelection(i);
                break;
            }
        }
        for (int i = 0; i < melodies.length; i++) {
            if (melodies[i] == prop.melody) {
                mSongMelodySpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * One instance serves all three song spinners and tells them apart by view id. It maps the
     * selected position back to a value through the same SongProperties lists that filled the
     * adapters, so the lists and adapters must stay in the same order.
     */
    class SongSpinnerSelectionChangeListener implements AdapterView.OnItemSelectedListener {
        public SongSpinnerSelectionChangeListener() {}

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The position is read again from the spinner instead of using the callback argument;
            // -1 means there is no selection.
            pos = ((Spinner) parent).getSelectedItemPosition();
            if (pos == -1) {
                return;
            }
            SongProperties prop = mPlayerService.songProperties();
            if (prop == null) {
                return;
            }

            // Without a SongInfo there are no lists to map the position through, so nothing is
            // sent.
            SongInfo songInfo = getPlayingSongInfo(prop.num);
            if (songInfo == null) {
              return;
            }

            int componentId = parent.getId();
            if (componentId == R.id.music_temp_spinner) {
                int[] temps = SongProperties.temps(songInfo);
                pos = temps[pos];
                mPlayerService.setSoundParameter(PlayerService.SoundParameter.TEMPO, pos);
            }
            else if (componentId == R.id.music_tone_spinner) {
                int[] tones = SongProperties.tones(songInfo);
                pos = tones[pos];
                mPlayerService.setSoundParameter(PlayerService.SoundParameter.KEY, pos);
            }
            // The ids differ, so at most one of these branches runs even though this one is a
            // plain if.
            if (componentId == R.id.music_melody_spinner) {
                int[] melodies = SongProperties.melodies(songInfo);
                pos = melodies[pos];
                mPlayerService.setSoundParameter(PlayerService.SoundParameter.MELODY, pos);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
              // do nothing
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both services are shared singletons; the observers added here must be removed in
        // onDestroy so the services stop calling into this fragment.
        mPlayerService = PlayerService.instance();
        mPlayerService.addObserver(mPlayerServiceObserver);

        mContext = getActivity().getApplication();

        mDBService = DBService.instance();
        mDBService.addObserver(mDBServiceObserver);

        mAlwaysMax = getResources().getBoolean(R.bool.player_always_max);
    }

    @Override
    public void onDestroy() {
        mDBService.deleteObserver(mDBServiceObserver);
        mPlayerService.deleteObserver(mPlayerServiceObserver);

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // The setup methods must run before the apply methods, because the apply methods write to
        // the widgets that the setup methods look up.
        View v = inflater.inflate(R.layout.player_layout, parent, false);

        setupPlayerTop(v);
        setupMicSpinners(v);
        setupMusicSpinners(v);
        setupVolumeControl(v);

        applySongStateFromPlayerService();
        applyMicStateFromPlayerService();
        applyVolumeFromPlayerService();
        applySongPropertiesFromPlayerService();

        return v;
    }


    /**
     * Wires the stop, next and applause buttons, which act only while the service is connected;
     * the play/pause action is swapped later by setPlayButton and setPauseButton.
     */
    protected void setupPlayerTop(View v) {
        mStopButton = v.findViewById(R.id.player_stop_button);
        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPlayerService.connected()) {
                    mPlayerService.stop();
                }
            }
        });

        mPlayPauseButton = v.findViewById(R.id.player_play_pause_button);
        setPlayButton();

        mNextButton = v.findViewById(R.id.player_next_button);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPlayerService.connected()) {
                    mPlayerService.next();
                }
            }
        });

        mApplauseButton = v.findViewById(R.id.applause_button);
        mApplauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPlayerService.connected()) {
                    mPlayerService.applause();
                }
            }
        });
        updateApplauseButton();

        // The swipe views exist only in the non-maximized layout; updateArrow returns early in
        // always-max mode, so mArrowView is never used there.
        if (!isAlwaysMaximized()) {
            mArrowView = v.findViewById(R.id.player_arrow_view);
            mSwipeAreaHat = v.findViewById(R.id.player_swipe_hat);
            mSwipeArea = v.findViewById(R.id.player_swipe_area);

            final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getActivity(), new GestureListener());
            mSwipeArea.setOnTouchListener((view, motionEvent) -> gestureDetector.onTouchEvent(motionEvent));
        }

        setupSongInfo(v);

        mSongProgressBar = v.findViewById(R.id.song_progress_bar);
        mSongProgressBar.setProgress(0);
        mSongPosition = v.findViewById(R.id.song_position);
        mSongLeft = v.findViewById(R.id.song_left);

        updateArrow();
    }

    private void setupSongInfo(View v) {
        mTitle = v.findViewById(R.id.player_song_title);
        mArtist = v.findViewById(R.id.player_song_artist);
        // player_song_info may be missing from the layout; selecting it lets a TextView marquee
        // scroll.
        mSongInfo = v.findViewById(R.id.player_song_info);
        if (mSongInfo != null)
            mSongInfo.setSelected(true);
    }

    /**
     * Resets the title or info text, the times and the progress bar to an empty, zeroed display.
     */
    private void clearInfoSong() {
        if (mSongInfo != null)
            mSongInfo.setText("");
        else {
            mTitle.setText("");
            mArtist.setText("");
        }
        mSongLeft.setText("-0:00");
        mSongPosition.setText("0:00");
        mSongProgressBar.setProgress(0);
    }

    /**
     * Replaces the click listener each time, so the single button runs play or pause depending on
     * the last reported song state.
     */
    private void setPlayButton() {
        mPlayPauseButton.setImageResource(R.drawable.button_play_sel);
        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("Player", "Play!");
                if (mPlayerService.connected()) {
                    mPlayerService.play();
                }
            }
        });
    }

    private void setPauseButton() {
        mPlayPauseButton.setImageResource(R.drawable.button_pause_sel);
        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("Player", "Pause!");
                if (mPlayerService.connected()) {
                    mPlayerService.pause();
                }
            }
        });
    }

    /**
     * The effect spinner sends its position as the parameter, the level spinner sends the value
     * from MicState.levels(), and the volume spinner sends a value from the current MicState's
     * volumes through that state's own volume parameter. The volume adapter starts from
     * volumesDefault until updateMicVolumeSpinner replaces it.
     */
    protected void setupMicSpinners(View v) {

        mMicEffectSpinner = v.findViewById(R.id.mic_effect_spinner);
        mMicEffectSpinner.setAdapter(buildArrayAdapter(MicState.effects()));
        mMicEffectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View dummy, int position, long l) {
                mPlayerService.setSoundParameter(
                    PlayerService.SoundParameter.MIC_EFFECT,
                    position
                );
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing
            }
        });

        mMicLevelSpinner = v.findViewById(R.id.mic_level_spinner);
        mMicLevelSpinner.setAdapter(buildArrayAdapter(MicState.levels()));
        mMicLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View dummy, int position, long l) {
                mPlayerService.setSoundParameter(
                    PlayerService.SoundParameter.MIC_EFFECT_LEVEL,
                    MicState.levels()[position]
                );
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing
            }
        });

        mMicVolumeSpinner = v.findViewById(R.id.mic_volume_spinner);
        mMicVolumeSpinner.setAdapter(buildArrayAdapter(MicState.volumesDefault()));
        mMicVolumeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View dummy, int position, long l) {
                // Without a current MicState there is no volume list or parameter to map the
                // position to, so nothing is sent.
                MicState micState = mPlayerService.micState();
                if (micState == null) {
                    return;
                }
                mPlayerService.setSoundParameter(
                    micState.volumeParameter(),
                    micState.volumes()[position]
                );
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing
            }
        });
    }

    private void updateMicVolumeSpinner(MicState state) {
        mMicVolumeSpinner.setAdapter(buildArrayAdapter(state.volumes()));
    }

    private void updateEffectsSpinner() {
        // Called from the status observer, which can run before onCreateView has created the
        // spinner.
        if (mMicEffectSpinner == null) {
            return;
        }

        mMicEffectSpinner.setAdapter(buildArrayAdapter(MicState.effects()));
    }

    /**
     * Shared by the three song spinners; setupMusicSpinners attaches the same instance to each.
     */
    SongSpinnerSelectionChangeListener mSongPropsChangeListener = new SongSpinnerSelectionChangeListener();

    protected void setupMusicSpinners(View v) {

        mSongTempSpinner = v.findViewById(R.id.music_temp_spinner);
        mSongTempSpinner.setOnItemSelectedListener(mSongPropsChangeListener);

        mSongToneSpinner = v.findViewById(R.id.music_tone_spinner);
        mSongToneSpinner.setOnItemSelectedListener(mSongPropsChangeListener);

        mSongMelodySpinner = v.findViewById(R.id.music_melody_spinner);
        mSongMelodySpinner.setOnItemSelectedListener(mSongPropsChangeListener);

        // adapters are applied in applySongPropertiesFromPlayerService
    }

    protected void updateApplauseButton() {
        // Called from the status observer, so the button may not exist yet.
        if (mApplauseButton == null)
            return;

        boolean connected = mPlayerService.connected();
        mApplauseButton.setEnabled(connected);
    }

    /**
     * In always-max mode the spinner holds 21 entries from 0 to 100 in steps of 5, and an index is
     * sent as index*5; clearing the selection sends 0. The seek bar sends its progress only when a
     * touch is released, not on each change.
     */
    protected void setupVolumeControl(View v) {
        if (getResources().getBoolean(R.bool.player_always_max)) {
            mVolumeSpinner = v.findViewById(R.id.volume_spinner);
            int MAX_VOL = 100;

            String[] vols = new String[MAX_VOL/5+1];
            for (int i = 0; i<=MAX_VOL/5; i++) {
                vols[i] = String.valueOf(i*5);
            }

            mVolumeSpinner.setAdapter(buildArrayAdapter(vols));
            mVolumeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View dummy, int position, long l) {
                    mPlayerService.setSoundParameter(
                            PlayerService.SoundParameter.VOLUME,
                            position * 5
                    );
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    mPlayerService.setSoundParameter(
                            PlayerService.SoundParameter.VOLUME,
                            0
                    );
                }
            });
        } else {
            mVolumeBar = v.findViewById(R.id.volume_seek_bar);
            mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                    mPlayerService.setSoundParameter(PlayerService.SoundParameter.VOLUME, seekBar.getProgress());
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                }
            });
        }
    }

    /**
     * Every spinner adapter is built with the application context and the same item and dropdown
     * layouts.
     */
    ArrayAdapter<CharSequence> buildArrayAdapter(String[] items) {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(mContext, R.layout.my_spinner_item, items);
        adapter.setDropDownViewResource(R.layout.my_dropdown_item);

        return adapter;
    }

    /**
     * Converts the numbers to strings, so the adapter positions line up with the indices of
     * values.
     */
    ArrayAdapter<CharSequence> buildArrayAdapter(int[] values) {
        String[] string_array = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            string_array[i] = String.valueOf(values[i]);
        }

        return buildArrayAdapter(string_array);
    }

    public ViewState viewState() {
        return mViewState;
    }

    public enum Size {HIDDEN, MINIMIZED, MAXIMIZED}

    /**
     * Tells other code about size changes. setSize does nothing when the size is unchanged;
     * otherwise it updates the arrow and notifies. Only the first observer ever added is kept, and
     * later addObserver calls are ignored.
     */
    public class ViewState extends Observable {
        Size mSize = Size.MINIMIZED;
        private boolean mHasObserver = false;

        public void setSize(Size size) {
            if (mSize == size)

                return;
            mSize = size;
            updateArrow();
            setChanged();
            notifyObservers();
        }
        public Size size() {
            return mSize;
        }

        @Override
        public void addObserver(Observer o) {
            if (!mHasObserver) {
                super.addObserver(o);

                mHasObserver = true;
            }
        }
    }

    private void updateArrow() {
        if (isAlwaysMaximized())
            return;
        if (mViewState.size() == Size.MINIMIZED)
            mArrowView.setImageResource(R.drawable.arrow_up_dark);
        else
            mArrowView.setImageResource(R.drawable.arrow_down_dark);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * 5 millimetres turned into pixels with the system display metrics, used as the minimum
         * vertical fling speed.
         */
        private final float threshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5, Resources.getSystem().getDisplayMetrics());

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            if (Math.abs(velocityY) < threshold)
                return false;

            // Negative Y velocity (an upward fling) maximizes a minimized player, and a downward
            // fling minimizes a maximized one; a hidden player is never changed by a gesture.
            if (velocityY < 0 && mViewState.size() == Size.MINIMIZED) {
                mViewState.setSize(Size.MAXIMIZED);

                return true;
            } else if (velocityY > 0 && mViewState.size() == Size.MAXIMIZED) {
                mViewState.setSize(Size.MINIMIZED);

                return true;
            }
            return false;
        }
    }

    /**
     * Returns null when the database service is absent or not READY. Otherwise it returns the
     * database entry, falling back to the player service's SongInfo on a miss, except that number
     * 0 returns the null miss directly.
     */
    private SongInfo getPlayingSongInfo(int num) {
        SongInfo songInfo;
        if (mDBService != null && mDBService.dbStatus().status() == SearchableSongService.Status.READY) {
            songInfo = mDBService.songByNumber(num);

            if (songInfo == null && num != 0) {
                return mPlayerService.songInfo(num);
            }
        } else {
            return null;
        }

        return songInfo;
    }
}
