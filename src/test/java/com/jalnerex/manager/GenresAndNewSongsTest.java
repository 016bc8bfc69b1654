/*
 * Drives the genre tab, the new-songs tab and the catalogue through the SongListTest helpers and
 * checks what each one shows. Genres are toggled by clicking buttons in rows fetched from the
 * adapter, and the result is read back through newly built rows. The restart check rebuilds the
 * GenresModel singleton by clearing its static field before initInstance. The last two tests
 * compare the catalogue and search results in two cases: one with no playerSettings call, where
 * some songs look expired or are left out, and one with cdg=1 and blacklist_on=0, where all 40
 * show.
 */
package com.jalnerex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerex.libcommon.R;
import com.jalnerex.libcommon.models.GenresModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs 10, 11 and 19: genres, new songs, and the player's certificate and blacklist. */
public class GenresAndNewSongsTest extends SongListTest {
    /**
     * Display order of the genre tab; index 9 is Retro, the genre the tests click.
     */
    private static final List<String> GENRES = Arrays.asList(
            "Children", "Patriotic", "Romances", "Chanson", "Folk", "Cinema", "Pop", "Rock", "Rap", "Retro");

    @Test
    public void genresFilterTheCatalogueAndTheirSelectionSurvivesARestart() throws Exception {
        reachMainScreen();
        tab(3);
        ListView genres = view(R.id.genres_list);
        // At the start every genre is listed and checked, so both readings equal the full list.
        assertEquals(GENRES, genres(genres, false));
        assertEquals(GENRES, genres(genres, true));
        // Clicking Retro's button unchecks it, which leaves the first nine checked.
        genre(genres, 9).performClick();
        assertEquals(GENRES.subList(0, 9), genres(genres, true));
        // The all-genres action toggles: with nine checked, it checks all ten, and a second press
        // clears every one.
        actionView(R.id.trigger_all_genres).performClick();
        assertEquals(GENRES, genres(genres, true));
        actionView(R.id.trigger_all_genres).performClick();
        assertEquals(Collections.emptyList(), genres(genres, true));
        // With none checked, clicking Retro makes it the only genre, so the catalogue tab shows
        // just these four numbers.
        genre(genres, 9).performClick();
        tab(0);
        assertEquals(Arrays.asList(10003, 10029, 10012, 10034), numbers((ExpandableListView) view(R.id.catalog_list)));

        // Clearing the static mInstance makes initInstance build a new model from what the app
        // stored, as a fresh start would; without it, instance() would return the same object and
        // prove nothing about what was saved.
        Field instance = GenresModel.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        GenresModel.initInstance(RuntimeEnvironment.getApplication());
        GenresModel restarted = GenresModel.instance();
        for (int i = 0; i < GENRES.size(); i++) {
            assertEquals(GENRES.get(i), restarted.getItem(i).getName());
            assertEquals(i == 9, restarted.getItem(i).isSelected());
        }
        // The restarted model reports this flags value when only Retro is selected.
        assertEquals(1024, restarted.flags());
    }

    @Test
    public void newSongsShowOneOfTheSixNewestMonthsAtATimeInLanguageGroups() throws Exception {
        reachMainScreen();
        tab(2);
        // August 2024 is the newest month, so the next button starts disabled.
        assertEquals("August 2024", ((TextView) view(R.id.new_songs_date)).getText().toString());
        assertFalse(view(R.id.next_month).isEnabled());
        // Headers and songs are all groups of this list, and a number can appear under more than
        // one header, as 10025 does here.
        assertEquals(Arrays.asList("New songs", "10033", "10015", "10016", "10025", "Kazakh songs", "10025",
                "Tatar songs", "10025", "Uzbek songs", "10024"), newSongs());
        // Six clicks make only five steps: August to March spans the six newest months, so the
        // last click, made at March, leaves the month unchanged.
        for (String month : new String[] {"July", "June", "May", "April", "March", "March"}) {
            view(R.id.prev_month).performClick();
            assertEquals(month + " 2024", ((TextView) view(R.id.new_songs_date)).getText().toString());
        }
        assertFalse(view(R.id.prev_month).isEnabled());
        assertTrue(view(R.id.next_month).isEnabled());
        // These are March's groups; one step forward then shows April's.
        assertEquals(Arrays.asList("New songs", "10036", "10006", "Kazakh songs", "10019"), newSongs());
        view(R.id.next_month).performClick();
        assertEquals(Arrays.asList("New songs", "10029", "10007", "10008", "Tatar songs", "10020"), newSongs());
    }

    @Test
    public void songsOutsideTheCertificateLookExpiredAndCdgAndBlacklistedSongsAreLeftOut() throws Exception {
        reachMainScreen();
        ExpandableListView list = view(R.id.catalog_list);
        int expired = activity.getColor(R.color.ast_expired_text);
        View row = row(list, 10023);
        for (int id : new int[] {R.id.song_row_number, R.id.song_row_title, R.id.song_row_artist}) {
            assertEquals(expired, ((TextView) row.findViewById(id)).getCurrentTextColor());
        }
        assertEquals(R.drawable.icon_mp3_expired, icon(row.findViewById(R.id.type_image_view)));
        assertEquals(R.drawable.icon_midi_expired, icon(row(list, 10014).findViewById(R.id.type_image_view)));
        assertEquals(R.drawable.icon_wav_expired, icon(row(list, 10016).findViewById(R.id.type_image_view)));
        row = row(list, 10022);
        assertEquals(activity.getColor(R.color.ast_primary_text),
                ((TextView) row.findViewById(R.id.song_row_title)).getCurrentTextColor());
        assertEquals(R.drawable.icon_midi, icon(row.findViewById(R.id.type_image_view)));

        for (String query : new String[] {"Echo Kids", "10005", "Blue Balloon", "78001", "Harbor Lights"}) {
            assertEquals(query, Collections.emptyList(), search(query));
        }
    }

    @Test
    public void withCdgAndTheBlacklistOffEverySongShows() throws Exception {
        playerSettings("cdg=1", "blacklist_on=0");
        reachMainScreen();
        assertEquals(numbers(songsDb(true, false)), numbers((ExpandableListView) view(R.id.catalog_list)));
        assertEquals(40, numbers(songsDb(true, false)).size());
        assertEquals(Arrays.asList(10028, 10005), search("echo kids"));
        assertEquals(Arrays.asList(78001), search("78001"));
    }

    /** The genres listed, or only those checked. */
    private static List<String> genres(ListView genres, boolean checked) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < genres.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a new row each time, so the checked state
            // read here is what the adapter binds now; the genre name is the row's first text.
            View row = genres.getAdapter().getView(i, null, genres);
            if (!checked || row.findViewById(R.id.genre_btn).isSelected()) {
                names.add(texts(row).get(0));
            }
        }
        return names;
    }

    /**
     * Returns the genre button of a newly built row; the tests click it to toggle the genre, and
     * later reads go through new rows rather than this view.
     */
    private static View genre(ListView genres, int position) {
        return genres.getAdapter().getView(position, null, genres).findViewById(R.id.genre_btn);
    }

    /** The new songs' rows: the language headers and the songs' numbers. */
    private List<String> newSongs() {
        ExpandableListView list = view(R.id.newsongs_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        // Only group views are read, because headers and songs are both groups here; no children
        // are expanded.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            rows.add(texts(adapter.getGroupView(i, false, null, list)).get(0));
        }
        return rows;
    }
}
