package com.prisalor.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import backend.BackendServer;

import com.prisalor.AppTestCase;
import com.prisalor.common.activities.CommonFragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The README's start: the backend stand-in with its seed data (-Dseed=FILE for another), then the app as a
 * user opens it: MainActivity, its first screen's texts, a screenshot in target/, and the screen it opens
 * next (after the onboarding of a first run).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Override
    protected String seedFile() {
        // Passing -Dseed=FILE overrides the seed file; without it the default is used.
        return System.getProperty("seed", super.seedFile());
    }

    @Test
    public void start() throws Exception {
        System.out.println("Backend stand-in at " + server.getBaseUrl() + " with " + seedFile());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The first screen has come up once it shows more than one text or has already
                // started another screen.
                return texts(main).size() > 1 || org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        settle();
        show("First screen", main);
        // a first run walks the onboarding as a user who skips its offers
        for (String button : new String[]{"Get started", "Skip", "Not now"}) {
            if (findText(main.getWindow().getDecorView(), button) != null) {
                click(main, button);
            }
        }
        Intent next = nextStarted(main);
        // Null when the main activity started nothing after the onboarding.
        if (next != null) {
            show("Then " + next.getStringExtra("TAB_FRAGMENT"), open(next));
        }
    }

    private static void show(String title, Activity activity) throws Exception {
        System.out.println(title + ": " + texts(activity));
        View root = activity.getWindow().getDecorView();
        // A fixed 480 by 800 layout makes every screenshot the same size, whatever the device
        // configuration.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, "First screen" becomes target/screenshot-first-screen.png. The target
        // directory must exist, or opening the file throws.
        String file = "target/screenshot-" + title.replaceAll("[^A-Za-z0-9]+", "-").toLowerCase() + ".png";
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file);
    }
}
