/*
 * Follows a member photo from the gallery pick through CropActivity to the test server and the
 * device, starting from the tree's profile dialog and from the photo management screen. It also
 * checks the background sync that downloads photos changed on the server. setUp joins family
 * 111111111, sets the viewer's identity and makes a fake gallery Uri return a 120×80 PNG. Each
 * test then delivers that Uri by hand as the result of the picker request.
 */
package com.calnerix.parivar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import com.calnerix.parivar.crop.CropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends AppTest {

    /**
     * Request code under which the picked picture's result is delivered to both the tree and the
     * photo screen.
     */
    static final int MANAGE_DP = 9;
    Uri picked = Uri.parse("content://media/external/images/media/1");

    @Before
    public void setUp() throws Exception {
        server();
        setPref("LOCALE", "en");
        join("111111111", "kapoor");
        setPref("FAMILY_SUMMARY", "111111111_kapoor_kapoor_0_411111_7");
        setPref("YOUR_IDENTITY", "111111111106");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A phone has its storage mounted; Robolectric starts without.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Opening the picked Uri yields fresh PNG bytes every time. Any other content Uri has no
        // supplier, which aPictureThatCannotBeReadIsReported relies on.
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png(120, 80)));
    }

    /** A picture, wider than high, as the gallery would hand it over. */
    static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 is ignored and the pixels stay exact.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Crops the picture handed to CropActivity, as the user's OK does. */
    static void crop() {
        CropActivity crop = next(CropActivity.class);
        tap(crop, R.string.ok);
    }

    static void waitForUpload(String memberId) throws InterruptedException {
        // The upload is asynchronous. The method first waits for the server to hold
        // familyId/memberId.jpg and for the app to return a stored photo for that member. It then
        // checks that the 120×80 picture arrived as an 80×80 square.
        waitFor(() -> server.photos.containsKey("111111111/" + memberId + ".jpg"));
        waitFor(() -> UtiUtility.getPhoto(Integer.parseInt(memberId)) != null);
        Bitmap stored = BitmapFactory.decodeByteArray(server.photos.get("111111111/" + memberId + ".jpg"), 0,
            server.photos.get("111111111/" + memberId + ".jpg").length);
        assertEquals(80, stored.getWidth());
        assertEquals(80, stored.getHeight());
    }

    @Test
    public void changeAMembersPhotoFromTheProfile() throws Exception {
        ActShowTree tree = (ActShowTree) tab(startApp(), 1);
        // Row 2 opens the profile of member 105, whose photo the test later expects on the server.
        TreeTest.tapRow(tree, 2);
        shadowOf(latestDialog()).getView().findViewById(R.id.photo1).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        deliver(tree, MANAGE_DP, new Intent().setData(picked));
        crop();
        waitForUpload("105");
    }

    @Test
    public void aPictureThatCannotBeReadIsReported() throws Exception {
        ActShowTree tree = (ActShowTree) tab(startApp(), 1);
        TreeTest.tapRow(tree, 2);
        shadowOf(latestDialog()).getView().findViewById(R.id.photo1).performClick();
        // No stream is registered for this Uri, so reading it fails. The "Error on crop" message
        // must then appear without OK ever being tapped.
        deliver(tree, MANAGE_DP, new Intent().setData(Uri.parse("content://media/external/images/media/404")));
        next(CropActivity.class);
        waitFor(() -> String.valueOf(dialogMessage()).startsWith("Error on crop"));
    }

    @Test
    public void manageThePhotosOfAnyMember() throws Exception {
        ActShowTree tree = (ActShowTree) tab(startApp(), 1);
        // A crop for 105 from the profile, left with Back, takes no part in the next crop.
        TreeTest.tapRow(tree, 2);
        shadowOf(latestDialog()).getView().findViewById(R.id.photo1).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        deliver(tree, MANAGE_DP, new Intent().setData(picked));
        next(CropActivity.class).onBackPressed();
        tree.findViewById(R.id.manageImage).performClick();
        // Entry 3 of the manage menu opens ActManagePhoto, which must list all seven members.
        choose(3);
        ActManagePhoto photos = next(ActManagePhoto.class);
        ListView list = (ListView) photos.findViewById(R.id.list_photo);
        assertEquals(7, list.getAdapter().getCount());
        int ritu = -1;
        // The row of member 107 is found by its id, so the test does not depend on the list order.
        for (int i = 0; i < 7; i++) if (((EntContact) list.getAdapter().getItem(i)).getID() == 107) ritu = i;
        list.performItemClick(null, ritu, 0);
        // Discards the picker intent this click started; its result is delivered by hand just
        // after.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        deliver(photos, MANAGE_DP, new Intent().setData(picked));
        crop();
        waitForUpload("107");
        assertFalse(server.photos.containsKey("111111111/105.jpg"));
        // A freshly built row for the member must now carry a BitmapDrawable.
        View row = list.getAdapter().getView(ritu, null, list);
        assertTrue(((android.widget.ImageView) row.findViewById(R.id.memberImage)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
    }

    @Test
    public void photoSyncBringsAServerPhotoToThisDevice() throws Exception {
        // Puts photo 103 on the server as if another device had uploaded it.
        server.page("addPhoto.php", TreeTest.form("filename", "103.jpg", "familyId", "111111111",
            "image", Base64.encodeToString(png(60, 60), Base64.DEFAULT)));
        UtiSimpleIntentService service = Robolectric.buildIntentService(UtiSimpleIntentService.class).create().get();
        // Calling onHandleIntent directly runs one sync pass from the test thread, without waiting
        // for the alarm.
        service.onHandleIntent(new Intent());
        File synced = new File(service.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "103.jpg");
        assertTrue(synced.exists());
        assertNotNull(BitmapFactory.decodeFile(synced.getPath()));
        // LAST_PHOTO_TIMESTAMP holds a time, a dash and a count. After a pass where every photo
        // decoded the count is 0, and aPhotoThatFailsToDownloadIsTriedAgain sees 1 after one bad
        // photo.
        assertTrue(pref("LAST_PHOTO_TIMESTAMP").endsWith("-0"));

        // Both photos change later; the one listed first is the newer, and the second is still
        // newer than the last sync.
        server.page("addPhoto.php", TreeTest.form("filename", "105.jpg", "familyId", "111111111",
            "image", Base64.encodeToString(png(60, 60), Base64.DEFAULT)));
        service.onHandleIntent(new Intent());
        long last = Long.parseLong(pref("LAST_PHOTO_TIMESTAMP").split("-")[0]);
        // The server's per-photo change times are set through reflection, so both photos can be
        // placed after the last sync time: 103 at last + 20000 and 105 at last + 10000.
        java.util.Map<String, Long> times = org.robolectric.util.ReflectionHelpers.getField(server, "photoTimes");
        server.photos.put("111111111/103.jpg", png(40, 40));
        server.photos.put("111111111/105.jpg", png(40, 40));
        times.put("111111111/103.jpg", last + 20000);
        times.put("111111111/105.jpg", last + 10000);
        service.onHandleIntent(new Intent());
        // Photo 105, the older of the two, must also be replaced by its 40-pixel version, so the
        // pass does not stop after the newest photo.
        assertEquals(40, BitmapFactory.decodeFile(new File(synced.getParent(), "105.jpg").getPath()).getWidth());
    }

    @Test
    public void aPhotoThatFailsToDownloadIsTriedAgain() throws Exception {
        server.page("addPhoto.php", TreeTest.form("filename", "104.jpg", "familyId", "111111111",
            "image", Base64.encodeToString("not a picture".getBytes(), Base64.DEFAULT)));
        UtiSimpleIntentService service = Robolectric.buildIntentService(UtiSimpleIntentService.class).create().get();
        service.onHandleIntent(new Intent());
        assertTrue(pref("LAST_PHOTO_TIMESTAMP").endsWith("-1"));
    }
}
