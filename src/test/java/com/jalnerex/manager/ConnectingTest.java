/*
 * Runs the start-up flow from first launch to the main screen against a player configured through
 * playerSettings. It covers scanning, address entry and checks, connection errors, the connecting
 * timeouts, the database download and the blacklist. Two clocks are used: run and waitFor advance
 * the app in step with real time so the player can answer, while skip moves only the app's clock
 * so timeouts pass before the player responds. Screen texts are recorded by watchers attached to
 * each new activity, and PlayerService observers let a test count state changes or react to them.
 */
package com.jalnerex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnerex.libcommon.db.DBService;
import com.jalnerex.libcommon.db.SearchableSongService;
import com.jalnerex.libcommon.models.GenresModel;
import com.jalnerex.manager.player.PlayerService;
import com.jalnerex.manager.player.PlayerService.ConnectionState;
import com.jalnerex.manager.player.PlayerService.StateChange;
import com.jalnerex.manager.settings.SettingsModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** Jobs 1-6: getting connected, from the first scan to the main screen. */
public class ConnectingTest extends AppTest {
    /**
     * Taken when JUnit creates the test instance, before the app is launched. AppTest clears the
     * singleton only after the test.
     */
    private final SettingsModel settings = SettingsModel.instance();

    @Test
    public void firstStartScansSavesTheAddressFoundAndConnectsToIt() throws Exception {
        playerSettings();
        // The recorder must be registered before launch so that it is attached when StartActivity
        // is created.
        List<String> states = texts(R.id.start_activity_state_text);
        launch();
        waitFor("connecting", () -> states.size() > 1);
        assertEquals(Arrays.asList(string(R.string.start_activity_scanning),
                string(R.string.start_activity_connecting, "127.0.0.1")), states.subList(0, 2));
        assertTrue(settings.isAutosearchEnabled());
        assertEquals("127.0.0.1", settings.ipAddress());
        assertEquals("127.0.0.1", RuntimeEnvironment.getApplication()
                .getSharedPreferences("SETTINGS_PREFERENCES", 0).getString("IP_ADDRESS", null));
    }

    @Test
    public void failedScansEndOnTheirErrorScreenAndUnderstoodLeadsToIPSelection() throws Exception {
        // present=0 leaves no player to find, so every scan comes back empty.
        playerSettings("present=0");
        int[] scans = {0};
        // Counts the state changes that include AUTO_IP. Three are expected by the time the error
        // shows.
        PlayerService.instance().addObserver((o, arg) -> scans[0] += ((Set<?>) arg).contains(StateChange.AUTO_IP)
                ? 1 : 0);
        launch();
        expectError(R.string.error_title_no_devices, string(R.string.error_desc_no_devices));
        assertEquals(3, scans[0]);
        // skip moves only the app's clock. The Understood button must still be disabled after 3 s
        // and enabled by 4.2 s.
        skip(3000);
        assertFalse(view(R.id.start_activity_understood_button).isEnabled());
        skip(1200);
        assertTrue(view(R.id.start_activity_understood_button).isEnabled());
        view(R.id.start_activity_understood_button).performClick();
        waitForIPSelection();

        // With this model_id, the player is expected to be rejected as incompatible.
        playerSettings("model_id=0x40");
        connect();
        expectError(R.string.error_title_incompat_devices, string(R.string.error_desc_incompat_devices));
    }

    @Test
    public void anAddressEnteredByHandIsCheckedNormalisedSavedAndConnectedTo() throws Exception {
        playerSettings("present=0");
        launch();
        waitFor("the error screen", () -> shown(R.id.start_activity_error_title_view));
        // Back on the error screen is also expected to lead to IP selection.
        activity.onBackPressed();
        waitForIPSelection();
        connect();
        // With present=0 still set, the attempt is given 3.1 s of app time. Back then goes to IP
        // selection with the last-scan-failed warning.
        skip(3100);
        activity.onBackPressed();
        waitForIPSelection();
        assertTrue(shown(R.id.ip_selector_warning));
        assertEquals(string(R.string.select_ip_activity_last_scan_failed), text(R.id.ip_selector_warning));

        CheckBox autosearch = view(R.id.ip_selector_autosearch);
        assertTrue(autosearch.isChecked());
        // Unticking autosearch is saved at once. The connect button stays disabled until a valid
        // address is typed.
        autosearch.performClick();
        assertFalse(settings.isAutosearchEnabled());
        assertFalse(view(R.id.start_activity_connect_button).isEnabled());
        EditText[] octets = {view(R.id.ip_selector_octet1), view(R.id.ip_selector_octet2),
                view(R.id.ip_selector_octet3), view(R.id.ip_selector_octet4)};
        // Expected trace: the dot in "1.27" is dropped and "127" moves focus on. "000" ends as 0.
        // After "26", any third digit would exceed 255, so focus moves on at once. In the last
        // field, the 6 of "256" is refused, leaving 25.
        type(octets[0], "1.27");
        assertTrue(octets[1].isFocused());
        type(octets[1], "000");
        assertTrue(octets[2].isFocused());
        type(octets[2], "26");
        assertTrue(octets[3].isFocused());
        type(octets[3], "256");
        octets[3].append("12345678901"); // a pasted run of digits is refused
        assertEquals("127.0.26.25", settings.ipAddress());

        // The player now answers at the typed address, so the connection gets as far as the
        // download.
        playerSettings("address=127.0.26.25");
        connect();
        assertEquals(string(R.string.start_activity_connecting, "127.0.26.25"), text(R.id.start_activity_state_text));
        waitFor("the download", () -> PlayerService.instance().connectionState() == ConnectionState.DOWNLOADING);
    }

    @Test
    public void addressesAreSavedOnlyValidAndNormalised() {
        // Rejected: null, empty, too few or too many parts, an empty part, a value over 255, a
        // sign, and a letter.
        for (String ip : new String[]{null, "", "1.2.3", "1.2.3.4.5", "1..3.4", "1.2.3.256", "-1.2.3.4", "a.2.3.4"}) {
            assertFalse(ip, SettingsModel.checkValidIP(ip));
        }
        assertTrue(SettingsModel.checkValidIP("255.0.0.255"));
        // Leading zeros are dropped in each octet. An out-of-range address is saved as the empty
        // string, so hasValidIP turns false.
        settings.setIPAddress("010.001.000.255");
        assertEquals("10.1.0.255", settings.ipAddress());
        settings.setIPAddress("10.1.0.256");
        assertEquals("", settings.ipAddress());
        assertFalse(settings.hasValidIP());
    }

    @Test
    public void refusedConnectionsShowTheirErrors() throws Exception {
        playerSettings("firmware=3.3.10");
        launch();
        // A null description skips the exact match; for this error, only the required version is
        // checked in the description.
        expectError(R.string.error_title_fw_too_old, null);
        assertTrue(text(R.id.start_activity_error_desc_view).contains("3.03.11"));
        activity.onBackPressed();
        waitForIPSelection();

        playerSettings("firmware=4.5.1");
        connect();
        expectError(R.string.error_title_fw_too_new, string(R.string.error_desc_fw_too_new));
        activity.onBackPressed(); // while the selector's slide-out still runs
        waitForIPSelection();

        playerSettings("address=127.0.0.2");
        connect();
        expectError(R.string.error_title_connect, string(R.string.error_desc_connect));
    }

    @Test
    public void aPlayerThatDoesNotAnswerBringsTheHintAndCancel() throws Exception {
        silentPlayerAtTheSavedAddress();
        connect();
        assertEquals(string(R.string.start_activity_connecting, "127.0.0.1"), text(R.id.start_activity_state_text));
        // The can't-connect hint must still be hidden at 4.9 s of app time and shown by 6.4 s.
        skip(4900);
        assertFalse(shown(R.id.start_activity_cant_connect_hint));
        skip(1500);
        assertTrue(shown(R.id.start_activity_cant_connect_hint));
        assertTrue(view(R.id.start_activity_cancel_button).isEnabled());
        view(R.id.start_activity_cancel_button).performClick();
        waitForIPSelection();
        // The octet fields are filled again from the saved address.
        assertEquals("127.0.0.1", text(R.id.ip_selector_octet1) + "." + text(R.id.ip_selector_octet2) + "."
                + text(R.id.ip_selector_octet3) + "." + text(R.id.ip_selector_octet4));
    }

    @Test
    public void backWhileConnectingLeavesAtFirstAndLaterForgetsTheAddress() throws Exception {
        silentPlayerAtTheSavedAddress();
        connect();
        // Within the first 3 s, back finishes StartActivity and disconnects without touching the
        // saved address.
        skip(2900);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(ConnectionState.DISCONNECTED, PlayerService.instance().connectionState());

        // launch destroys the finished activity before creating a new StartActivity.
        launch();
        assertEquals(string(R.string.start_activity_connecting, "127.0.0.1"), text(R.id.start_activity_state_text));
        // After 3 s, back clears the saved address and autosearch and opens IP selection instead
        // of leaving.
        skip(3100);
        activity.onBackPressed();
        assertEquals("", settings.ipAddress());
        assertFalse(settings.isAutosearchEnabled());
        waitForIPSelection();
        assertEquals("", text(R.id.ip_selector_octet1));
        assertFalse(view(R.id.start_activity_connect_button).isEnabled());
    }

    @Test
    public void aFirstConnectionDownloadsTheDatabaseWithItsProgressInPercent() throws Exception {
        playerSettings();
        List<String> percents = texts(R.id.start_activity_percents_value);
        List<String> states = texts(R.id.start_activity_state_text);
        launch();
        waitFor("reading", () -> states.contains(string(R.string.start_activity_reading_db)));
        // The stand-in hands the database over in steps of 20 %; 100 % shows on the bar only.
        assertEquals(Arrays.asList("0", "20", "40", "60", "80"), percents);
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // Both files land in the db folder of the app's files dir, the folder FilePathConfig
        // builds its paths from.
        assertTrue(new File(files, "db/songs.db").isFile());
        assertTrue(new File(files, "db/alternatives.txt").isFile());
    }

    @Test
    public void backTwiceWhileDownloadingForgetsThePlayerAndQuits() throws Exception {
        playerSettings();
        launch();
        waitFor("the download", () -> shown(R.id.start_activity_percents_value));
        // The first back only warns with a toast, and the download goes on.
        activity.onBackPressed();
        assertEquals(string(R.string.start_activity_load_intr_warn), ShadowToast.getTextOfLatestToast());
        assertEquals(ConnectionState.DOWNLOADING, PlayerService.instance().connectionState());
        // The second back asks for System.exit, which asksToExit catches; by then the address and
        // autosearch have been forgotten.
        assertTrue(asksToExit(() -> activity.onBackPressed()));
        assertEquals("", settings.ipAddress());
        assertFalse(settings.isAutosearchEnabled());
    }

    @Test
    public void theDatabaseOpensWithTheBlacklistAndTheMainScreenFollows() throws Exception {
        playerSettings();
        reachMainScreen();
        // 10005 and 10028 are the blacklisted songs, so searching for them finds nothing while
        // 10001 is found once.
        assertEquals("[10005, 10028]", Arrays.toString(PlayerService.instance().getEffectiveBlacklist()));
        assertEquals(0, songs("10005") + songs("10028"));
        assertEquals(1, songs("10001"));
    }

    @Test
    public void aBlacklistChangedWhileReadingLeadsBackToIPSelectionAndTheNextConnectionSkipsTheDownload()
            throws Exception {
        playerSettings();
        List<String> states = texts(R.id.start_activity_state_text);
        // The reading step is short. The main thread is held when the blacklist comes, so the
        // player's next two pulls are queued ahead of the database opening; the stand-in's blacklist
        // is turned off once its state has come, and the second queued pull brings the change.
        int[] step = {0};
        PlayerService.instance().addObserver((o, arg) -> {
            try {
                // step makes each branch fire once: 0 waits for BLACKLIST, 1 waits for
                // BLACKLIST_STATE, and 2 ignores everything after.
                if (step[0] == 0 && ((Set<?>) arg).contains(StateChange.BLACKLIST)) {
                    step[0] = 1;
                    Thread.sleep(800);
                } else if (step[0] == 1 && ((Set<?>) arg).contains(StateChange.BLACKLIST_STATE)) {
                    step[0] = 2;
                    playerSettings("blacklist_on=0");
                }
            } catch (Exception e) {
                // The lambda cannot throw the checked exceptions of sleep and playerSettings, so
                // they are rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
        launch();
        // The changed blacklist sends the app back to IP selection, disconnected.
        waitForIPSelection();
        assertEquals(ConnectionState.DISCONNECTED, PlayerService.instance().connectionState());

        connect();
        waitFor("the main screen", () -> activity instanceof MainActivity
                && DBService.instance().dbStatus().status() == SearchableSongService.Status.READY);
        String connecting = string(R.string.start_activity_connecting, "127.0.0.1");
        String reading = string(R.string.start_activity_reading_db);
        // The second connection shows connecting and then reading, with no loading step, so the
        // database is not downloaded again.
        assertEquals(Arrays.asList(string(R.string.start_activity_scanning), connecting,
                string(R.string.start_activity_loading_db), reading, connecting, reading), states);
        // With the blacklist off, both songs are found again.
        assertEquals(1, songs("10005"));
        assertEquals(1, songs("10028"));
    }

    /** Starts against a player with too old firmware, goes back from its error and moves the player away. */
    private void silentPlayerAtTheSavedAddress() throws Exception {
        playerSettings("firmware=3.3.10");
        launch();
        waitFor("the error screen", () -> shown(R.id.start_activity_error_title_view));
        activity.onBackPressed();
        waitForIPSelection();
        playerSettings("address=127.0.0.2");
        view(R.id.ip_selector_autosearch).performClick();
        assertTrue(view(R.id.start_activity_connect_button).isEnabled());
    }

    private void expectError(int title, String description) throws Exception {
        // Waiting on the title text, not just on the view being shown, tells one error screen from
        // another.
        waitFor("the error " + string(title), () -> shown(R.id.start_activity_error_title_view)
                && text(R.id.start_activity_error_title_view).equals(string(title)));
        if (description != null) {
            assertEquals(description, text(R.id.start_activity_error_desc_view));
        }
    }

    private void waitForIPSelection() throws Exception {
        // Shown alone is not enough: the selector must also be enabled before a test clicks in it.
        waitFor("IP selection", () -> activity instanceof StartActivity && shown(R.id.start_activity_ip_selector)
                && view(R.id.start_activity_ip_selector).isEnabled());
    }

    private void connect() {
        assertTrue(view(R.id.start_activity_connect_button).isEnabled());
        view(R.id.start_activity_connect_button).performClick();
    }

    /** Lets the app's clock run on at once, frame by frame, with hardly any time for the player. */
    private static void skip(long millis) {
        // 16 ms steps are one frame at 60 Hz. Unlike run, there is no real-time sleep, so
        // skip(3000) runs 188 frames while the player thread gets hardly any time.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static void type(EditText field, String keys) {
        for (char key : keys.toCharArray()) {
            // Appending one character at a time runs the field's filters and watchers once per
            // key, as typing does. A single append of several digits acts like a paste.
            field.append(String.valueOf(key));
        }
    }

    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static int songs(String query) {
        // ALL_GENRES_FLAG searches across every genre, so the count does not depend on the current
        // genre selection.
        return DBService.instance().searchText(query, GenresModel.ALL_GENRES_FLAG).length;
    }

    /** Every text the view with this id shows in each activity created from now on, repeats left out. */
    private static List<String> texts(int id) {
        List<String> texts = new ArrayList<>();
        TextWatcher recorder = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Empty texts and a text equal to the last one recorded are skipped, so "", "0",
                // "0", "20" records as "0", "20".
                if (!text.isEmpty() && (texts.isEmpty() || !texts.get(texts.size() - 1).equals(text))) {
                    texts.add(text);
                }
            }
        };
        Application application = RuntimeEnvironment.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity activity, Bundle state) {
                TextView view = activity.findViewById(id);
                if (view != null) {
                    // onActivityPostCreated runs after onCreate, so the view exists; its initial
                    // text is recorded before the watcher is added to catch later changes.
                    recorder.afterTextChanged(Editable.Factory.getInstance().newEditable(view.getText()));
                    view.addTextChangedListener(recorder);
                }
            }

            // Only the post-created callback records anything; the rest are empty bodies the
            // interface requires.
            public void onActivityCreated(Activity activity, Bundle state) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        });
        return texts;
    }
}
