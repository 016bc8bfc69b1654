/*
 * Walks the main screen's menu through the settings screen, disconnect and quit, checking both the
 * views and the SettingsModel, PlayerService and DBService singletons they change. Quitting ends
 * in System.exit, so quits runs each quitting action through asksToExit and then checks that the
 * player is disconnected and the database closed. After disconnect clears the saved address and
 * the app returns to the start screen, the test reconnects by typing the address into the four
 * octet fields.
 */
package com.jalnerex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.WindowManager;
import android.widget.EditText;

import com.jalnerex.libcommon.db.DBService;
import com.jalnerex.libcommon.db.SearchableSongService;
import com.jalnerex.manager.player.PlayerService;
import com.jalnerex.manager.settings.SettingsModel;

import org.junit.Test;


public class SettingsAndMenuTest extends AppTest {

    @Test
    public void theSettingsScreenShowsThePlayerAndAppliesItsChoices() throws Exception {
        playerSettings();
        reachMainScreen();
        Activity main = activity;
        // clickMenuItem fires the options item directly, without opening the menu.
        shadowOf(main).clickMenuItem(R.id.menu_action_settings);
        waitFor("the settings screen", () -> activity instanceof SettingsActivity);
        Activity settings = activity;
        assertEquals("127.0.0.1", text(R.id.settings_device_ip));
        assertEquals("Stand-in Player 50", text(R.id.settings_device_model));
        assertEquals("SP0050-0001", text(R.id.settings_device_serial));
        assertEquals("Firmware: 4.02.7", text(R.id.settings_device_fwinfo));
        assertEquals("Version 2.5.31", text(R.id.version_text_view));

        choose(R.id.settings_screen_on, com.jalnerex.libcommon.R.id.selector_yes);
        assertTrue(SettingsModel.instance().isScreenAlwaysOn());
        // The flag is read from the main activity's window, which must follow the setting even
        // though the settings screen is in front.
        assertTrue(keepsScreenOn(main));
        choose(R.id.settings_screen_on, com.jalnerex.libcommon.R.id.selector_no);
        assertFalse(SettingsModel.instance().isScreenAlwaysOn());
        assertFalse(keepsScreenOn(main));
        choose(R.id.settings_use_gdrive, com.jalnerex.libcommon.R.id.selector_yes);
        assertTrue(SettingsModel.instance().useGDrive());

        shadowOf(activity).clickMenuItem(R.id.menu_action_quit);
        assertTrue(activity.isFinishing());
        // Quitting from settings only finishes that screen. Its result code and intent are handed
        // to the main activity by hand through receiveResult, and that result is what makes main
        // end the app.
        quits(() -> shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent()));
        assertTrue(main.isFinishing());
    }

    @Test
    public void disconnectForgetsThePlayerAndQuitEndsTheApp() throws Exception {
        playerSettings();
        reachMainScreen();
        assertEquals("127.0.0.1", SettingsModel.instance().ipAddress()); // found by the first scan
        assertTrue(SettingsModel.instance().isAutosearchEnabled());
        shadowOf(activity).clickMenuItem(R.id.menu_action_disconnect);
        // Disconnect clears the address and turns autosearch off, and the app lands on the start
        // screen's address selector, as the waitFor below checks.
        assertEquals("", SettingsModel.instance().ipAddress());
        assertFalse(SettingsModel.instance().isAutosearchEnabled());
        assertEquals(PlayerService.ConnectionState.DISCONNECTED, PlayerService.instance().connectionState());
        assertEquals(SearchableSongService.Status.CLOSED, DBService.instance().dbStatus().status());
        waitFor("the IP selection", () -> activity instanceof StartActivity
                && shown(R.id.start_activity_ip_selector) && view(R.id.start_activity_ip_selector).isEnabled());

        String[] address = {"127", "0", "0", "1"};
        int[] octets = {R.id.ip_selector_octet1, R.id.ip_selector_octet2, R.id.ip_selector_octet3, R.id.ip_selector_octet4};
        for (int i = 0; i < 4; i++) {
            ((EditText) view(octets[i])).setText(address[i]);
        }
        waitFor("the Connect button", () -> shown(R.id.start_activity_connect_button)
                && view(R.id.start_activity_connect_button).isEnabled());
        // The button is pressed only after all four octets are filled and waitFor has seen it
        // shown and enabled.
        view(R.id.start_activity_connect_button).performClick();
        // Reaching the main screen is not enough: the database must also be READY, so that
        // quitting has an open database to close.
        waitFor("the main screen", () -> activity instanceof MainActivity
                && DBService.instance().dbStatus().status() == SearchableSongService.Status.READY);
        run(500);
        Activity main = activity;
        quits(() -> shadowOf(main).clickMenuItem(R.id.menu_action_quit));
        assertTrue(main.isFinishing());
    }

    private void choose(int selector, int choice) throws Exception {
        view(selector).findViewById(choice).performClick();
        run(300);
    }

    private static boolean keepsScreenOn(Activity activity) {
        // A bit test on the window flags, so other flags set on the window do not affect the
        // result.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** Runs an action that ends the app, with System.exit trapped, and checks what was left. */
    private static void quits(Runnable action) {
        // The action must ask to exit, and afterwards the player connection and the database must
        // both be shut, whichever screen quit was chosen from.
        assertTrue(asksToExit(action));
        assertEquals(PlayerService.ConnectionState.DISCONNECTED, PlayerService.instance().connectionState());
        assertEquals(SearchableSongService.Status.CLOSED, DBService.instance().dbStatus().status());
    }
}
