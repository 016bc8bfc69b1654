/*
 * Exercises the player panel, the reserve queue and the handling of a lost player, checking both
 * the views on screen and PlayerService's state. Each test sets the player up with playerSettings,
 * calls reachMainScreen, and then drives the UI with clicks, spinner selections, synthetic touch
 * events, or reflection into the drag-and-drop list. It waits with waitFor or run for the app to
 * catch up. Calling playerSettings again mid-test changes the player while the app is connected;
 * this is how a reconnect, a mode error and an extra song are brought about. The private helpers
 * read dialog and row texts, queue songs from the catalogue, and convert dp to pixels.
 */
package com.jalnerex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalnerex.manager.player.PlayerService;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;
import com.nhaarman.listviewanimations.util.Swappable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

public class PlayerTest extends SongListTest {

    @Test
    public void thePanelShowsThePlayingSongAndSendsItsControls() throws Exception {
        playerSettings();
        reachMainScreen();
        reserve(10002, R.id.buttons_reserve); // Iron Road, MIDI, 192 s in the stand-in
        reserve(10001, R.id.buttons_reserve); // Summer Lights, MP3
        assertTrue(view(R.id.applause_button).isEnabled());

        View playPause = view(R.id.player_play_pause_button);
        // The first click starts the queue with Iron Road, which was reserved first.
        playPause.performClick();
        waitFor("3 s of Iron Road", () -> text(R.id.song_position).compareTo("0:03") >= 0);
        assertEquals("Iron Road", text(R.id.player_song_title));
        assertEquals("Black Harbor", text(R.id.player_song_artist));
        playPause.performClick(); // the button pauses now
        run(500);
        String position = text(R.id.song_position);
        // Sleeping over a second of real time and then running again would show any tick of a
        // clock that is still running, so equal texts prove the pause.
        Thread.sleep(1100);
        run(500);
        assertEquals(position, text(R.id.song_position));
        // The position reads m:ss, so substring(2) gives the seconds while it stays under 10
        // minutes; the upper bound of 12 keeps the remaining-time pattern below valid.
        int played = Integer.parseInt(position.substring(2));
        assertTrue(position, played >= 3 && played <= 12);
        // Iron Road lasts 192 s, which is 3:12, so the time left is 3 minutes and 12 - played
        // seconds: for played = 5 it reads -3:07. The progress is a percentage rounded down: 5 *
        // 100 / 192 = 2.
        assertEquals(String.format("-3:%02d", 12 - played), text(R.id.song_left));
        assertEquals(played * 100 / 192, ((ProgressBar) view(R.id.song_progress_bar)).getProgress());
        playPause.performClick(); // and plays again
        waitFor("the song to go on", () -> !text(R.id.song_position).equals(position));

        SeekBar volume = view(R.id.volume_seek_bar);
        assertEquals(60, volume.getProgress());
        volume.setProgress(35);
        // setProgress does not call onStopTrackingTouch, so the test calls it to imitate a
        // released thumb; waitFor then waits for PlayerService to report 35.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        waitFor("the volume echo", () -> PlayerService.instance().volume() == 35);

        // Mic: Echo, 50, 50 from the stand-in; the mic version 2 volume list is 0..100
        Spinner effect = view(R.id.mic_effect_spinner), level = view(R.id.mic_level_spinner),
                micVolume = view(R.id.mic_volume_spinner);
        assertEquals("Echo", effect.getSelectedItem().toString());
        assertEquals("50", level.getSelectedItem().toString());
        // 21 entries over 0..100 means steps of 5, so 50 sits at position 10 and position 5 reads
        // 25; the level spinner's position 12 likewise reads 60.
        assertEquals(21, micVolume.getCount());
        assertEquals("50", micVolume.getSelectedItem().toString());
        effect.setSelection(2);
        level.setSelection(12);
        micVolume.setSelection(5);
        run(1000);
        assertEquals("Hall", effect.getSelectedItem().toString());
        assertEquals("60", level.getSelectedItem().toString());
        assertEquals("25", micVolume.getSelectedItem().toString());

        // Tempo 96 and key Cm (male voice) of Iron Road; a MIDI song has melody levels
        Spinner tempo = view(R.id.music_temp_spinner), key = view(R.id.music_tone_spinner),
                melody = view(R.id.music_melody_spinner);
        assertEquals(15, tempo.getCount());
        assertEquals("96", tempo.getSelectedItem().toString());
        // Tempo labels give the offset from the song's 96: 104 is about 8% above it, and 81, at
        // position 3, is about 16% below.
        assertEquals("104 (+8%)", tempo.getItemAtPosition(9).toString());
        assertEquals("mCm", key.getSelectedItem().toString());
        // Keys go one semitone per position, with the current Cm at position 6: position 8 is +2
        // (Dm) and position 2 is -4 (G#m).
        assertEquals("mDm (+2)", key.getItemAtPosition(8).toString());
        assertEquals("Normal", melody.getSelectedItem().toString());
        tempo.setSelection(3);
        key.setSelection(2);
        melody.setSelection(3);
        run(1000);
        assertEquals("81 (-16%)", tempo.getSelectedItem().toString());
        assertEquals("mG#m (-4)", key.getSelectedItem().toString());
        assertEquals("Loud", melody.getSelectedItem().toString());
        recreate(); // a turned screen: the new panel lists the same song's values
        // recreate replaces the views, so the spinners are fetched again; the old references would
        // still point at the destroyed panel.
        tempo = view(R.id.music_temp_spinner);
        melody = view(R.id.music_melody_spinner);
        assertEquals("81 (-16%)", tempo.getSelectedItem().toString());
        assertEquals("Loud", melody.getSelectedItem().toString());

        view(R.id.player_next_button).performClick();
        waitFor("Summer Lights", () -> text(R.id.player_song_title).equals("Summer Lights"));
        // Summer Lights is an MP3, so the melody spinner has no entries, and the tempo shows that
        // song's own value.
        assertEquals(0, melody.getCount());
        assertEquals("120", tempo.getSelectedItem().toString());
        view(R.id.player_stop_button).performClick();
        // The texts clear some time after stop, which is why waitFor comes before the zeroed
        // fields are checked.
        waitFor("the texts to clear", () -> text(R.id.player_song_title).isEmpty());
        assertEquals("", text(R.id.player_song_artist));
        assertEquals("0:00", text(R.id.song_position));
        assertEquals("-0:00", text(R.id.song_left));

        // dp converts through the display density, so the heights match the screen the test runs
        // on: 69 dp collapsed and 240 dp expanded.
        assertEquals(dp(69), view(R.id.player_frame).getLayoutParams().height);
        // A negative dy is an upward fling and expands the panel; a positive one collapses it.
        fling(-300);
        assertEquals(dp(240), view(R.id.player_frame).getLayoutParams().height);
        fling(300);
        assertEquals(dp(69), view(R.id.player_frame).getLayoutParams().height);
        fling(-300);
        // With the panel expanded, back collapses it rather than finishing the main screen.
        activity.onBackPressed();
        run(600);
        assertEquals(dp(69), view(R.id.player_frame).getLayoutParams().height);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void boardsWithoutMicDisableTheMicControls() throws Exception {
        // With board_id=80 the three mic spinners are disabled and show their zero values.
        playerSettings("board_id=80");
        reachMainScreen();
        String[] selected = {"Off", "0", "0"};
        int[] spinners = {R.id.mic_effect_spinner, R.id.mic_level_spinner, R.id.mic_volume_spinner};
        for (int i = 0; i < 3; i++) {
            assertFalse(view(spinners[i]).isEnabled());
            assertEquals(selected[i], ((Spinner) view(spinners[i])).getSelectedItem().toString());
        }
    }

    @Test
    public void micVersionOneHasTheShortVolumeScale() throws Exception {
        // Mic version 1 offers seven volume entries rather than 21; 0 is the starting choice and
        // position 1 reads -2.
        playerSettings("mic_version=1");
        reachMainScreen();
        Spinner micVolume = view(R.id.mic_volume_spinner);
        assertTrue(micVolume.isEnabled());
        assertEquals(7, micVolume.getCount());
        assertEquals("0", micVolume.getSelectedItem().toString());
        micVolume.setSelection(1);
        run(1000);
        assertEquals("-2", micVolume.getSelectedItem().toString());
    }

    @Test
    public void theReserveShowsThePlayersQueueAndEditsIt() throws Exception {
        playerSettings();
        reachMainScreen();
        reserve(10001, R.id.buttons_reserve);
        reserve(10002, R.id.buttons_reserve);
        reserve(10010, R.id.buttons_reserve);
        reserve(10003, R.id.buttons_prior_reserve); // first in the queue, and playback starts
        waitFor("Dancing in the Rain", () -> text(R.id.player_song_title).equals("Dancing in the Rain"));
        reserve(10006, R.id.buttons_prior_reserve); // first; the playing song goes on
        ((BottomNavigationView) view(R.id.bottom_navigation)).setSelectedItemId(R.id.reserve_item);
        run(1000);
        assertEquals("Dancing in the Rain", text(R.id.player_song_title));
        // Dancing in the Rain is playing and so is not in the list. The two prior reservations
        // head it in reverse order of adding, so Silver Evening, added last, comes first.
        assertEquals("Silver Evening, Summer Lights, Iron Road, River Song", rows(R.id.reserve_list));

        Menu menu = ((Toolbar) view(R.id.toolbar_catalog)).getMenu();
        // The edit action swaps the plain list for the draggable one; both lists show the same
        // queue, as the later equality check confirms.
        menu.findItem(R.id.button_edit_reserve).getActionView().performClick();
        DynamicListView list = view(R.id.reserve_dynamic_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.reserve_list).getVisibility());
        // What the list does on a drop: swap in the adapter, then tell the listener
        ((Swappable) list.getAdapter()).swapItems(0, 2);
        ((OnItemMovedListener) field(field(list, "mDragAndDropHandler"), "mOnItemMovedListener")).onItemMoved(0, 2);
        // The queue takes a move, not a swap: item 0 goes to position 2 and the two items before
        // it shift up, so Silver Evening ends third.
        run(500);
        assertEquals("Summer Lights, Iron Road, Silver Evening, River Song", rows(R.id.reserve_list));
        // The delete button of a newly built row at position 1 removes Iron Road.
        list.getAdapter().getView(1, null, list).findViewById(R.id.del_button).performClick();
        run(500);
        assertEquals("Summer Lights, Silver Evening, River Song", rows(R.id.reserve_list));
        assertEquals(rows(R.id.reserve_list), rows(R.id.reserve_dynamic_list));
        // Clearing empties the queue and shows the info text in the draggable list's parent.
        menu.findItem(R.id.button_clear_reserve).getActionView().performClick();
        run(500);
        assertEquals("", rows(R.id.reserve_list));
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.infoTextView).getVisibility());

        // A song the player has and the app's database has not
        File songs = File.createTempFile("songs", ".db");
        songs.deleteOnExit();
        // Appends one tab-separated row for number 10099 to a copy of the player's songs file, so
        // only the player knows that song; the app's database stays as it was loaded.
        Files.write(songs.toPath(), (new String(Files.readAllBytes(Paths.get("stubs/player/songs.db")), StandardCharsets.UTF_8)
                + "10099\t0\t100\t202401\t0\t1\t128\t1\tNobody\tLost Song\t\t\n").getBytes(StandardCharsets.UTF_8));
        // The player is pointed at the copy while the app stays connected, so addToReserve(10099)
        // is accepted.
        playerSettings("songs=" + songs.getAbsolutePath());
        run(500);
        assertTrue(PlayerService.instance().addToReserve(10099, 0, 0));
        run(500);
        // The app finds no 10099 in its own data, so the row falls back to unknown texts, while
        // the panel shows the title and artist that the player sends.
        assertEquals("Unknown title (Unknown artist)", rows(R.id.reserve_list));
        view(R.id.player_next_button).performClick();
        waitFor("the player's title", () -> text(R.id.player_song_title).equals("Lost Song"));
        assertEquals("Nobody", text(R.id.player_song_artist));
    }

    @Test
    public void aLostPlayerIsReconnectedOrLeftAndAModeErrorIsShown() throws Exception {
        playerSettings();
        reachMainScreen();
        // Kept to prove later that the reconnection reuses this same main activity.
        Activity main = activity;
        String reconnecting = main.getString(R.string.reestablishing_connection);
        playerSettings("blacklist_on=0");
        waitFor("the blacklist off", () -> !PlayerService.instance().isBlacklistEnabled());
        // Advances the main looper's clock by 31 s, so tasks it has queued for that span run
        // before the player's address changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // When the player moves to another address the app shows the reconnecting dialog, and the
        // applause button is disabled meanwhile.
        playerSettings("address=127.0.0.2");
        waitFor("the reconnect dialog", () -> dialogText().equals(reconnecting));
        assertFalse(view(R.id.applause_button).isEnabled());
        playerSettings("blacklist_on=0"); // the player is back
        waitFor("the reconnection", () -> PlayerService.instance().connected() && dialogText().isEmpty());
        run(5500); // past the 5 s guard
        assertSame(main, activity);
        assertTrue(view(R.id.applause_button).isEnabled());
        assertEquals(Arrays.asList(10028, 10005), search("echo kids")); // the database kept, its blacklist off

        playerSettings("karaoke=0");
        // With karaoke=0 the app shows the mode dialog but stays connected.
        waitFor("the mode error", () -> dialogText().equals(main.getString(R.string.switch_mode)));
        assertTrue(PlayerService.instance().connected());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        playerSettings("address=127.0.0.2");
        waitFor("the reconnect dialog", () -> dialogText().equals(reconnecting));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the guard, long before the player gives up
        run(50);
        // Once the guard expires, the app returns to the start screen.
        assertTrue(activity instanceof StartActivity);
    }

    /** The text of the dialog showing, "" when none. */
    private static String dialogText() {
        // Only the latest dialog is checked, and one that is no longer showing counts as none. Its
        // text is taken from the library's progress view, or else from the platform's message
        // view; a showing dialog that has neither view fails here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        TextView text = dialog.findViewById(com.jalnerex.libcommon.R.id.progress_dialog_text);
        return (text != null ? text : (TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Expands the song in the catalogue and clicks one of its buttons. */
    private void reserve(int number, int button) throws Exception {
        ExpandableListView list = view(com.jalnerex.libcommon.R.id.catalog_list);
        // group finds the song's group by its number; the reserve buttons sit in the last child of
        // the expanded group.
        int group = group(list, number);
        list.expandGroup(group);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        adapter.getChildView(group, adapter.getChildrenCount(group) - 1, true, null, list)
                .findViewById(button).performClick();
        // Both buttons confirm with the same toast, so this check holds for plain and prior
        // reservations alike.
        assertEquals("Song " + number + " added to the reserve", ShadowToast.getTextOfLatestToast());
        run(300);
    }

    /** The titles of a reserve list, with the artist where it is unknown. */
    private String rows(int id) {
        ListView list = view(id);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Artists that start with Unknown are added in parentheses, so a song the app cannot
            // match is told apart from a known one.
            String artist = ((TextView) row.findViewById(R.id.song_row_artist)).getText().toString();
            rows.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.song_row_title)).getText())
                    .append(artist.startsWith("Unknown") ? " (" + artist + ")" : "");
        }
        return rows.toString();
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field inherited from a
        // superclass throws NoSuchFieldException.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }

    private void fling(int dy) throws Exception {
        View area = view(R.id.player_swipe_area);
        long t = SystemClock.uptimeMillis();
        // Three events 10 ms apart: down at y 400, a move halfway, and up at 400 + dy; with dy =
        // -300 the stroke ends at y 100, 300 px higher.
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 400 + dy / 2, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 400 + dy, 0));
        // The run that follows gives the panel time to settle before the caller reads its height.
        run(600);
    }
}
