/*
 * Formats song fields for list rows and binds them into views: title, artist, number, icons, genre
 * labels, tone names and tempo strings. Colours depend on EnabilityDelegate: enabled songs get
 * their normal colour, disabled ones the expired colour, and with no delegate colours are left
 * unchanged. The tone and tempo formatters take the per-song offsets that SongPreferencesService
 * stores, so the preference plugin and the favourite button show and save the same adjusted
 * values. Genre names and note names are built once in the constructor.
 */
package com.jalnerex.libcommon.adapters;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerex.libcommon.AstApplication;
import com.jalnerex.libcommon.R;
import com.jalnerex.libcommon.SongPreferencesService;
import com.jalnerex.libcommon.db.SongInfo;
import com.jalnerex.libcommon.models.FavoritesModel;
import com.jalnerex.libcommon.views.FlexIconAndTextView;

import java.util.ArrayList;

public class SongsAdapterUtils {

    private final int DISABLE_COLOR = R.color.ast_expired_text;

    private Application mContext;
    private EnabilityDelegate mEnabilityDelegate;
    private FavoritesModel mFavorites;
    private SongPreferencesService mPreferencesService;
    /**
     * Indexed by genre bit position minus one; see genreToString.
     */
    private String[] mGenres;
    private String[] mMajorTones;
    private String[] mMinorTones;

    public SongsAdapterUtils() {
        mContext = AstApplication.application();
        mEnabilityDelegate = EnabilityDelegate.instance();
        mFavorites = FavoritesModel.instance();
        mPreferencesService = SongPreferencesService.instance();

        mGenres = new String[]{
                mContext.getString(R.string.genre_children),
                mContext.getString(R.string.genre_patriotic),
                mContext.getString(R.string.genre_romances),
                mContext.getString(R.string.genre_chanson),
                mContext.getString(R.string.genre_folk),
                mContext.getString(R.string.genre_cinema),
                mContext.getString(R.string.genre_pop),
                mContext.getString(R.string.genre_rock),
                mContext.getString(R.string.genre_rap),
                mContext.getString(R.string.genre_retro)};
        // Both tables have 12 entries, one per semitone, so the 0..11 result of applyDeltaToTone
        // indexes either; each minor key sits at the same index as its relative major.
        mMajorTones = new String[]{"C", "Db", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B"};
        mMinorTones = new String[]{"Am", "Bbm", "Bm", "Cm", "C#m", "Dm", "D#m", "Em", "Fm", "F#m", "Gm", "G#m"};
    }

    public void setupTitleText(TextView textView, SongInfo song) {
        if (textView != null) {
            textView.setText(titleOfSong(song));
            if (mEnabilityDelegate != null) {
                if (mEnabilityDelegate.isSongEnable(song)) {
                    textView.setTextColor(mContext.getResources().getColor(R.color.ast_primary_text));
                } else {
                    textView.setTextColor(mContext.getResources().getColor(DISABLE_COLOR));
                }
            }
        }
    }

    public void setupArtistText(TextView textView, SongInfo song) {
        if (textView != null) {
            textView.setText(song.getArtist());
            if (mEnabilityDelegate != null) {
                if (mEnabilityDelegate.isSongEnable(song)) {
                    textView.setTextColor(mContext.getResources().getColor(R.color.ast_gray_text));
                } else {
                    textView.setTextColor(mContext.getResources().getColor(DISABLE_COLOR));
                }
            }
        }
    }

    public void setupNumText(TextView textView, SongInfo song) {

        if (textView != null) {
            textView.setText(String.valueOf(song.mNumber));
            if (mEnabilityDelegate != null) {
                if (mEnabilityDelegate.isSongEnable(song)) {
                    textView.setTextColor(mContext.getResources().getColor(R.color.ast_red));
                } else {
                    textView.setTextColor(mContext.getResources().getColor(DISABLE_COLOR));
                }
            }
        }
    }

    public void setupVocalImage(ImageView imageView, SongInfo song) {

        if (imageView == null) {
            return;
        }

        // INVISIBLE rather than GONE keeps the icon's space in the row whether or not the song has
        // vocals.
        imageView.setVisibility(song.mVocal > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    public void setupTypeImage(ImageView imageView, SongInfo song) {

        if (imageView == null) {
            return;
        }

        int resourceId;

        // With no delegate, songs count as enabled and get the normal icon; any type other than
        // MP3 or MIDI uses the WAV icon.
        if (mEnabilityDelegate != null && !mEnabilityDelegate.isSongEnable(song)) {
            switch (song.mType) {
                case SongInfo.TYPE_MP3:
                    resourceId = R.drawable.icon_mp3_expired;
                break;
                case SongInfo.TYPE_MIDI:
                    resourceId = R.drawable.icon_midi_expired;
                break;
                default:
                    resourceId = R.drawable.icon_wav_expired;
                break;
            }
        }
        else {
            switch (song.mType) {
                case SongInfo.TYPE_MP3:
                    resourceId = R.drawable.icon_mp3;
                break;
                case SongInfo.TYPE_MIDI:
                    resourceId = R.drawable.icon_midi;
                break;
                default:
                    resourceId = R.drawable.icon_wav;
                break;
            }
        }

       imageView.setImageResource(resourceId);
    }


    public void setupFavoriteButton(Activity activity, ImageButton button, SongInfo song) {
        if (button == null) {
            return;
        }

        button.setSelected(mFavorites.isSongFavorite(song.mNumber));
        // Favourite state is re-read on click rather than taken from the selected flag set above,
        // so a change made elsewhere since binding still picks the right branch.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mFavorites.isSongFavorite(song.mNumber)) {
                    AstApplication.showFavoritesRemovalDialog(activity, song.mNumber, song.getTitle());
                } else {
                    // The favourite is saved with the song's current tempo and tone offsets, so it
                    // keeps the user's adjustments.
                    int temp = mPreferencesService.temp(song.mNumber);
                    int tone = mPreferencesService.tone(song.mNumber);
                    mFavorites.addSong(song.mNumber, temp, tone);
                }
            }
        });
        // Keep focus on the Songs ListView rather than the button.
        button.setFocusable(false);
    }

    public void setupGenreView(FlexIconAndTextView textView, SongInfo song) {

        if (textView == null) {
            return;
        }

        // A genre of 0 has no bits set and would yield an empty string, so the view is hidden
        // instead.
        if (song.mGenre == 0) {
            textView.setVisibility(View.GONE);
            return;
        }

        textView.setVisibility(View.VISIBLE);
        textView.setValueText(genreToString(song.mGenre));

        // With no delegate the text colours stay as they are, as in the setup*Text methods.
        if (mEnabilityDelegate == null) {
            return;
        }

        int labelColor = mEnabilityDelegate.isSongEnable(song)
                ? mContext.getResources().getColor(R.color.ast_primary_text)
                : mContext.getResources().getColor(DISABLE_COLOR);
        textView.setLabelTextColor(labelColor);
        textView.setValueTextColor(labelColor);
    }


    public String titleOfSong(SongInfo song) {

        String movie = song.getMovie();

        // An empty movie gives the bare title; otherwise the title is followed by the
        // FROM_PLACEHOLER text and the movie name in parentheses.
        if (movie.length() == 0) {
            return song.getTitle();
        }

        return String.format(
                "%s (%s %s)",
                song.getTitle(),
                mContext.getResources().getText(R.string.FROM_PLACEHOLER),
                movie);
    }

    public String toneOfSong(SongInfo song) {
        return toneOfSong(song, 0);
    }


    /**
     * Builds the voice letter plus the key name: voice 1 gives "m", voice 2 gives "f", and
     * anything else gives "d". An mTone of 0..11 selects a minor key, and 12 or more selects a
     * major key offset by 12. E.g. voice 1, mTone 14, delta -3: 2 - 3 = -1 wraps to 11, giving "mB
     * (-3)".
     */
    public String toneOfSong(SongInfo song, int delta) {
        String voiceString;
        switch (song.mVoice) {
            case 1:
                voiceString = "m";
                break;
            case 2:
                voiceString = "f";
                break;
            default:
                voiceString = "d";
                break;
        }

        String toneString;
        int toneInt;

        if (song.mTone < 12) {
            toneInt = applyDeltaToTone(song.mTone, delta);
            toneString = mMinorTones[toneInt];
        } else {
            toneInt = applyDeltaToTone(song.mTone - 12, delta);
            toneString = mMajorTones[toneInt];
        }
        
        String toneValue = voiceString + toneString;

        // %+d always shows the sign, so a raised key reads as "(+2)".
        if (delta != 0) {
            toneValue = String.format("%s (%+d)", toneValue, delta);
        }

        return toneValue;
    }

    /**
     * Returns the base tempo alone for delta 0; e.g. mTemp 120 with delta 2 gives 8 percent, and
     * 120 * 1.08 = 129.6 rounds to "130 (+8%)".
     */
    public String tempOfSong(SongInfo song, int delta) {

        if (delta == 0) {
            return String.valueOf(song.mTemp);
        }

        // Each step changes the tempo by 4 percent.
        int deltaPercent = 4 * delta;

        return String.format(
                "%d (%+d%%)",
                Math.round(song.mTemp * (1 + deltaPercent / 100.0)),
                deltaPercent);
    }

    /**
     * Bit i + 1 of genre selects mGenres[i]; e.g. genre 6 sets bits 1 and 2 and yields the
     * genre_children and genre_patriotic strings joined by ", ".
     */
    public String genreToString(int genre) {

        final ArrayList<String> set = new ArrayList<>();

        for (int i = 0; i < mGenres.length; i++) {
            if ((genre & (1 << (i + 1))) != 0) {
                set.add(mGenres[i]);
            }
        }

        final StringBuilder ret = new StringBuilder();

        // Appends a separator after every entry but the last, which is added alone below; an empty
        // set gives an empty string.
        for (int i = 0; i < set.size() - 1; i++) {
            ret.append(set.get(i));
            ret.append(", ");
        }

        if (set.size() > 0) {
            ret.append(set.get(set.size() - 1));
        }

        return ret.toString();
    }

    /**
     * Wraps into 0..11 with a single add or subtract of 12, which covers songTone 0..11 with delta
     * within -12..12; the plugin keeps tone offsets within -6..6.
     */
    private int applyDeltaToTone(int songTone, int delta) {

        int toneInt = songTone + delta;

        if (toneInt >= 12) {
            toneInt -= 12;
        } else if (toneInt < 0) {
            toneInt += 12;
        }

        return toneInt;
    }
}
