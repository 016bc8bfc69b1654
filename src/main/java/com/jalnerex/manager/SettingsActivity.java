/*
 * Hosts the settings fragment under a custom toolbar and sizes its layout from window insets. A
 * status-bar placeholder takes the status bar's height, and the root is padded for the other
 * system bars. The disconnect and quit menu items end the activity with RESULT_OK and an intent
 * whose INTENT_KEY_ACTION extra holds ACTION_DISCONNECT or ACTION_QUIT. The toolbar's back arrow
 * just finishes without setting a result.
 */
package com.jalnerex.manager;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toolbar;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import com.jalnerex.manager.settings.SettingsFragment;

public class SettingsActivity extends FragmentActivity
{
    /**
     * The launching activity reads this extra from the result intent and compares it with the two
     * action values below.
     */
    public final static String INTENT_KEY_ACTION = "action";
    public static final int ACTION_DISCONNECT = 1;
    public static final int ACTION_QUIT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Sets the placeholder's height to the top status-bar inset; for example, an inset of 63
        // px makes it 63 px tall. The insets are returned unconsumed, so the root listener still
        // receives them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.statusbar_placeholder),
                (v, windowInsets) -> {
                    Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());

                    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                    layoutParams.height = systemInsets.top;
                    v.setLayoutParams(layoutParams);

                    return windowInsets;
                }
        );

        Toolbar toolbar = findViewById(R.id.toolbar_settings);
        setActionBar(toolbar);
        toolbar.setTitle(getString(R.string.settings_fragment_title));
        toolbar.setNavigationIcon(R.drawable.ic_back_white);
        toolbar.setNavigationOnClickListener(
                v -> finish()
        );

        // Top padding stays 0 because the placeholder already covers the status bar. Left, right
        // and bottom padding keep content clear of the other system bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_settings),
                (v, windowInsets) -> {

                    Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

                    v.setPadding(systemInsets.left, 0, systemInsets.right, systemInsets.bottom);
                    return windowInsets;
                }
        );

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.content_fragment_settings, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both actions are reported back to the caller through the result rather than handled
        // here.
        if (id == R.id.menu_action_disconnect) {
            setActionAsResult(ACTION_DISCONNECT);
            return true;
        } else if (id == R.id.menu_action_quit) {
            setActionAsResult(ACTION_QUIT);
            return true;
        }
        // Any other item falls back to default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The result is set before finish(), which delivers it to the activity that launched this one.
     */
    private void setActionAsResult(int action) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(INTENT_KEY_ACTION, action);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
