/*
 * Drives the main screen through AppTest's helpers and checks three areas. First, the pager, the
 * bottom navigation and the action-bar title stay in step, and LockableViewPager refuses every
 * page but genres while no genre is selected. Second, the catalogue shows the songs of songsDb in
 * the same order, with letter sections, and its search filters them. Third, a song's expanded
 * details show its data, and its tempo and key arrows stop at their limits. Swipes are built as
 * touch-event series, and results are read back from the views.
 */
package com.jalnerex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalnerex.libcommon.R;
import com.jalnerex.libcommon.models.GenresModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Jobs 7, 8 and 9: the main screen's tabs, the catalogue and its search, a song's details. */
public class CatalogTest extends SongListTest {
    @Test
    public void tabsFollowTheBottomNavigationAndRefuseAllButGenresWithoutAGenre() throws Exception {
        // The assertions that follow expect no genre to be selected after this call, so only the
        // genres page is enabled.
        GenresModel.instance().triggerAll();
        reachMainScreen();
        // With no genre selected, the main screen is expected to open on page 3, the genres page.
        assertTab(3, com.jalnerex.manager.R.string.genres_fragment_title);
        tab(0);
        // The refused tab goes through GenresTabDelegate.onFailedPageSelectionAttempt, whose toast
        // must be the latest one.
        assertEquals(activity.getString(R.string.empty_genres_notification), ShadowToast.getTextOfLatestToast());
        assertTab(3, com.jalnerex.manager.R.string.genres_fragment_title);
        // A drag from 20 % to 90 % of the width heads for the left page. canSwipe asks about pages
        // 2 and 4, both disabled, so the drag never starts.
        swipe(0.2f, 0.9f);
        assertTab(3, com.jalnerex.manager.R.string.genres_fragment_title);

        // The trigger-all action is expected to select the genres, enabling every page from here
        // on.
        actionView(R.id.trigger_all_genres).performClick();
        tab(0);
        assertTab(0, com.jalnerex.manager.R.string.catalog_fragment_title);
        // Dragging from right to left moves to the next page, from 0 to 1.
        swipe(0.9f, 0.2f);
        assertTab(1, com.jalnerex.manager.R.string.favorites_fragment_title);
        tab(4);
        assertTab(4, com.jalnerex.manager.R.string.reserve_fragment_title);
        // From page 4, canSwipe asks about 3 and 5. Page 5 passes because the delegate enables any
        // index while a genre is selected, so the drag reaches 3.
        swipe(0.2f, 0.9f);
        assertTab(3, com.jalnerex.manager.R.string.genres_fragment_title);
        tab(2);
        assertTab(2, com.jalnerex.manager.R.string.new_songs_fragment_title);
    }

    @Test
    public void theCatalogueListsEverySongByArtistAndItsSearchFiltersThem() throws Exception {
        reachMainScreen();
        assertEquals(activity.getString(com.jalnerex.manager.R.string.catalog_fragment_title), activity.getActionBar().getTitle().toString());
        ExpandableListView list = view(R.id.catalog_list);
        // The list must hold the same song numbers, in the same order, as the rows songsDb
        // returns.
        List<String[]> songs = songsDb(false, true);
        assertEquals(35, songs.size());
        assertEquals(numbers(songs), numbers(list));
        List<String> letters = new ArrayList<>();
        for (String[] song : songs) {
            // Column 8's first letter, upper-cased in the root locale, names a section. The
            // letters list therefore holds each section once, in list order.
            String letter = song[8].substring(0, 1).toUpperCase(Locale.ROOT);
            if (!letters.contains(letter)) {
                letters.add(letter);
            }
        }
        SectionIndexer sections = (SectionIndexer) list.getExpandableListAdapter();
        assertEquals(letters, Arrays.asList(sections.getSections()));
        // The G section must start at the first row whose column 8 begins with G, which is
        // expected to be song 10007.
        assertEquals(numbers(songs).indexOf(10007), sections.getPositionForSection(letters.indexOf("G")));

        View row = row(list, 10004);
        assertEquals(Arrays.asList("10004", "The Last Train (from Night Express)", "Dmitri Vale"), texts(row));
        assertEquals(R.drawable.icon_mp3, icon(row.findViewById(R.id.type_image_view)));
        // INVISIBLE rather than GONE, so the icon still takes its space in the row.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.bvocal_image_view).getVisibility());
        row = row(list, 10003);
        assertEquals(R.drawable.icon_wav, icon(row.findViewById(R.id.type_image_view)));
        assertEquals(View.VISIBLE, row.findViewById(R.id.bvocal_image_view).getVisibility());

        // Search ignores case, and its results come in list order rather than by number: 10017
        // before 10001.
        assertEquals(Arrays.asList(10017, 10001), search("amBER"));
        // While a search filters the list, the section index is empty.
        assertEquals(0, sections.getSections().length);
        assertEquals(Arrays.asList(10004), search("10004"));
        assertEquals(Arrays.asList(10007, 10027, 10037, 10015), search("GRAY"));
        assertEquals(Arrays.asList(10037), search("through the night"));
        assertEquals(Arrays.asList(10036), search("cafe"));
        assertEquals(Arrays.asList(10018, 10019), search("асель"));
        // The info text shows only while a search finds nothing.
        assertFalse(shown(R.id.infoTextView));
        assertEquals(Arrays.asList(), search("zzz"));
        assertTrue(shown(R.id.infoTextView));
        // An empty query brings back the whole catalogue and its sections.
        assertEquals(numbers(songs), search(""));
        assertFalse(shown(R.id.infoTextView));
        assertEquals(letters, Arrays.asList(sections.getSections()));
    }

    @Test
    public void aSongsDetailsShowWithTempoAndKeyArrowsThatStopAtTheEnds() throws Exception {
        reachMainScreen();
        ExpandableListView list = view(R.id.catalog_list);
        // A details row first drawn for a song with no genre, then reused, shows the next one's.
        View reused = list.getExpandableListAdapter().getChildView(group(list, 10022), 0, false, null, list);
        assertEquals(View.GONE, reused.findViewById(R.id.detail_genre).getVisibility());
        // The first call passes null as convertView, so a new view is made. This call passes that
        // view back in, so the adapter reuses it.
        reused = list.getExpandableListAdapter().getChildView(group(list, 10003), 0, false, reused, list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.detail_genre).getVisibility());

        // The search narrows the list so that group 0 is song 10003.
        assertEquals(Arrays.asList(10003, 10029), search("cora"));
        list.expandGroup(0);
        // Expanding the group lays out its child through the main looper, so the app runs briefly
        // before the details are read.
        run(300);
        List<String> details = texts(list);
        assertTrue(details.toString(), details.containsAll(Arrays.asList("10003", "Dancing in the Rain", "Cora Bell", "Pop, Retro")));
        assertEquals(R.drawable.icon_wav, icon(list.findViewById(R.id.detail_type)));
        for (int id : new int[] {R.id.detail_bvocal, R.id.detail_youtube, com.jalnerex.manager.R.id.buttons_reserve,
                com.jalnerex.manager.R.id.buttons_prior_reserve, com.jalnerex.manager.R.id.buttons_favorites}) {
            assertTrue(list.findViewById(id).isShown());
        }

        // Eight right clicks from 132 give 169 (+28 %), and fifteen left clicks from there end at
        // 95 (-28 %). Since 132 × 1.28 ≈ 169 and 132 × 0.72 ≈ 95, the extra clicks past either end
        // change nothing.
        assertEquals("132", arrows(list, R.id.song_pref_temp_control, 1, 0));
        assertEquals("169 (+28%)", arrows(list, R.id.song_pref_temp_control, 1, 8));
        assertEquals("95 (-28%)", arrows(list, R.id.song_pref_temp_control, 0, 15));
        // Each click moves one semitone: G +1 is Ab and +6 is Db. Fourteen left clicks from +6 end
        // at -6, the same note name, so the key stops at ±6.
        assertEquals("fG", arrows(list, R.id.song_pref_tone_control, 1, 0));
        assertEquals("fAb (+1)", arrows(list, R.id.song_pref_tone_control, 1, 1));
        assertEquals("fDb (+6)", arrows(list, R.id.song_pref_tone_control, 1, 6));
        assertEquals("fDb (-6)", arrows(list, R.id.song_pref_tone_control, 0, 14));
    }

    /** Clicks an arrow (0 left, 1 right) of the expanded song's preference control; its value text. */
    private String arrows(ExpandableListView list, int control, int arrow, int clicks) throws Exception {
        // The arrow index doubles as the child index, so the arrows are the control's first two
        // children and child 3 holds the value text.
        for (int i = 0; i < clicks; i++) {
            ((ViewGroup) list.findViewById(control)).getChildAt(arrow).performClick();
            // Each click is followed by 50 ms of app time, so the shown value is up to date before
            // the next click.
            run(50);
        }
        return ((TextView) ((ViewGroup) list.findViewById(control)).getChildAt(3)).getText().toString();
    }

    private void assertTab(int page, int title) {
        // The pager's page, the title and the checked navigation item must all agree.
        assertEquals(page, ((ViewPager) view(com.jalnerex.manager.R.id.viewpager)).getCurrentItem());
        assertEquals(activity.getString(title), activity.getActionBar().getTitle().toString());
        BottomNavigationView navigation = view(com.jalnerex.manager.R.id.bottom_navigation);
        assertTrue(navigation.getMenu().getItem(page).isChecked());
    }

    /** Drags a finger across the pages, from and to these fractions of their width. */
    private void swipe(float from, float to) throws Exception {
        View pager = view(com.jalnerex.manager.R.id.viewpager);
        long t = SystemClock.uptimeMillis();
        // Twelve events: DOWN at i 0, MOVEs at 1 to 10, and UP at 11. Math.min keeps the UP at the
        // end point. With a width of 1000 and fractions 0.2 and 0.9, x runs from 200 to 900 in
        // steps of 70.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float x = pager.getWidth() * (from + (to - from) * Math.min(i, 10) / 10);
            // All events share the first event's down time, and event times advance 10 ms per
            // step, so the pager's velocity tracking sees a 100 ms drag.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, x, pager.getHeight() / 2f, 0));
        }
        // 800 ms of app time lets the pager's settle scroll finish before assertTab reads the
        // page.
        run(800);
    }
}
