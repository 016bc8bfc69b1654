/*
 * Checks under Robolectric that the application class taken from the manifest is AstManager. It
 * also checks that a freshly created StartActivity starts in its scanning state, with the scanning
 * text shown and the circular progress bar spinning indeterminately.
 */
package com.jalnerex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTest {
    @Test
    public void theApplicationStartsAndTheStartScreenShowsItsFirstState() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AstManager);
        // Only create() is run, so the assertions see the state set up during onCreate, before
        // start or resume.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).create().get();
        assertEquals(start.getString(R.string.start_activity_scanning),
                ((TextView) start.findViewById(R.id.start_activity_state_text)).getText().toString());
        assertTrue(((CircularProgressBar) start.findViewById(R.id.start_activity_progress_bar)).getIndeterminateMode());
    }
}
