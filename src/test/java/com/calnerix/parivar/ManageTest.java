/*
 * Checks the manage tab's buttons and the screens it leads to: join as admin, quit, invite,
 * mailing profiles and admin ids, and feedback. FAMILY_SUMMARY decides what the tab shows, so
 * tests either set the preference directly or fill it by joining the server's sample families.
 * They then read the tab through shows. The mail tests read what the test server appends to
 * target/server-mail.txt.
 */
package com.calnerix.parivar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ManageTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        server();
        setPref("LOCALE", "en");
    }

    /**
     * Finds a view anywhere under the window's decor by its text; a missing or hidden button
     * counts as not shown.
     */
    static boolean shows(Activity activity, int buttonText) {
        android.view.View button = find(activity.getWindow().getDecorView(), activity.getString(buttonText));
        return button != null && button.isShown();
    }

    @Test
    public void theScreenFollowsTheFamilySummary() throws Exception {
        Activity blank = tab(startApp(), 3);
        // With no family saved, the tab offers the sample family and no quit.
        assertTrue(shows(blank, R.string.sample_family) && !shows(blank, R.string.quit_family));

        // One entry with 0 in field 4: the member can quit and can still join as admin.
        setPref("FAMILY_SUMMARY", "111111111_kapoor_Kapoors_5_0_0");
        Activity member = tab(startApp(), 3);
        assertTrue(shows(member, R.string.join_as_admin) && shows(member, R.string.quit_family));
        // The title takes field 2 of the entry, not field 1.
        assertEquals(string(R.string.family) + " - Kapoors", ((TextView) member.findViewById(R.id.lblManageMember)).getText().toString());

        setPref("FAMILY_SUMMARY", "111111111_kapoor_Kapoors_5_0_0,222222222_nehru_Nehrus_5_422222_3");
        Activity chooser = tab(startApp(), 3);
        // With two entries the tab opens a chooser listing field 2 of each entry in order.
        AlertDialog families = latestDialog();
        assertEquals("Nehrus", families.getListView().getAdapter().getItem(1));
        shadowOf(families).clickOnItem(1);
        press(families, DialogInterface.BUTTON_POSITIVE);
        // The second entry has a nonzero field 4, so join as admin is hidden once that entry is
        // chosen.
        assertTrue(shows(chooser, R.string.quit_family) && !shows(chooser, R.string.join_as_admin));
        assertEquals(string(R.string.family) + " - Nehrus", ((TextView) chooser.findViewById(R.id.lblManageMember)).getText().toString());
    }

    @Test
    public void joinAsAdmin() throws Exception {
        join("111111111", "kapoor");
        Activity manage = tab(startApp(), 3);
        tap(manage, R.string.join_as_admin);
        ActJoinAsAdmin joinAdmin = next(ActJoinAsAdmin.class);
        tap(joinAdmin, R.string.join_as_admin);
        // The admin id, name and email are all mandatory.
        assertEquals(string(R.string.mandatory_error), dialogMessage());

        type(joinAdmin, R.id.txtAdminId, "123");
        type(joinAdmin, R.id.txtYourName, "Neetu");
        type(joinAdmin, R.id.txtYourEmail, "neetu@example.com");
        tap(joinAdmin, R.string.join_as_admin);
        // The server refuses an admin id that is not the family's, and the summary keeps zeros in
        // its last two fields.
        waitForDialog(string(R.string.admin_error));
        assertTrue(pref("FAMILY_SUMMARY").endsWith("_0_0"));

        type(joinAdmin, R.id.txtAdminId, "411111");
        tap(joinAdmin, R.string.join_as_admin);
        AlertDialog done = waitForDialog(string(R.string.join_admin_success));
        String[] entry = pref("FAMILY_SUMMARY").split("_");
        // A matching id is stored in field 4 and a positive user id in field 5.
        assertEquals("411111", entry[4]);
        assertTrue(Integer.parseInt(entry[5]) > 0);
        press(done, DialogInterface.BUTTON_NEUTRAL);
        // The result goes back under the request code held in the JOIN_AS_ADMIN field, and the tab
        // then redraws as an admin's.
        returnResult(manage, joinAdmin, "JOIN_AS_ADMIN");
        assertTrue(shows(manage, R.string.quit_family) && !shows(manage, R.string.join_as_admin));
    }

    @Test
    public void quitAFamily() throws Exception {
        join("111111111", "kapoor");
        join("333333333", "peshwa");
        ActQuitFamily quit = Robolectric.buildActivity(ActQuitFamily.class,
            new Intent().putExtra("extra", "kapoor").putExtra("extra1", "111111111")).setup().get();
        tap(quit, R.string.quit_family);
        // Quitting a joined family drops only its entry and its local contacts; the other family
        // keeps its four.
        assertEquals("333333333_peshwa_peshwa_0_0_0", pref("FAMILY_SUMMARY"));
        assertEquals(0, new UtiDatabaseHandler(app()).getAllContacts(111111111).size());
        assertEquals(4, new UtiDatabaseHandler(app()).getAllContacts(333333333).size());

        // The admin of a family is also taken off it on the server.
        String created = createFamily("Joshi");
        // The created family is the second entry, and its field 5 is this device's user id.
        Integer user = Integer.valueOf(pref("FAMILY_SUMMARY").split(",")[1].split("_")[5]);
        assertTrue(family(created).userIds.contains(user));
        quit = Robolectric.buildActivity(ActQuitFamily.class,
            new Intent().putExtra("extra", "Joshi").putExtra("extra1", created)).setup().get();
        tap(quit, R.string.quit_family);
        // For a created family, quitting also goes to the server, which answers with the success
        // dialog and removes the user from the family.
        waitForDialog(string(R.string.add_success));
        assertFalse(family(created).userIds.contains(user));
        assertEquals("333333333_peshwa_peshwa_0_0_0", pref("FAMILY_SUMMARY"));
    }

    @Test
    public void inviteMembers() throws Exception {
        join("111111111", "kapoor");
        join("333333333", "peshwa");
        ActInviteMembers invite = Robolectric.buildActivity(ActInviteMembers.class,
            new Intent().putExtra("extra", "kapoor").putExtra("extra1", "111111111")).setup().get();
        tap(invite, R.string.invite_from_family);
        AlertDialog members = latestDialog();
        // The chooser lists two members of this family.
        assertEquals(2, members.getListView().getAdapter().getCount());
        shadowOf(members).clickOnItem(0);
        shadowOf(members).clickOnItem(1);
        press(members, DialogInterface.BUTTON_POSITIVE);
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        // A comma follows every number, the last one included.
        assertEquals("9800000103,9800000106,", sms.getStringExtra("address"));
        // The message ends with the family name and id on separate lines.
        assertTrue(sms.getStringExtra(Intent.EXTRA_TEXT).endsWith("kapoor\n111111111"));

        // The fake provider is registered under the contacts authority so that the picked phone
        // URI resolves.
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        tap(invite, R.string.invite_from_contacts);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // Simulates the contact picker returning phone row 1 for the request the tap started.
        shadowOf(invite).receiveResult(shadowOf(invite).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
        assertEquals("9811111111", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("address"));

        ActInviteMembers none = Robolectric.buildActivity(ActInviteMembers.class,
            new Intent().putExtra("extra", "peshwa").putExtra("extra1", "333333333")).setup().get();
        tap(none, R.string.invite_from_family);
        // This family yields no one to invite, so the no-member message appears.
        assertEquals(string(R.string.show_id_nomember), dialogMessage());
    }

    @Test
    public void exportProfilesByMail() throws Exception {
        join("111111111", "kapoor");
        setPref("YOUR_EMAIL", "ritu@example.com");
        File mail = new File("target/server-mail.txt");
        // The mail file grows across tests; its length before the send marks where this test's
        // text starts.
        long before = mail.length();
        ActExportProfiles export = Robolectric.buildActivity(ActExportProfiles.class,
            new Intent().putExtra("extra", "kapoor").putExtra("extra1", "111111111")).setup().get();
        tap(export, R.string.send);
        waitForDialog(string(R.string.email_success) + " ritu@example.com");
        String sent = new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8).substring((int) before);
        // The mail is addressed to the saved email and lists the family's profiles with their
        // birth dates.
        assertTrue(sent, sent.startsWith("To: ritu@example.com\n") && sent.contains("Raj Kapoor, birthDate: 1924-12-14"));
    }

    @Test
    public void adminIdByMail() throws Exception {
        ActAdminEmail adminEmail = Robolectric.buildActivity(ActAdminEmail.class).setup().get();
        type(adminEmail, R.id.txtEmail, "nobody@example.com");
        tap(adminEmail, R.string.send);
        // An address that owns no family is refused.
        waitForDialog(string(R.string.incorrect_email));

        type(adminEmail, R.id.txtEmail, "nehru@family.example");
        tap(adminEmail, R.string.send);
        waitForDialog(string(R.string.email_success) + " nehru@family.example");
        String sent = new String(Files.readAllBytes(new File("target/server-mail.txt").toPath()), StandardCharsets.UTF_8);
        // The mail lists each family of the address with its id and admin id.
        assertTrue(sent.contains("To: nehru@family.example\nSubject: Your family admin ids\n\nnehru (222222222): admin id 422222"));
    }

    @Test
    public void sendFeedback() throws Exception {
        ActAddFeedback feedback = Robolectric.buildActivity(ActAddFeedback.class).setup().get();
        type(feedback, R.id.txtEmail, "ravi@example.com");
        tap(feedback, R.string.send);
        // The description is mandatory even when an email is given.
        assertEquals(string(R.string.mandatory_error), dialogMessage());
        type(feedback, R.id.txtDescription, "Lovely app");
        type(feedback, R.id.txtEmail, "ravi.example.com");
        tap(feedback, R.string.send);
        // Once the description is present, an email without an @ is refused.
        assertEquals(string(R.string.valid_email_error), dialogMessage());

        type(feedback, R.id.txtEmail, "ravi@example.com");
        type(feedback, R.id.txtName, "Ravi");
        type(feedback, R.id.txtMobile, "9822222222");
        tap(feedback, R.string.send);
        waitForDialog(string(R.string.add_success_feedback));
        // Feedback is appended on the server, so the last entry is this send.
        java.util.Map<String, String> stored = server.feedback.get(server.feedback.size() - 1);
        assertEquals("Lovely app", stored.get("description"));
        assertEquals("9822222222", stored.get("mobile"));
    }
}
