/*
 * Tests adding, relating, editing and deleting family members through the member screens, and
 * checks the server's records and the local database. setUp creates a family and sets the default
 * time zone. Members are added with addFor and save, and every save ends in refresh so that the
 * local database holds the member before the next addFor looks it up through local. Relations are
 * checked by comparing the server ids from id with the fatherId, motherId and spouseId that member
 * returns.
 */
package com.calnerix.parivar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MemberTest extends AppTest {

    /**
     * Kept as the string createFamily returned and parsed to an int for the local database.
     */
    String familyId;

    @Before
    public void setUp() throws Exception {
        server();
        setPref("LOCALE", "en");
        // The app's users are mostly east of UTC, where a date's offset shows.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        familyId = createFamily("Mehta");
    }

    /**
     * Matches on the name without its title and returns null when no contact matches.
     */
    EntContact local(String name) {
        UtiDatabaseHandler db = new UtiDatabaseHandler(app());
        try {
            for (EntContact c : db.getAllContacts(Integer.parseInt(familyId))) {
                if (c.getNameWithoutTitle().equals(name)) return c;
            }
            return null;
        } finally {
            // Closed in finally, so the handler is released on the early return as well.
            db.close();
        }
    }

    /** Adds a member from the add screen opened for a relative, as the profile's Add button does. */
    ActAddMember addFor(String relative) {
        // extra2 is the relative's local contact, so the relative must already be stored on this
        // device; null gives the screen without a relative, used for the first member.
        return Robolectric.buildActivity(ActAddMember.class, new Intent().putExtra("extra1", familyId)
            .putExtra("extra2", relative == null ? null : local(relative))).setup().get();
    }

    /** Saves a new member related as the radio button says, and refreshes this device. */
    void save(ActAddMember add, int relationRadio, String name) throws InterruptedException {
        // The relation is picked before the name is typed and saved.
        add.findViewById(relationRadio).performClick();
        type(add, R.id.txtName, name);
        tap(add, R.string.save);
        waitForDialog(string(R.string.add_success));
        // Without this refresh, local would not find the new member, and a later addFor for it
        // would pass null.
        refresh(name);
    }

    /** The tree's Refresh, until it is done and this device holds the named member. */
    ActShowTree refresh(String name) throws InterruptedException {
        ActShowTree tree = (ActShowTree) tab(startApp(), 1);
        tree.findViewById(R.id.manageImage).performClick();
        // Manage-menu entry 9 is the refresh; after its progress ends, local is polled until the
        // named member arrives.
        choose(9);
        waitForProgress();
        waitFor(() -> local(name) != null);
        return tree;
    }

    @Test
    public void addTheFirstMember() throws Exception {
        ActShowTree tree = (ActShowTree) tab(startApp(), 1);
        // With an empty family, entry 0 of the tree's chooser leads to the add screen.
        choose(0);
        ActAddMember add = next(ActAddMember.class);
        tap(add, R.string.save);
        assertEquals(string(R.string.mandatory_error), dialogMessage());
        // After the reset the name field is still showing.
        tap(add, R.string.btn_reset);
        assertTrue(add.findViewById(R.id.txtName).isShown());

        type(add, R.id.txtName, "Arun");
        add.findViewById(R.id.radiobuttonMale).performClick();
        tap(add, R.string.save);
        waitForDialog(string(R.string.add_success));
        // Male is sent as isMale 1.
        assertEquals("1", member(familyId, "Arun").get("isMale"));

        add.onBackPressed();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Yes on the leave dialog closes the screen, and the result goes back under the ADD_MEMBER
        // request code so the tree reloads to one row.
        returnResult(tree, add, "ADD_MEMBER");
        waitFor(() -> TreeTest.rows(tree).size() == 1);
    }

    /** Arun, the first member, added through the first-member screen. */
    void arun() throws InterruptedException {
        ActAddMember first = addFor(null);
        type(first, R.id.txtName, "Arun");
        first.findViewById(R.id.radiobuttonMale).performClick();
        tap(first, R.string.save);
        waitForDialog(string(R.string.add_success));
        refresh("Arun");
    }

    @Test
    public void addSpouseChildFatherAndMother() throws Exception {
        arun();
        ActAddMember add = addFor("Arun");
        // A single member with no parents can take both a spouse and a father.
        assertTrue(add.findViewById(R.id.radiobuttonSpouse).isShown() && add.findViewById(R.id.radiobuttonFather).isShown());
        save(add, R.id.radiobuttonSpouse, "Meera");
        // Adding a spouse sets the existing member's spouseId to the new member's id, and a male
        // member's wife is stored with isMale 0.
        assertEquals(id(familyId, "Meera"), member(familyId, "Arun").get("spouseId"));
        assertEquals("0", member(familyId, "Meera").get("isMale"));

        add = addFor("Arun");
        // Married, and neither he nor his wife has parents here: no second wife.
        assertFalse(add.findViewById(R.id.radiobuttonSpouse).isShown());
        save(add, R.id.radiobuttonSon, "Vikram");
        // A son of a married member gets both parents from the couple.
        assertEquals(id(familyId, "Arun"), member(familyId, "Vikram").get("fatherId"));
        assertEquals(id(familyId, "Meera"), member(familyId, "Vikram").get("motherId"));

        save(addFor("Arun"), R.id.radiobuttonFather, "Dev");
        assertEquals(id(familyId, "Dev"), member(familyId, "Arun").get("fatherId"));
        add = addFor("Arun");
        // Once a father exists, the father option is hidden.
        assertFalse(add.findViewById(R.id.radiobuttonFather).isShown());
        save(add, R.id.radiobuttonMother, "Lata");
        assertEquals(id(familyId, "Lata"), member(familyId, "Arun").get("motherId"));
        // The new mother is married to the existing father.
        assertEquals(id(familyId, "Dev"), member(familyId, "Lata").get("spouseId"));

        add = addFor("Arun");
        add.findViewById(R.id.radiobuttonSon).performClick();
        type(add, R.id.txtName, "Vikram");
        tap(add, R.string.save);
        // A second son of the same parent with the same name is refused with the duplicate message
        // at once, with no wait for a server reply.
        assertEquals(string(R.string.duplicate), dialogMessage());

        ActShowTree tree = refresh("Lata");
        // The tree's rows hold the father's id first, then the son's.
        assertEquals(java.util.Arrays.asList(Integer.parseInt(id(familyId, "Dev")), Integer.parseInt(id(familyId, "Arun"))), TreeTest.rows(tree));
    }

    @Test
    public void aDatePickedOnAnAbandonedScreenIsNotSent() throws Exception {
        arun();
        ActAddMember abandoned = addFor("Arun");
        abandoned.findViewById(R.id.radiobuttonSon).performClick();
        abandoned.findViewById(R.id.btnBirthdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so this sets 1 January 2001 on a screen that is never
        // saved.
        picker.updateDate(2001, 0, 1);
        press(picker, DialogInterface.BUTTON_POSITIVE);

        save(addFor("Arun"), R.id.radiobuttonSon, "Vikram");
        // The fresh screen sends an empty birth date, so a date picked on another screen does not
        // carry over.
        assertEquals("", member(familyId, "Vikram").get("birthDate"));
    }

    @Test
    public void marryTwoExistingMembers() throws Exception {
        arun();
        save(addFor("Arun"), R.id.radiobuttonSon, "Vikram");
        ActAddMember add = addFor("Vikram");
        add.findViewById(R.id.radiobuttonSpouse).performClick();
        tap(add, R.string.inter_family);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // With no member to match, the inter-family choice ends in the matching error.
        assertEquals(string(R.string.matching_error), dialogMessage());

        save(addFor("Arun"), R.id.radiobuttonDaughter, "Kavya");
        add = addFor("Vikram");
        add.findViewById(R.id.radiobuttonSpouse).performClick();
        tap(add, R.string.inter_family);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog candidates = latestDialog();
        // The daughter is the only candidate.
        assertEquals(1, candidates.getListView().getAdapter().getCount());
        choose(0);
        waitForDialog(string(R.string.add_success));
        assertEquals(id(familyId, "Kavya"), member(familyId, "Vikram").get("spouseId"));
        assertEquals(id(familyId, "Vikram"), member(familyId, "Kavya").get("spouseId"));
        // Marrying two existing members adds no one, so the family still has three contacts.
        assertEquals(3, family(familyId).contacts.size());
    }

    @Test
    public void fillNameAndMobileFromThePhonesContacts() throws Exception {
        arun();
        // Reading the phone's contacts needs this permission, and the fake provider answers
        // queries under the contacts authority.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        ActAddMember add = addFor("Arun");
        add.findViewById(R.id.radiobuttonSon).performClick();
        tap(add, R.string.address_book);
        // Simulates the address book returning contact 1 for the request the tap started.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
        assertEquals("Sunil Dutt", ((EditText) add.findViewById(R.id.txtName)).getText().toString());
        assertEquals("9811111111", ((EditText) add.findViewById(R.id.txtMobileNumber)).getText().toString());
    }

    @Test
    public void editAMember() throws Exception {
        arun();
        ActShowTree tree = refresh("Arun");
        ActEditMember edit = Robolectric.buildActivity(ActEditMember.class,
            new Intent().putExtra("extra", local("Arun")).putExtra("extra1", familyId)).setup().get();
        type(edit, R.id.txtSurname, "Mehta");
        type(edit, R.id.txtMobileNumber, "9833333333");
        // Pickers cancelled first: the birth picker opened again still sets the birth date.
        edit.findViewById(R.id.btnBirthdate).performClick();
        ShadowDialog.getLatestDialog().cancel();
        edit.findViewById(R.id.btnMarriageAnniversarydate).performClick();
        ShadowDialog.getLatestDialog().cancel();
        edit.findViewById(R.id.btnBirthdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 2 is March, so the saved date is 1990-03-05.
        picker.updateDate(1990, 2, 5);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        tap(edit, R.string.save);
        waitForDialog(string(R.string.add_success));
        assertEquals("1990-03-05", member(familyId, "Arun").get("birthDate"));
        assertEquals("9833333333", member(familyId, "Arun").get("mobileNumber"));

        edit.onBackPressed();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The result reaches the tree under the EDIT_MEMBER request code, after which the local
        // contact holds the new date and surname.
        returnResult(tree, edit, "EDIT_MEMBER");
        EntContact arun = local("Arun");
        // Formatted in the zone set in setUp, the stored date must give back the same day.
        assertEquals("1990-03-05", new SimpleDateFormat("yyyy-MM-dd").format(arun.getBirthDate()));
        assertEquals("Mehta", arun.getSurname());

        edit = Robolectric.buildActivity(ActEditMember.class,
            new Intent().putExtra("extra", arun).putExtra("extra1", familyId)).setup().get();
        assertFalse(((CheckBox) edit.findViewById(R.id.chkNoMore)).isChecked());
        // Ticking the box hides the mobile field.
        edit.findViewById(R.id.chkNoMore).performClick();
        assertFalse(edit.findViewById(R.id.txtMobileNumber).isShown());
        tap(edit, R.string.save);
        waitForDialog(string(R.string.add_success));
        assertEquals("1", member(familyId, "Arun").get("isNoMore"));
        // Saving as no more sends isNoMore 1 and an empty mobile number.
        assertEquals("", member(familyId, "Arun").get("mobileNumber"));
        refresh("Arun");
        // The local copy holds the flag only after a refresh, so the screen built from it shows
        // the box ticked.
        waitFor(() -> local("Arun").getIsNoMore() == 1);
        edit = Robolectric.buildActivity(ActEditMember.class,
            new Intent().putExtra("extra", local("Arun")).putExtra("extra1", familyId)).setup().get();
        assertTrue(((CheckBox) edit.findViewById(R.id.chkNoMore)).isChecked());

        // A second save on the same screen that gets no reply is not a success.
        tap(edit, R.string.save);
        waitForDialog(string(R.string.add_success));
        server.stop();
        tap(edit, R.string.save);
        waitForDialog(string(R.string.internet_error));
    }

    @Test
    public void deleteALeafMember() throws Exception {
        arun();
        save(addFor("Arun"), R.id.radiobuttonSpouse, "Meera");
        ActShowTree tree = refresh("Meera");
        ActDeleteMember delete = Robolectric.buildActivity(ActDeleteMember.class,
            new Intent().putExtra("extra", local("Meera")).putExtra("extra1", familyId)).setup().get();
        tap(delete, R.string.delete);
        waitForDialog(string(R.string.add_success));
        assertEquals(null, member(familyId, "Meera"));
        // Deleting the spouse removes her on the server and resets the remaining member's spouseId
        // to 0.
        assertEquals("0", member(familyId, "Arun").get("spouseId"));

        delete.onBackPressed();
        // No confirm dialog follows this back press; idling the looper lets the close finish
        // before the result is handed back.
        ShadowLooperIdle();
        returnResult(tree, delete, "DELETE_MEMBER");
        assertEquals(null, local("Meera"));
        assertEquals(0, local("Arun").getSpouseId());
    }

    /**
     * Runs the main looper's pending tasks.
     */
    static void ShadowLooperIdle() {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void theSdk24ScreensCheckTypedDates() throws Exception {
        ActAddMember24 add = Robolectric.buildActivity(ActAddMember24.class, new Intent().putExtra("extra1", familyId)).setup().get();
        type(add, R.id.txtName, "Arun");
        add.findViewById(R.id.radiobuttonMale).performClick();
        // Month 13 and day 45 fail the typed-date check, whose message names the expected form.
        type(add, R.id.txtBirthdate, "1990-13-45");
        tap(add, R.string.save);
        assertEquals("Please add Birthdate in yyyy-MM-dd Format, like 1967-08-23", dialogMessage());
        type(add, R.id.txtBirthdate, "1990-03-05");
        tap(add, R.string.save);
        waitForDialog(string(R.string.add_success));
        // The typed date is stored as entered.
        assertEquals("1990-03-05", member(familyId, "Arun").get("birthDate"));
        refresh("Arun");

        ActEditMember24 edit = Robolectric.buildActivity(ActEditMember24.class,
            new Intent().putExtra("extra", local("Arun")).putExtra("extra1", familyId)).setup().get();
        // A day/month/year form is refused on the edit screen too.
        type(edit, R.id.txtBirthdate, "05/03/1990");
        tap(edit, R.string.save);
        assertTrue(dialogMessage(), dialogMessage().startsWith("Please"));
    }

    @Test
    public void theSdk24AddScreenSendsTheParentsMarriageDate() throws Exception {
        arun();
        save(addFor("Arun"), R.id.radiobuttonFather, "Dev");
        // The father's marriage date is set on the server directly and then pulled down by
        // refresh.
        server.page("editMember.php", TreeTest.form("_id", id(familyId, "Dev"), "name", "Dev", "marriageAnniversary", "1960-05-01", "familyId", familyId));
        refresh("Dev");
        ActAddMember24 add = Robolectric.buildActivity(ActAddMember24.class,
            new Intent().putExtra("extra1", familyId).putExtra("extra2", local("Arun"))).setup().get();
        add.findViewById(R.id.radiobuttonMother).performClick();
        type(add, R.id.txtName, "Lata");
        tap(add, R.string.save);
        waitForDialog(string(R.string.add_success));
        // Adding a mother under the son copies the father's marriage date to her.
        assertEquals("1960-05-01", member(familyId, "Lata").get("marriageAnniversary"));

        // His marriage date taken over on a screen left unsaved is not sent for an unmarried son.
        Intent forArun = new Intent().putExtra("extra1", familyId).putExtra("extra2", local("Arun"));
        // This screen picks mother and is left unsaved; only the next screen saves.
        Robolectric.buildActivity(ActAddMember24.class, forArun).setup().get().findViewById(R.id.radiobuttonMother).performClick();
        add = Robolectric.buildActivity(ActAddMember24.class, forArun).setup().get();
        add.findViewById(R.id.radiobuttonSon).performClick();
        type(add, R.id.txtName, "Kiran");
        tap(add, R.string.save);
        waitFor(() -> member(familyId, "Kiran") != null);
        // stringMarriage is read by reflection: the son's screen keeps 0000-00-00 there, not the
        // father's date.
        assertEquals("0000-00-00", org.robolectric.util.ReflectionHelpers.getField(add, "stringMarriage"));
    }
}
