/*
 * Checks the drawing screen of tab 2 pixel by pixel. It renders the view into a white bitmap and
 * counts exact colours. It also sends touches straight into the view to toggle orientation, pan
 * and pinch-zoom, reading the view's private fields by reflection. The last test taps the share
 * area and follows the chooser to the JPEG written under files/images.
 */
package com.calnerix.parivar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CanvasTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        server();
        setPref("LOCALE", "en");
    }

    static View treeView(ActCanvas canvas) {
        // The drawing view is the first child of the activity's content frame.
        return ((ViewGroup) canvas.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The drawing as the screen shows it; saved under target/ to be looked at. */
    static Bitmap picture(View view, String name) throws Exception {
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        // The path is relative to the working directory, so target/ has to exist.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Only exact ARGB matches count, so blended edge pixels do not.
                if (bitmap.getPixel(x, y) == color) n++;
            }
        }
        return n;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void drawTheTreeOfTheChosenFamily() throws Exception {
        join("111111111", "kapoor");
        join("222222222", "nehru");
        ActCanvas canvas = (ActCanvas) tab(startApp(), 2);
        // Both joined families are offered.
        assertEquals(2, latestDialog().getListView().getAdapter().getCount());
        choose(0);
        Bitmap drawn = picture(treeView(canvas), "canvas-vertical");
        // Each of the four colours appears at least once in the render.
        assertTrue(count(drawn, Color.rgb(30, 32, 255)) > 0);
        assertTrue(count(drawn, Color.rgb(255, 20, 147)) > 0);
        assertTrue(count(drawn, Color.rgb(0, 100, 0)) > 0);
        assertTrue(count(drawn, Color.parseColor("#57427A")) > 0);
    }

    @Test
    public void turnPanAndZoom() throws Exception {
        join("111111111", "kapoor");
        View tree = treeView((ActCanvas) tab(startApp(), 2));
        touch(tree, MotionEvent.ACTION_DOWN, 250, 50);
        // Each press at (250, 50) flips isVerticalTree: the first turns it false, the next back to
        // true.
        assertFalse((boolean) ReflectionHelpers.getField(tree, "isVerticalTree"));
        picture(tree, "canvas-horizontal");
        touch(tree, MotionEvent.ACTION_UP, 250, 50);
        touch(tree, MotionEvent.ACTION_DOWN, 250, 50);
        assertTrue((boolean) ReflectionHelpers.getField(tree, "isVerticalTree"));
        touch(tree, MotionEvent.ACTION_UP, 250, 50);

        touch(tree, MotionEvent.ACTION_DOWN, 200, 300);
        touch(tree, MotionEvent.ACTION_MOVE, 80, 250);
        touch(tree, MotionEvent.ACTION_UP, 80, 250);
        // A drag from (200, 300) to (80, 250) moves by 80 - 200 = -120 and 250 - 300 = -50.
        assertEquals(-120f, (float) ReflectionHelpers.getField(tree, "translateX"), 0.01f);
        assertEquals(-50f, (float) ReflectionHelpers.getField(tree, "translateY"), 0.01f);
        picture(tree, "canvas-panned");

        for (int i = 0; i < 3; i++) pinch(tree, 20, 400);
        // Each spread widens the span twentyfold, yet the scale stays at 5 after three of them.
        // Eight squeezes, each to 0.6 of the span, bring it down to 1 and no lower.
        assertEquals(5f, (float) ReflectionHelpers.getField(tree, "scaleFactor"), 0.01f);
        for (int i = 0; i < 8; i++) pinch(tree, 300, 180);
        assertEquals(1f, (float) ReflectionHelpers.getField(tree, "scaleFactor"), 0.01f);
    }

    /** Two fingers on the drawing, moved from one distance apart to another. */
    static void pinch(View view, float from, float to) {
        long start = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[0].id = 0;
        fingers[1].id = 1;
        // The span passes through its midpoint, so each pinch has three moves; a 20 to 400 pinch
        // passes 210.
        float[] spans = {from, (from + to) / 2, to};
        view.dispatchTouchEvent(fingers(start, MotionEvent.ACTION_DOWN, fingers, 1, from));
        // Pointer index 1 is shifted into the action so the event names the second finger.
        view.dispatchTouchEvent(fingers(start, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, 2, from));
        for (float span : spans) view.dispatchTouchEvent(fingers(start, MotionEvent.ACTION_MOVE, fingers, 2, span));
        view.dispatchTouchEvent(fingers(start, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, 2, to));
        view.dispatchTouchEvent(fingers(start, MotionEvent.ACTION_UP, fingers, 1, to));
    }

    static MotionEvent fingers(long start, int action, MotionEvent.PointerProperties[] fingers, int count, float span) {
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The fingers sit symmetrically about (160, 250), span apart; span 20 puts them at x 150
        // and 170.
        at[0].x = 160 - span / 2;
        at[0].y = 250;
        at[1].x = 160 + span / 2;
        at[1].y = 250;
        // After the coordinates come metaState 0, buttonState 0, precisions 1, device 0, edge
        // flags 0, source 0 and flags 0.
        return MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void shareTheDrawingAsAnImage() throws Exception {
        // Marks external storage as mounted for the share step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        join("111111111", "kapoor");
        ActCanvas canvas = (ActCanvas) tab(startApp(), 2);
        // The screen has shown the drawing before the share icon can be touched.
        picture(treeView(canvas), "canvas-before-share");
        // The press lands at (40, 50), and the confirmation dialog it brings up is accepted.
        touch(treeView(canvas), MotionEvent.ACTION_DOWN, 40, 50);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The share goes through a chooser, which carries the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calnerix.parivar.provider", image.getAuthority());
        // The shared file is the same files/images temp file that CropActivity writes crops to.
        File shared = new File(new File(app().getFilesDir(), "images"), UtiPhotoUpload.TEMP_PHOTO_FILE);
        assertTrue(image.getPath().endsWith(UtiPhotoUpload.TEMP_PHOTO_FILE));
        Bitmap jpeg = BitmapFactory.decodeFile(shared.getPath());
        // The JPEG must be wider than 320 and taller than 100 pixels.
        assertTrue(jpeg.getWidth() + "x" + jpeg.getHeight(), jpeg.getWidth() > 320 && jpeg.getHeight() > 100);
    }
}
