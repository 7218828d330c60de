/*
 * Exercises creating and joining families from the manage tab and checks the FAMILY_SUMMARY
 * preference the app writes. The preference holds one entry per family, with entries split by
 * commas and fields split by underscores. The tests read field 0 as the family id and field 4 as
 * the admin id. Creating goes through the test server, and joining loads the server's families
 * 111111111 and 333333333, whose contacts must reach the local database.
 */
package com.calnerix.parivar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import familyserver.FamilyServer;

@RunWith(RobolectricTestRunner.class)
public class FamilyTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        server();
        setPref("LOCALE", "en");
    }

    @Test
    public void createFamilyFromTheManageTab() throws Exception {
        ActManageFamily manage = (ActManageFamily) tab(startApp(), 3);
        tap(manage, R.string.create_family);
        ActCreateFamily create = next(ActCreateFamily.class);

        tap(create, R.string.create_family);
        // An empty form is refused with the mandatory message before the email is looked at.
        assertEquals(string(R.string.mandatory_error), dialogMessage());
        type(create, R.id.txtFamilyName, "Sharma");
        type(create, R.id.txtYourName, "Asha");
        type(create, R.id.txtYourEmail, "asha-at-example");
        tap(create, R.string.create_family);
        // An email without an @ gets the email message instead.
        assertEquals(string(R.string.valid_email_error), dialogMessage());

        type(create, R.id.txtYourEmail, "asha@example.com");
        tap(create, R.string.create_family);
        // Creation runs asynchronously, and the summary stays empty until the server answers.
        waitFor(() -> !pref("FAMILY_SUMMARY").isEmpty());
        String[] entry = pref("FAMILY_SUMMARY").split("_");
        FamilyServer.Family family = server.families.get(Long.parseLong(entry[0]));
        assertEquals("Sharma", family.name);
        assertEquals(family.adminId, entry[4]);
        // The success dialog shows the family id, a newline, the second success text, two spaces
        // and the admin id.
        waitFor(() -> dialogMessage().contains(entry[0] + "\n" + string(R.string.create_family_success_2) + "  " + family.adminId));

        // A second family takes the saved name and email, also after a refused tap.
        create = Robolectric.buildActivity(ActCreateFamily.class).setup().get();
        tap(create, R.string.create_family);
        assertEquals(string(R.string.mandatory_error), dialogMessage());
        type(create, R.id.txtFamilyName, "Verma_Pune");
        tap(create, R.string.create_family);
        waitFor(() -> pref("FAMILY_SUMMARY").split(",").length == 2);
        // The underscore typed in the name comes back as a space, so the entry still splits into
        // six fields with the name at index 1.
        assertEquals("Verma Pune", pref("FAMILY_SUMMARY").split(",")[1].split("_")[1]);
        assertEquals(6, pref("FAMILY_SUMMARY").split(",")[1].split("_").length);
    }

    @Test
    public void joinAFamilyByIdAndName() throws Exception {
        ActManageFamily manage = (ActManageFamily) tab(startApp(), 3);
        tap(manage, R.string.join_family);
        ActJoinFamily join = next(ActJoinFamily.class);
        type(join, R.id.txtFamilyId, "111111111");
        type(join, R.id.txtFamilyName, "sharma");
        tap(join, R.string.join_family);
        // The id exists but the name does not match, so the join fails and the summary stays
        // empty.
        waitForDialog(string(R.string.add_error_join));
        assertEquals("", pref("FAMILY_SUMMARY"));

        type(join, R.id.txtFamilyName, "kapoor");
        tap(join, R.string.join_family);
        waitForDialog(string(R.string.join_family_success));
        // A plain join stores both name fields as typed and zeros in the last three fields.
        assertEquals("111111111_kapoor_kapoor_0_0_0", pref("FAMILY_SUMMARY"));
        // Every server contact of the family is copied to the local database.
        assertEquals(server.families.get(111111111L).contacts.size(), new UtiDatabaseHandler(app()).getAllContacts(111111111).size());
    }

    @Test
    public void joinASampleFamilyAfterAnother() throws Exception {
        ActJoinFamily first = Robolectric.buildActivity(ActJoinFamily.class).setup().get();
        type(first, R.id.txtFamilyId, "111111111");
        type(first, R.id.txtFamilyName, "kapoor");
        tap(first, R.string.join_family);
        waitForDialog(string(R.string.join_family_success));

        ActManageFamily manage = (ActManageFamily) tab(startApp(), 3);
        tap(manage, R.string.sample_family);
        // The sample family button opens the join screen, which shows a chooser once its posted
        // work runs.
        next(ActJoinFamily.class);
        ShadowLooper.idleMainLooper();
        AlertDialog chooser = latestDialog();
        assertEquals(3, chooser.getListView().getAdapter().getCount());
        // Item 2, the third of three, is the family that ends up as the second summary entry.
        shadowOf(chooser).clickOnItem(2);
        press(chooser, DialogInterface.BUTTON_POSITIVE);
        waitForDialog(string(R.string.join_family_success));

        assertEquals("111111111_kapoor_kapoor_0_0_0,333333333_peshwa_peshwa_0_0_0", pref("FAMILY_SUMMARY"));
        UtiDatabaseHandler db = new UtiDatabaseHandler(app());
        assertEquals(4, db.getAllContacts(333333333).size());
        // The second load replaces the first: no member is there twice.
        assertEquals(server.families.get(111111111L).contacts.size(), db.getAllContacts(111111111).size());
    }
}
