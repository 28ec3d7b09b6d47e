/*
 * Launches the app through Launcher and starts the preview the way the GL surface would. It then
 * prints the app's visible views and draws the decor view into a PNG, asserting nothing.
 */
package com.android.vhs.camera;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its launcher would, prints the controls it shows and saves the screen as
 * target/screen.png. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        RecordingActivity_ activity = Launcher.launch().get();
        // No GL surface is created under Robolectric, so the renderer's creation callback is
        // called by hand. Idling the main looper afterwards runs the work it posts before the
        // screen is read.
        activity.renderer.onSurfaceCreated(null, null);
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        System.out.println("State: " + activity.state + ", shown:");
        printShown(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printShown(View view) {
        // Ids of the app's own resources have 0x7f in the top byte, so framework ids (0x01) and
        // views with no id (-1 gives 0xff) are skipped. isShown also requires every ancestor to be
        // visible.
        if (view.isShown() && view.getId() >>> 24 == 0x7f) {
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printShown(((ViewGroup) view).getChildAt(i));
        }
    }
}
