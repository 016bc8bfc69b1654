package com.jalnerex.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start here, where Robolectric is its host: the application from the manifest, its
 * launcher activity, the main looper running; it follows the app from screen to screen and writes
 * a PNG of each screen it reaches to target/screens. Kept out of the test run: `mvn test -Dtest=Launcher`.
 */
public class Launcher extends AppTest {
    @Test
    public void runTheApp() throws Exception {
        launch();
        Activity shown = null;
        int screens = 0;
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            run(1500);
            if (activity instanceof MainActivity) {
                run(3000);
                save(activity, ++screens);
                return;
            }
            if (activity != shown) {
                shown = activity;
                save(shown, ++screens);
            }
        }
    }

    private static void save(Activity activity, int number) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + number + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + number + ": " + file);
    }
}
