package com.jalnerex.manager;

import android.app.Activity;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * AppTest for tests that go on from the main screen: Android destroys a finished activity, AppTest
 * leaves it alive, and the finished start screen would still react to the database (its reading
 * step starts a main screen again when the database closes), so it is destroyed here.
 */
public abstract class MainScreenTest extends AppTest {
    private ActivityController<StartActivity> startScreen;

    @Override
    protected void launch() throws Exception {
        startScreen = Robolectric.buildActivity(StartActivity.class, RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup();
        activity = startScreen.get();
    }

    @Override
    protected void reachMainScreen() throws Exception {
        super.reachMainScreen();
        startScreen.pause().stop().destroy();
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
