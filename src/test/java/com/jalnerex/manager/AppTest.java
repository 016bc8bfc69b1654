package com.jalnerex.manager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jalnerex.libcommon.db.SongInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as Android does, against the player stand-in: the application from the manifest,
 * then its launcher activity, following every activity it starts. The app's singletons are
 * static, so they are dropped after each test, and the player is disconnected.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Activity activity;
    private ActivityController<? extends Activity> controller;
    private static File settingsFile;

    @Before
    public void pauseChoreographer() {
        // Frames run only when the clock moves, so endless progress animations can't spin idle().
        ShadowChoreographer.setPaused(true);
        System.clearProperty("player.stub.config");
        settingsFile = null;
    }

    @After
    public void dropApp() throws Exception {
        com.jalnerex.manager.player.PlayerService.instance().disconnect();
        com.jalnerex.libcommon.db.DBService.instance().closeDatabase();
        String[][] statics = {
                {"com.jalnerex.libcommon.models.GenresModel", "mInstance"},
                {"com.jalnerex.libcommon.db.DBService", "mInstance"},
                {"com.jalnerex.libcommon.db.CachedSearchSongService", "mInstance"},
                {"com.jalnerex.libcommon.db.FavoritesDBService", "mInstance"},
                {"com.jalnerex.libcommon.models.FavoritesModel", "mInstance"},
                {"com.jalnerex.libcommon.SongPreferencesService", "mInstance"},
                {"com.jalnerex.libcommon.adapters.EnabilityDelegate", "sInstance"},
                {"com.jalnerex.libcommon.AstApplication", "favoritesRemovalDialog"},
                {"com.jalnerex.libcommon.AstApplication", "favoritesImportDialog"},
                {"com.jalnerex.manager.settings.SettingsModel", "mInstance"},
                {"com.jalnerex.manager.player.PlayerService", "mInstance"},
                {"com.jalnerex.manager.player.PlayerReserveModel", "mInstance"},
                {"com.jalnerex.manager.player.PlayerFragment", "lastCallSong"},
        };
        for (String[] s : statics) {
            Field field = Class.forName(s[0]).getDeclaredField(s[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Points the player stand-in at its default settings with these lines added. Within a test the
     * same file is rewritten, so a connected stand-in notices the change.
     */
    protected static void playerSettings(String... lines) throws Exception {
        String folder = new File("stubs/player").getAbsolutePath();
        String settings = new String(Files.readAllBytes(Paths.get(folder, "player.conf")), StandardCharsets.UTF_8)
                + "\nsongs=" + folder + "/songs.db\nalternatives=" + folder + "/alternatives.txt\n"
                + String.join("\n", lines) + "\n";
        if (settingsFile == null) {
            settingsFile = File.createTempFile("player", ".conf");
            settingsFile.deleteOnExit();
        }
        Files.write(settingsFile.toPath(), settings.getBytes(StandardCharsets.UTF_8));
        System.setProperty("player.stub.config", settingsFile.getPath());
    }

    /** Starts the manifest's launcher activity. */
    protected void launch() throws Exception {
        start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** Creates the activity the intent names; a finished current activity is destroyed, as Android does. */
    private void start(Intent intent) throws Exception {
        if (controller != null && activity.isFinishing()) {
            controller.pause().stop().destroy();
        }
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
    }

    /** Destroys the current activity and creates it again from its saved state, as a turned screen does. */
    protected void recreate() {
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state);
        activity = controller.get();
    }

    /**
     * Lets the app run, its clock in step with the real one, for the given time. An activity that
     * the current one starts is created and becomes the current one.
     */
    protected void run(long millis) throws Exception {
        for (long t = 0; t < millis; t += 50) {
            step();
        }
    }

    private void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(20);
        Intent next = activity == null ? null : shadowOf(activity).peekNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(activity.getPackageName())) {
            start(shadowOf(activity).getNextStartedActivity());
        }
    }

    /** Starts the app against the stand-in's settings and waits for the main screen and its songs. */
    protected void reachMainScreen() throws Exception {
        launch();
        waitFor("the main screen", () -> activity instanceof MainActivity && view(R.id.player_frame) != null
                && com.jalnerex.libcommon.db.DBService.instance().dbStatus().status()
                == com.jalnerex.libcommon.db.SearchableSongService.Status.READY);
        run(500);
    }

    /** Runs the app until the condition holds, failing after 30 s of real time. */
    protected void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            step();
        }
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The numbers of a song list's songs, in its order. */
    protected static List<Integer> numbers(ExpandableListView list) {
        List<Integer> numbers = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            numbers.add(((SongInfo) adapter.getGroup(i)).mNumber);
        }
        return numbers;
    }

    /** The position of the song in a song list. */
    protected static int group(ExpandableListView list, int song) {
        int group = numbers(list).indexOf(song);
        if (group < 0) {
            fail("No song " + song + " in the list");
        }
        return group;
    }

    protected boolean shown(int id) {
        View view = view(id);
        return view != null && view.isShown() && view.getAlpha() > 0f;
    }

    /** Runs the action and tells whether it asked for System.exit, which is refused. */
    @SuppressWarnings("removal")
    protected static boolean asksToExit(Runnable action) {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException e) {
            return "exit".equals(e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
    }
}
