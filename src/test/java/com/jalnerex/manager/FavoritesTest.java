/*
 * Drives the app under Robolectric through favourites scenarios: marking and removing songs,
 * sharing and backing up as CSV, importing CSV or JSON files, syncing with an in-memory Drive
 * files API, and opening YouTube. Each test seeds the FAVORITES preferences or the content
 * provider, reaches a screen and clicks its views. It then checks the FavoritesModel singleton,
 * the provider rows, the written files or the started intents. The helpers at the bottom share the
 * activity field: deliver, importDialog, next and backUpTo all act on whatever activity it holds,
 * so a test that moves to another screen sets it back before using them. FakeDrive answers the
 * Drive client's HTTP calls from two in-memory maps.
 */
package com.jalnerex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalnerex.libcommon.R;
import com.jalnerex.libcommon.models.FavoritesModel;
import com.jalnerex.libcommon.models.SongPreferences;
import com.jalnerex.libcommon.sync.FavoritesContentProvider;
import com.jalnerex.libcommon.utilities.DriveServiceHelper;
import com.jalnerex.manager.settings.SettingsModel;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 12-16: favourites in the app, out of it (share, backup), into it (import), on Google Drive, and YouTube. */
public class FavoritesTest extends AppTest {
    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000, used to age seeded removals relative to now.
     */
    private static final long DAY = 86400000L;
    /**
     * JUnit 4 builds a new instance for each test method, so every test gets its own reference
     * time, taken before any of its steps run.
     */
    private final long now = System.currentTimeMillis();

    @Test
    public void favouritesAddWithTheHeartKeepTempoAndKeyAndAreRemovedIntoTheRecycleBin() throws Exception {
        playerSettings();
        // Before the first sync: a removal 15 days old in the content provider, one 13 days old in
        // the preferences.
        ContentValues old = new ContentValues();
        // A raw provider row where action 0 marks a removal; mod_time is in milliseconds like the
        // model's modTime, which the last assertion of this test reads back unchanged.
        old.put("_id", 10004);
        old.put("action", 0);
        old.put("mod_time", now - 15 * DAY);
        RuntimeEnvironment.getApplication().getContentResolver().insert(FavoritesContentProvider.CONTENT_URI, old);
        // The model's map is JSON under favorites_map, keyed by song number, with an action and a
        // modTime per song.
        seed("{\"10006\":{\"action\":0,\"modTime\":" + (now - 13 * DAY) + "}}");
        reachMainScreen();

        ExpandableListView catalog = view(R.id.catalog_list);
        catalog.expandGroup(group(catalog, 10001));
        run(300);
        ViewGroup tempo = catalog.findViewById(R.id.song_pref_temp_control);
        // Child 1 of the tempo control raises the tempo a step, so two clicks give preferredTemp
        // 2; child 0 of the key control lowers the key to -1, as assertPrefs checks below.
        tempo.getChildAt(1).performClick();
        tempo.getChildAt(1).performClick();
        ((ViewGroup) catalog.findViewById(R.id.song_pref_tone_control)).getChildAt(0).performClick();
        // Songs 10001 and 10017 are marked; 10002 is checked next as an unmarked neighbour.
        row(catalog, 10001).findViewById(R.id.favorite_image_button).performClick();
        row(catalog, 10017).findViewById(R.id.favorite_image_button).performClick();
        run(300);
        assertTrue(row(catalog, 10001).findViewById(R.id.favorite_image_button).isSelected());
        assertFalse(row(catalog, 10002).findViewById(R.id.favorite_image_button).isSelected());
        // The favourite keeps the tempo and key set before the heart was pressed.
        assertPrefs(10001, 1, 2, -1);

        tab(com.jalnerex.manager.R.id.favorites_item);
        ExpandableListView favorites = view(R.id.favorites_list);
        assertEquals(Arrays.asList(10001, 10017), sortedNumbers(favorites));
        favorites.expandGroup(group(favorites, 10001));
        run(300);
        // The second line of the tempo control shows the value at step 2; the click below makes it
        // step 3, which must reach both the model and the provider row.
        assertEquals("130 (+8%)", text(favorites.findViewById(R.id.song_pref_temp_control)).split("\n")[1]);
        ((ViewGroup) favorites.findViewById(R.id.song_pref_temp_control)).getChildAt(1).performClick();
        assertPrefs(10001, 1, 3, -1);
        // The provider row is awaited rather than asserted at once.
        waitFor("the favourite stored", () -> query("_id=10001 AND temp=3 AND tone=-1 AND action=1") == 1);

        // Removal asks first: Cancel keeps the song, OK removes it.
        row(favorites, 10001).findViewById(R.id.favorite_image_button).performClick();
        assertTrue(text(dialog()).contains("Remove \"Summer Lights\" from your favorites?"));
        // Cancel must leave the song a favourite; the second press then confirms with OK.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(FavoritesModel.instance().isSongFavorite(10001));
        row(favorites, 10001).findViewById(R.id.favorite_image_button).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        run(300);
        assertEquals(Arrays.asList(10017), sortedNumbers(favorites));
        menu(R.id.recycle_bin_item);
        assertTrue(view(R.id.favorites_recycle_bin_list).isShown());
        // The bin lists the new removal and the seeded 13-day-old one, but not the 15-day-old
        // provider removal.
        assertEquals(new HashSet<>(Arrays.asList(10001, 10006)), new HashSet<>(numbers(view(R.id.favorites_recycle_bin_list))));

        // Kept in the preferences and in the content provider, one row per song.
        waitFor("the removal stored", () -> query("_id=10001 AND action=0") == 1);
        run(500);
        // A count of 1 for any action shows the removal overwrote the song's earlier favourite row
        // instead of adding a second one.
        assertEquals(1, query("_id=10001"));
        assertEquals(1, query("_id=10017 AND action=1"));
        // The preferences hold the same map as JSON, so a substring match finds song 10017 with
        // action 1.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("FAVORITES", 0)
                .getString("favorites_map", "").contains("\"10017\":{\"action\":1"));
        // A fresh model with no preferences reads them back from the content provider.
        RuntimeEnvironment.getApplication().getSharedPreferences("FAVORITES", 0).edit().clear().commit();
        // Clearing mInstance through reflection lets initInstance build a new model, which starts
        // from the emptied preferences and can learn the songs only from the provider during sync.
        Field instance = FavoritesModel.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        FavoritesModel.initInstance(RuntimeEnvironment.getApplication());
        FavoritesModel.instance().sync();
        waitFor("the favourites read back", () -> FavoritesModel.instance().isSongFavorite(10017));
        // The removal comes back as action 0 with tempo and key reset to 0, not the 3 and -1 the
        // song held as a favourite.
        assertPrefs(10001, 0, 0, 0);
        assertTrue(FavoritesModel.instance().isRecentlyRemoved(10001));
        // The 15-day-old removal is still in the map with its original time, yet it does not count
        // as recently removed.
        assertFalse(FavoritesModel.instance().isRecentlyRemoved(10004));
        assertEquals(now - 15 * DAY, FavoritesModel.instance().favorites().get(10004).modTime);
    }

    @Test
    public void favouritesAreSharedAsCsvAndBackedUpToTheChosenDocument() throws Exception {
        playerSettings();
        // 10005 is a removal, yet it is still exported.
        seed("{\"10001\":{\"action\":1,\"modTime\":5,\"preferredTemp\":1,\"preferredTone\":-2},"
                + "\"10003\":{\"action\":1,\"modTime\":6},\"10005\":{\"action\":0,\"modTime\":7}}");
        reachMainScreen();
        tab(com.jalnerex.manager.R.id.favorites_item);
        // Each row is an empty column, then Num, Key, Tempo, Action, ModifiedAt: 10001 with
        // preferredTone -2 and preferredTemp 1 gives ",10001,-2,1,1,5", songs without preferences
        // export 0,0, and the removal of 10005 goes out with action 0.
        List<String> rows = Arrays.asList(",10001,-2,1,1,5", ",10003,0,0,1,6", ",10005,0,0,0,7");

        menu(R.id.share_item);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        // Without this flag the receiving app could not read the FileProvider URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Exactly one export exists in files/favorites, and the shared URI must be the one
        // FileProvider builds for it under the sharing authority.
        File[] written = new File(activity.getFilesDir(), "favorites").listFiles();
        assertEquals(1, written.length);
        assertTrue(written[0].getName().matches("AST_Export\\.\\d\\d_\\d\\d_\\d{4}_\\d\\d_\\d\\d\\.csv"));
        assertEquals(FileProvider.getUriForFile(activity, "com.jalnerex.manager.sharing", written[0]), shared);
        assertCsv(rows, read(Uri.fromFile(written[0])));

        // Backup from the menu item to a file, from the toolbar's export button to a content URI.
        File backup = new File(activity.getCacheDir(), "backup.csv");
        // The backup item starts a create-document request, which backUpTo answers with a file
        // URI.
        menu(R.id.backup_item);
        backUpTo(Uri.fromFile(backup));
        assertCsv(rows, read(Uri.fromFile(backup)));
        Toolbar toolbar = view(com.jalnerex.manager.R.id.toolbar_catalog);
        toolbar.getMenu().findItem(R.id.export_item).getActionView().performClick();
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/backup.csv");
        ByteArrayOutputStream documentContent = new ByteArrayOutputStream();
        // Registering an output stream makes the shadow resolver hand it to the app when it opens
        // this URI for writing, so the backup's bytes land in documentContent.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, documentContent);
        backUpTo(document);
        assertCsv(rows, documentContent.toString("UTF-8"));
    }

    @Test
    public void favouritesImportFromSharedOpenedAndViewedFiles() throws Exception {
        playerSettings();
        seed("{\"10001\":{\"action\":1,\"modTime\":5},\"10002\":{\"action\":1,\"modTime\":5}}");
        reachMainScreen();
        tab(com.jalnerex.manager.R.id.favorites_item);

        // Shared CSV, merged: local favourites stay, the file's newer prefs win.
        long created = 1709630400000L;
        // Local 10002 has modTime 5 and the file's row has 9, so the file's Key 1 and Tempo 2 win;
        // 10008 and 10026 are new.
        deliver(new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, file("AST V1 " + created
                + ",Num,Key,Tempo,Action,ModifiedAt\r\n,10002,1,2,1,9\r\n,10008,0,0,1,9\r\n,10026,0,0,1,9\r\n")));
        String page = text(importDialog());
        assertTrue(page, page.contains("Created at " + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(created))));
        assertTrue(page, page.contains("It holds 3 songs of 2 artists: Helena Rusk (2), Black Harbor (1)."));
        // The first next opens the page with the merge or replace choice, left at its default
        // here; the second shows the summary; a third applies the import.
        next();
        page = next();
        assertTrue(page, page.contains("To be added: 2 songs of 1 artist: Helena Rusk (2)."));
        assertTrue(page, page.contains("To be changed: 1 song of 1 artist: Black Harbor (1)."));
        assertFalse(page, page.contains("To be removed"));
        next();
        assertEquals(Arrays.asList(10001, 10002, 10008, 10026), sortedNumbers(view(R.id.favorites_list)));
        // assertPrefs takes tempo before key, so the file's Tempo 2 and Key 1 appear in that
        // order.
        assertPrefs(10002, 1, 2, 1);

        // Opened JSON, replaced: only the file's songs stay.
        menu(R.id.import_item);
        // The import item starts an open-document request; answering it with a file URI feeds the
        // chosen JSON to the same dialog.
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(
                file("{\"10009\":{\"action\":1,\"modTime\":9},\"10026\":{\"action\":1,\"modTime\":9,\"preferredTone\":2}}")));
        run(300);
        page = text(importDialog());
        assertTrue(page, page.contains("The backup has no date."));
        next();
        ((RadioGroup) importDialog().findViewById(R.id.favorites_import_action_selector)).check(R.id.favorites_import_replace_button);
        // Replacing the local 10001, 10002, 10008 and 10026 with the file's 10009 and 10026 gives
        // one addition, three removals, and one change, since 10026 gets preferredTone 2.
        page = next();
        assertTrue(page, page.contains("To be added: 1 song of 1 artist: Ivory Choir (1)."));
        assertTrue(page, page.contains("To be removed: 3 songs of 3 artists: "));
        assertTrue(page, page.contains("To be changed: 1 song of 1 artist: Helena Rusk (1)."));
        next();
        assertEquals(Arrays.asList(10009, 10026), sortedNumbers(view(R.id.favorites_list)));

        // A viewed file that is neither CSV nor JSON shows no dialog and changes nothing.
        deliver(new Intent(Intent.ACTION_VIEW, file("AST V1 5,Num,Key,Tempo,Action,ModifiedAt\r\n,10001,7,0,1,9\r\n")));
        assertNull(importDialog());
        assertFalse(FavoritesModel.instance().hasPendingImport());
        assertEquals(Arrays.asList(10009, 10026), sortedNumbers(view(R.id.favorites_list)));
    }

    @Test
    public void importReadsOnlyWellFormedFilesAndMergesOrReplacesByTime() throws Exception {
        playerSettings();
        // 10001 is an old favourite; 10002 is a removal and 10003 a favourite, both a day old.
        seed("{\"10001\":{\"action\":1,\"modTime\":1000},\"10002\":{\"action\":0,\"modTime\":" + (now - DAY) + "},"
                + "\"10003\":{\"action\":1,\"modTime\":" + (now - DAY) + "}}");
        // A viewed file reaches MainActivity before the app has connected: the dialog waits for the
        // main screen. Lower-case header, values at the ends of their ranges, a repeated song, a
        // blank line.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, file(
                "ast v2  1700000000000,a,b,c,d,e\r\n,1,-6,-7,0,5\r\n,199999,6,7,1,6\r\n,10001,0,0,1,7\r\n,10001,2,3,1,8\r\n\r\n"))).create().get();
        // The created activity replaces the test's activity field; the wait ends once it is a
        // MainActivity showing the import dialog.
        waitFor("the import dialog", () -> activity instanceof MainActivity && importDialog() != null);
        // SongPreferences takes tempo, key, action, modTime: the row ",1,-6,-7,0,5" has Key -6 and
        // Tempo -7, so it becomes (-7, -6, 0, 5). Of the two rows for 10001 only the second, (3,
        // 2, 1, 8), is kept, and the blank line adds nothing, so three songs remain.
        com.carrotsearch.hppc.IntObjectMap<SongPreferences> pending = FavoritesModel.instance().getPendingImportFavorites();
        assertEquals(3, pending.size());
        assertEquals(new SongPreferences(-7, -6, 0, 5), pending.get(1));
        assertEquals(new SongPreferences(7, 6, 1, 6), pending.get(199999));
        assertEquals(new SongPreferences(3, 2, 1, 8), pending.get(10001));
        // The left button on the first page drops the pending import without applying it, so
        // 199999 never becomes a favourite.
        importDialog().findViewById(R.id.favorites_import_left_button).performClick();
        run(300);
        assertFalse(FavoritesModel.instance().hasPendingImport());
        assertFalse(FavoritesModel.instance().isSongFavorite(199999));

        String header = "AST V1 5,Num,Key,Tempo,Action,ModifiedAt\r\n";
        // Each row breaks one rule: Num 0 or 200000 outside 1 to 199999, Key -7, Tempo 8 or -8,
        // Action 2, a missing column, or a non-numeric Key. A file whose only row is bad shows no
        // dialog.
        for (String bad : new String[]{",0,0,0,1,9", ",200000,0,0,1,9", ",10001,-7,0,1,9", ",10001,0,8,1,9",
                ",10001,0,-8,1,9", ",10001,0,0,2,9", ",10001,0,0,1", ",10001,x,0,1,9"}) {
            deliver(new Intent(Intent.ACTION_VIEW, file(header + bad + "\r\n")));
            assertNull(bad, importDialog());
        }
        // Also refused: an unknown version, a row with no header, truncated JSON and an empty
        // file.
        for (String bad : new String[]{"AST V0 5,Num,Key,Tempo,Action,ModifiedAt\r\n", ",10001,0,0,1,9\r\n", "{\"10001\":", ""}) {
            deliver(new Intent(Intent.ACTION_VIEW, file(bad)));
            assertNull(bad, importDialog());
        }
        assertFalse(FavoritesModel.instance().hasPendingImport());

        // Merge: an addition beats a local removal, a removal never beats a local addition, and
        // every favourite gets the time of the merge.
        long before = System.currentTimeMillis();
        deliver(new Intent(Intent.ACTION_VIEW, file(header + ",10001,2,0,1,500\r\n,10002,0,0,1,100\r\n"
                + ",10003,0,0,0," + now + "\r\n,10005,0,0,1,100\r\n")));
        next();
        next();
        next();
        // merged is read once and compared with the other songs, so all four must share one time,
        // no earlier than before.
        long merged = FavoritesModel.instance().favorites().get(10001).modTime;
        assertTrue(merged >= before);
        for (int song : new int[]{10001, 10002, 10003, 10005}) {
            assertTrue(FavoritesModel.instance().isSongFavorite(song));
            assertEquals(merged, FavoritesModel.instance().favorites().get(song).modTime);
        }
        assertEquals(0, FavoritesModel.instance().favorites().get(10001).preferredTone);

        // Replace: local favourites end removed just before the file's additions; a removal in the
        // file keeps the newer of both times.
        deliver(new Intent(Intent.ACTION_VIEW, file("{\"10005\":{\"action\":1,\"modTime\":1},"
                + "\"10009\":{\"action\":0,\"modTime\":5},\"10002\":{\"action\":0,\"modTime\":5}}")));
        // The file adds 10005 and removes 10009 and 10002 at time 5; replace is chosen on the
        // second page.
        next();
        ((RadioGroup) importDialog().findViewById(R.id.favorites_import_action_selector)).check(R.id.favorites_import_replace_button);
        next();
        next();
        // 10005 is added again with a fresh time and its prefs reset. 10001, 10002 and 10003 end
        // up removed at replaced - 1; for 10002 the file's removal time 5 loses to that newer
        // time, while 10009, known only from the file, keeps 5.
        long replaced = FavoritesModel.instance().favorites().get(10005).modTime;
        assertTrue(replaced > merged);
        assertPrefs(10005, 1, 0, 0);
        for (int song : new int[]{10001, 10002, 10003}) {
            assertEquals(new SongPreferences(0, 0, 0, replaced - 1), FavoritesModel.instance().favorites().get(song));
        }
        assertEquals(5, FavoritesModel.instance().favorites().get(10009).modTime);
        assertFalse(FavoritesModel.instance().isSongFavorite(10009));
    }

    @Test
    public void googleDriveSettingAsksToSignInAndDriveFavouritesJoinEverySync() throws Exception {
        playerSettings();
        reachMainScreen();
        // Kept because opening settings moves the shared activity field to the settings screen,
        // while the sign-in request is started from the main screen.
        Activity main = activity;
        menu(com.jalnerex.manager.R.id.menu_action_settings);
        assertTrue(activity instanceof SettingsActivity);
        RadioGroup useDrive = view(com.jalnerex.manager.R.id.settings_use_gdrive);
        useDrive.findViewById(R.id.selector_yes).performClick();
        // Choosing yes turns the setting on at once and shows the sign-in notes.
        run(300);
        assertTrue(SettingsModel.instance().useGDrive());
        String notes = text(dialog());
        assertTrue(notes, notes.contains("Sign in to Google") && notes.contains("The app keeps a copy of your favorites"));
        assertTrue(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        assertEquals(main.getString(R.string.common_signin_button_text),
                ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Declining turns the setting back off and moves the selector to no.
        button(DialogInterface.BUTTON_NEGATIVE);
        run(300);
        assertFalse(SettingsModel.instance().useGDrive());
        assertEquals(R.id.selector_no, useDrive.getCheckedRadioButtonId());

        // Sign in sends the sign-in request; a cancelled sign-in turns the setting back off.
        useDrive.findViewById(R.id.selector_yes).performClick();
        run(300);
        button(DialogInterface.BUTTON_POSITIVE);
        // The request is awaited on main, not on the settings screen.
        waitFor("the sign-in request", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(555, signIn.requestCode);
        // A cancelled result turns the setting off and shows the could-not-connect toast.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        run(300);
        assertFalse(SettingsModel.instance().useGDrive());
        assertEquals(main.getString(R.string.could_not_connect_to_google), ShadowToast.getTextOfLatestToast());
        // Points the shared field back at the main screen so the helpers below act on it again.
        activity = main;

        // On an account: the remote favourite is merged in, and the merged map written back.
        ExpandableListView catalog = view(R.id.catalog_list);
        row(catalog, 10001).findViewById(R.id.favorite_image_button).performClick();
        // The remote map holds only 10009; once the helper is set, sync merges it with the local
        // 10001 and writes the union back.
        FakeDrive drive = new FakeDrive();
        drive.put("AST.favoritesV4", "{\"10009\":{\"action\":1,\"modTime\":5}}");
        FavoritesModel.instance().setDriveHelper(new DriveServiceHelper(drive.drive()));
        waitFor("the remote favourite", () -> FavoritesModel.instance().isSongFavorite(10009));
        tab(com.jalnerex.manager.R.id.favorites_item);
        assertEquals(Arrays.asList(10001, 10009), sortedNumbers(view(R.id.favorites_list)));
        waitFor("the merged favourites written", () -> drive.content("AST.favoritesV4").contains("\"10001\":{\"action\":1"));
        tab(com.jalnerex.manager.R.id.catalog_item);
        row(catalog, 10017).findViewById(R.id.favorite_image_button).performClick();
        waitFor("the new favourite written", () -> drive.content("AST.favoritesV4").contains("\"10017\":{\"action\":1"));
        // Both writes went to the one file, so no second file was created.
        assertEquals(1, drive.files.size());
    }

    @Test
    public void driveFileIsCreatedWhenMissingAndNotWrittenAfterAFailedRead() throws Exception {
        // No screen is reached; the model is used directly with one local favourite.
        FavoritesModel.instance().addSong(10001, 0, 0);
        FakeDrive empty = new FakeDrive();
        FavoritesModel.instance().setDriveHelper(new DriveServiceHelper(empty.drive()));
        waitFor("a file created and written", () -> empty.content("AST.favoritesV4").contains("\"10001\""));
        // Creation shows up as a POST whose body names the appDataFolder space.
        assertTrue(empty.requests.toString(), empty.requests.stream().anyMatch(r -> r.contains("appDataFolder") && r.startsWith("POST")));

        FakeDrive failing = new FakeDrive();
        failing.put("AST.favoritesV4", "{\"10009\":{\"action\":1,\"modTime\":5}}");
        // failReads makes media downloads answer 500, while listing still finds the file.
        failing.failReads = true;
        FavoritesModel.instance().setDriveHelper(new DriveServiceHelper(failing.drive()));
        waitFor("the read", () -> failing.requests.stream().anyMatch(r -> r.contains("alt=media")));
        FavoritesModel.instance().addSong(10017, 0, 0);
        run(1000);
        // After a failed read the local map is not uploaded: no request mentions upload, the
        // remote content stays as put, and 10009 is never merged in.
        assertTrue(failing.requests.toString(), failing.requests.stream().noneMatch(r -> r.contains("upload")));
        assertEquals("{\"10009\":{\"action\":1,\"modTime\":5}}", failing.content("AST.favoritesV4"));
        assertFalse(FavoritesModel.instance().isSongFavorite(10009));
    }

    @Test
    public void youtubeButtonFallsBackToTheSearchPage() throws Exception {
        playerSettings();
        reachMainScreen();
        ExpandableListView catalog = view(R.id.catalog_list);
        catalog.expandGroup(group(catalog, 10001));
        run(300);
        catalog.findViewById(R.id.detail_youtube).performClick();
        waitFor("the YouTube page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri uri = intent.getData();
        // Clearing the query leaves the page address; q holds artist and title joined by a plus
        // sign.
        assertEquals("http://www.youtube.com/search", uri.buildUpon().clearQuery().build().toString());
        assertEquals("Amber Lane+Summer Lights", uri.getQueryParameter("q"));
    }

    /** A stand-in for Google Drive's files API: the files of the app-data folder, in memory. */
    private static class FakeDrive extends MockHttpTransport {
        /**
         * File id to file name; ids are f0, f1 and so on, in order of creation.
         */
        final Map<String, String> files = new ConcurrentHashMap<>();
        /**
         * File id to content; an id with no entry reads as empty in content().
         */
        final Map<String, String> contents = new ConcurrentHashMap<>();
        /**
         * Every request as "METHOD url body", searched by the tests.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();
        /**
         * volatile so a change made by the test is seen by whichever thread runs the requests.
         */
        volatile boolean failReads;

        Drive drive() {
            // This object is the transport, so every Drive call reaches buildRequest; no request
            // initializer is set.
            return new Drive.Builder(this, new GsonFactory(), null).setApplicationName("test").build();
        }

        void put(String name, String content) {
            // The id comes from the size before insertion, so with two files the third gets f2;
            // the next line reads size - 1 after the put to land on that same id.
            files.put("f" + files.size(), name);
            contents.put("f" + (files.size() - 1), content);
        }

        String content(String name) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                if (file.getValue().equals(name)) {
                    // Returns "" when the name is unknown or has no content.
                    return contents.getOrDefault(file.getKey(), "");
                }
            }
            return "";
        }

        @Override
        public LowLevelHttpRequest buildRequest(String method, String url) {
            return new MockLowLevelHttpRequest(url) {
                @Override
                public LowLevelHttpResponse execute() throws java.io.IOException {
                    String body = getContentAsString();
                    requests.add(method + " " + url + " " + body);
                    MockLowLevelHttpResponse response = new MockLowLevelHttpResponse().setContentType("application/json");
                    // The id is the path segment after /files, or empty for the collection:
                    // ".../files/f1?alt=media" gives f1, and ".../files?spaces=..." gives "".
                    String id = url.replaceAll("^.*/files/?([^/?]*).*$", "$1");
                    if (url.startsWith("https://upload.test/")) {
                        contents.put(url.substring(20), body);
                        return response.setContent("{}");
                    } else if (url.contains("uploadType=resumable")) {
                        return response.addHeader("Location", "https://upload.test/" + id);
                    } else if (method.equals("POST")) {
                        // A plain POST creates f<n>, named from the metadata JSON, and falls
                        // through to the metadata reply.
                        id = "f" + files.size();
                        files.put(id, body.replaceAll("^.*\"name\":\"([^\"]*)\".*$", "$1"));
                    } else if (id.isEmpty()) {
                        StringBuilder list = new StringBuilder();
                        for (String f : files.keySet()) {
                            list.append(list.length() > 0 ? "," : "").append("{\"id\":\"").append(f)
                                    .append("\",\"name\":\"").append(files.get(f)).append("\"}");
                        }
                        // Only lists that ask for the appDataFolder space see the files; any other
                        // list is empty.
                        return response.setContent(url.contains("spaces=appDataFolder") ? "{\"files\":[" + list + "]}" : "{\"files\":[]}");
                    } else if (url.contains("alt=media")) {
                        return failReads ? response.setStatusCode(500) : response.setContent(contents.get(id));
                    }
                    // Metadata for an id, also returned as the reply to a create.
                    return response.setContent("{\"id\":\"" + id + "\",\"name\":\"" + files.get(id) + "\"}");
                }
            };
        }
    }

    /**
     * commit writes synchronously, so the map is in place before the next step reads the
     * preferences.
     */
    private static void seed(String favorites) {
        RuntimeEnvironment.getApplication().getSharedPreferences("FAVORITES", 0).edit()
                .putString("favorites_map", favorites).commit();
    }

    private static Uri file(String content) throws Exception {
        // createTempFile gives each call its own name in the cache dir; the content is UTF-8 and
        // the URI uses the file scheme.
        File file = File.createTempFile("favorites", ".txt", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    private static String read(Uri uri) throws Exception {
        // Reading through the content resolver serves both file URIs and the URIs the shadow
        // resolver knows.
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void assertCsv(List<String> rows, String csv) {
        // The -1 limit keeps the empty string after the final CRLF: "H\r\nA\r\nB\r\n" splits to H,
        // A, B, "", so removing that last element checks that the file ends with CRLF.
        List<String> lines = new ArrayList<>(Arrays.asList(csv.split("\r\n", -1)));
        assertTrue(csv, lines.remove(0).matches("AST V1 \\d+,Num,Key,Tempo,Action,ModifiedAt"));
        assertEquals("", lines.remove(lines.size() - 1));
        // The set comparison ignores row order, and the size check catches duplicated rows.
        assertEquals(new HashSet<>(rows), new HashSet<>(lines));
        assertEquals(rows.size(), lines.size());
    }

    /**
     * The order is action, tempo, key, while the SongPreferences constructor takes tempo first.
     */
    private static void assertPrefs(int song, int action, int tempo, int key) {
        SongPreferences prefs = FavoritesModel.instance().favorites().get(song);
        assertNotNull(prefs);
        assertEquals(action, prefs.action);
        assertEquals(tempo, prefs.preferredTemp);
        assertEquals(key, prefs.preferredTone);
    }

    private static int query(String selection) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(FavoritesContentProvider.CONTENT_URI, null, selection, null, null)) {
            // Counts the provider rows matching the selection; try-with-resources closes the
            // cursor.
            return cursor.getCount();
        }
    }

    private void backUpTo(Uri uri) throws Exception {
        // Needs a create-document request already started by the step before, and each call
        // consumes it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("text/csv", request.getType());
        assertTrue(request.getStringExtra(Intent.EXTRA_TITLE).startsWith("AST_Backup."));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Hands a file to the running MainActivity as Android does to a singleTask activity. */
    private void deliver(Intent intent) throws Exception {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
        run(300);
    }

    private Dialog importDialog() {
        DialogFragment fragment = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("FAVORITES_IMPORT_DIALOG");
        // Null while no import dialog is shown, which is how the tests detect a refused file or a
        // finished import.
        return fragment == null ? null : fragment.getDialog();
    }

    /** Presses the import dialog's right button and returns the texts of the page it leads to. */
    private String next() throws Exception {
        importDialog().findViewById(R.id.favorites_import_right_button).performClick();
        run(500);
        // After the last page the dialog is gone, so "" is returned.
        return importDialog() == null ? "" : text(importDialog());
    }

    private static Dialog dialog() {
        // The most recent dialog shown, whether or not it is still open.
        return ShadowDialog.getLatestDialog();
    }

    private void button(int which) throws Exception {
        ((AlertDialog) dialog()).getButton(which).performClick();
        run(300);
    }

    private void tab(int item) throws Exception {
        ((BottomNavigationView) view(com.jalnerex.manager.R.id.bottom_navigation)).setSelectedItemId(item);
        run(500);
    }

    private void menu(int item) throws Exception {
        Toolbar toolbar = view(com.jalnerex.manager.R.id.toolbar_catalog);
        // performIdentifierAction returns true only when the item is found and handled, so a
        // missing menu item fails here.
        assertTrue(toolbar.getMenu().performIdentifierAction(item, 0));
        run(300);
    }

    /** The song's row as the list shows it, scrolled into view. */
    private View row(ExpandableListView list, int song) throws Exception {
        int group = group(list, song);
        // Selecting the group scrolls the list so that its row is among the laid-out children.
        list.setSelectedGroup(group);
        run(200);
        // The list keeps children only for visible rows, so the child index is the flat position
        // minus the first visible one: flat position 12 with 10 first visible gives child 2.
        return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group))
                - list.getFirstVisiblePosition());
    }

    private static List<Integer> sortedNumbers(ExpandableListView list) {
        List<Integer> numbers = numbers(list);
        // A null comparator sorts in natural, ascending order.
        numbers.sort(null);
        return numbers;
    }

    /** Every text shown under the view, one a line. */
    private static String text(Object root) {
        // A dialog is searched from its window's decor view; any other root must be a View.
        View view = root instanceof Dialog ? ((Dialog) root).getWindow().getDecorView() : (View) root;
        if (view instanceof TextView) {
            // Hidden texts are skipped; buttons are TextViews too, so their labels are included.
            return view.isShown() ? ((TextView) view).getText() + "\n" : "";
        }
        StringBuilder result = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup adds nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            result.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return result.toString();
    }
}
