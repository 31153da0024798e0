/*
 * Starts the local API server, opens the launcher activity under Robolectric and follows it to
 * whichever activity it hands over to. It then prints the visible texts of that screen and renders
 * the screen to a PNG file. The text walk and the drawing both start from the screen's decor view,
 * after the main looper has been idled so that posted UI work has already run. The server is
 * stopped at the end.
 */
package com.veltavik.numarasorgulama;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavik.numarasorgulama.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import apistub.ApiServer;

/**
 * The app's start (see README): the API stand-in on a free loopback port, and the launcher opened
 * with Robolectric as the host. It prints what the screen shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer server = TestSupport.startApi("1");
        System.out.println("API stand-in: " + App.getInstance().getApiUrl());
        // setup() runs the activity through create, start and resume, so a redirect the launcher
        // makes while being created is already recorded when getNextStartedActivity is read.
        Activity screen = Robolectric.buildActivity(AppActivity.class).setup().get();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Both conditions are needed: a launcher that stays open keeps its own screen, and one
        // that finishes without starting anything leaves nothing to follow.
        if (screen.isFinishing() && next != null) {
            // the launcher handed over, as to the consent screen on a first start
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        // Runs the tasks the new screen posted to the main thread, so the printed text and the
        // picture show the settled screen.
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        print(root);
        // The bitmap matches the decor view's laid-out size, and ARGB_8888 keeps full colour with
        // alpha; under the NATIVE graphics mode the draw call below renders real pixels into it.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The target directory is resolved against the working directory and must already exist,
        // otherwise FileOutputStream throws FileNotFoundException.
        File file = new File("target", "screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value is ignored for PNG, which is lossless.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
        server.stop();
    }

    /**
     * Depth-first walk that prints the text of each visible TextView and skips empty texts. A view
     * that is not VISIBLE returns at once with its whole subtree, so texts inside a GONE or
     * INVISIBLE container are never printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // The instanceof test in the loop condition ends the loop at once for a leaf view, so only
        // ViewGroups recurse into their children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
