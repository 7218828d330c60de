/*
 * Starts the family server, points the app at it through system properties, and only then runs its
 * own test method through JUnit so that Robolectric supplies the Android environment; the exit
 * code tells whether the screen was saved.
 */
package com.calnerix.parivar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import familyserver.FamilyServer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the server replacement on port 18741 (or the first argument), then the app against it in
 * Robolectric as the launcher does (ActMainActivity, with UtiApp as the application from the
 * manifest), and saves its first screen as target/start.png. Not a test: its name keeps it out of
 * the test run; README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) throws Exception {
        FamilyServer server = new FamilyServer();
        // A port argument of 0 lets the system pick a free port; the URLs below use server.port(),
        // the port actually bound, so they stay right either way.
        server.start(Integer.parseInt(args.length > 0 ? args[0] : "18741"));
        System.setProperty("parivar.siteUrl", "http://127.0.0.1:" + server.port() + "/parivar/");
        System.setProperty("parivar.photoHost", "http://127.0.0.1:" + server.port() + "/app/");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Going through JUnitCore rather than calling start() directly is what applies the
        // @RunWith runner and the native graphics mode.
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ActMainActivity activity = Robolectric.buildActivity(ActMainActivity.class).setup().get();
        // Runs the work posted while the activity started, so the decor view is laid out and has a
        // non-zero size before it is drawn.
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory; if target does not exist there, FileOutputStream
        // throws and the run exits with 1.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen saved to " + png.getAbsolutePath());
    }
}
