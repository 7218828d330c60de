/*
 * Drives the app's event and announcement screens under Robolectric against the test server, then
 * checks what the server and the local database end up holding. setUp creates a family, adds one
 * member on the server and stores that member as the device's identity; event looks server-side
 * events up by description. Most tests first pull the family down with tree(). They then open the
 * reminder tab, find a row with row and open it with tapRow. Screen results go back through leave
 * so the calling screen reloads.
 */
package com.calnerix.parivar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventTest extends AppTest {

    /**
     * Kept as the string createFamily returned and parsed with Integer.parseInt wherever the local
     * database needs an int.
     */
    String familyId;

    @Before
    public void setUp() throws Exception {
        server();
        setPref("LOCALE", "en");
        familyId = createFamily("Iyer");
        server.page("addMember.php", TreeTest.form("name", "Ravi", "surname", "Iyer", "gender", "1", "familyId", familyId));
        // The identity is the family id followed directly by the member's server _id, with no
        // separator between them.
        setPref("YOUR_IDENTITY", familyId + member(familyId, "Ravi").get("_id"));
    }

    /**
     * Linear search of the server-side family's events by exact description; returns the first
     * match, or null when none has it, which theSdk24EventScreensCheckTypedDates relies on after a
     * refused save.
     */
    Map<String, String> event(String description) {
        for (Map<String, String> e : family(familyId).events.values()) if (e.get("description").equals(description)) return e;
        return null;
    }

    /** The tree, refreshed from the server. */
    ActShowTree tree() throws InterruptedException {
        // Tab 1 is the tree, and manage-menu entry 9 is the refresh; the list field is then polled
        // by reflection until it holds at least one contact, so the local data is in place before
        // a test reads it.
        ActShowTree tree = (ActShowTree) tab(startApp(), 1);
        tree.findViewById(R.id.manageImage).performClick();
        choose(9);
        waitForProgress();
        waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(tree, "masterContactList") != null
            && ((java.util.List<?>) org.robolectric.util.ReflectionHelpers.getField(tree, "masterContactList")).size() > 0);
        return tree;
    }

    /** Leaves a screen that asks "leave without saving?" with Yes, handing its result back. */
    static void leave(android.app.Activity screen, android.app.Activity caller, String requestCodeField) {
        // The back press only raises the confirm dialog; the Yes press closes the screen, and only
        // then is the result handed to the caller under the request code held in the named field.
        screen.onBackPressed();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        returnResult(caller, screen, requestCodeField);
    }

    /** The reminder tab's row whose text holds this. */
    static int row(ActReminder reminder, String text) {
        ListView list = (ListView) reminder.findViewById(R.id.list_reminder);
        // The adapter null check ends the loop at once, giving -1, when the list has no adapter
        // yet.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convert view, so the text read is what the
            // adapter binds now rather than a recycled view.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.duration)).getText().toString().contains(text)) return i;
        }
        return -1;
    }

    static void tapRow(ActReminder reminder, int index) {
        ListView list = (ListView) reminder.findViewById(R.id.list_reminder);
        // Idling the main looper runs the click's posted work, so the popup dialog exists by the
        // time the caller asks for latestDialog.
        list.performItemClick(null, index, 0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void addAnEvent() throws Exception {
        ActShowTree tree = tree();
        tree.findViewById(R.id.manageImage).performClick();
        choose(1);
        ActAddEvent add = next(ActAddEvent.class);
        add.findViewById(R.id.btnSubFamily).performClick();
        // Entry 0 of the member chooser; the label then shows the member's name and surname joined
        // by a space.
        choose(0);
        assertEquals("Ravi Iyer", ((TextView) add.findViewById(R.id.lblSubFamily)).getText().toString());
        type(add, R.id.txtDescription, "Puja");
        type(add, R.id.txtDetails, "At home");
        tap(add, R.string.save);
        // Venue and date are still empty at this point, so the save is refused with the mandatory
        // message.
        assertEquals(string(R.string.mandatory_error), dialogMessage());
        type(add, R.id.txtVenue, "Chennai");
        LocalDate day = LocalDate.now().plusDays(3);
        add.findViewById(R.id.btnEventDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, hence the minus one: a day in March is set as month
        // 2.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        press(picker, DialogInterface.BUTTON_POSITIVE);
        tap(add, R.string.save);
        waitForDialog(string(R.string.add_success));
        assertEquals(day.toString(), event("Puja").get("eventDate"));
        // The event's subFamilyId is the chosen member's server _id.
        assertEquals(member(familyId, "Ravi").get("_id"), event("Puja").get("subFamilyId"));

        add.onBackPressed();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Request code 1 is passed directly here, where other tests pass a field name; the tree
        // reloads once the result arrives.
        returnResult(tree, add, 1);
        // The reload after the result runs asynchronously, so the test polls until the one event
        // is stored locally.
        waitFor(() -> new UtiDatabaseHandler(app()).getAllEvents(Integer.parseInt(familyId)).size() == 1);
        // The app sends its user id; the refreshed event names the user who created the family.
        waitFor(() -> "Asha".equals(new UtiDatabaseHandler(app()).getAllEvents(Integer.parseInt(familyId)).get(0).getCreatedBy()));
        ActReminder reminder = (ActReminder) tab(startApp(), 0);
        assertTrue(row(reminder, "Puja") >= 0);

        // The tree of the only family hands its events on to the next add.
        tree = (ActShowTree) tab(startApp(), 1);
        tree.findViewById(R.id.manageImage).performClick();
        choose(1);
        // events is the list the add screen received, and the single stored event arrives in it.
        assertEquals(1, next(ActAddEvent.class).events.size());
    }

    @Test
    public void addAnAnnouncement() throws Exception {
        ActShowTree tree = tree();
        tree.findViewById(R.id.manageImage).performClick();
        choose(2);
        // Entry 2 of the manage menu leads to the announcement screen.
        ActAddAnnouncement add = next(ActAddAnnouncement.class);
        tap(add, R.string.save);
        assertEquals(string(R.string.mandatory_error), dialogMessage());
        type(add, R.id.txtDescription, "New baby!");
        tap(add, R.string.save);
        waitForDialog(string(R.string.add_success));
        Map<String, String> announcement = family(familyId).announcements.values().iterator().next();
        assertEquals("New baby!", announcement.get("description"));
        // The date is compared with today in UTC, not in the default zone, so near midnight it can
        // differ from the local calendar day.
        assertEquals(LocalDate.now(ZoneOffset.UTC).toString(), announcement.get("announcementDate"));
    }

    @Test
    public void editAndDeleteAnEventFromTheReminderTab() throws Exception {
        // The event is put straight on the server, two days ahead, so the app sees it only after
        // tree() refreshes.
        server.page("addEvent.php", TreeTest.form("createdBy", "Ravi", "description", "Puja", "details", "At home",
            "venue", "Chennai", "eventDate", LocalDate.now().plusDays(2).toString(), "fk_familyId", familyId));
        tree();
        ActReminder reminder = (ActReminder) tab(startApp(), 0);
        tapRow(reminder, row(reminder, "Puja"));
        // Tapping the row opens a dialog whose custom view carries the Edit and Delete buttons.
        View popup = shadowOf(latestDialog()).getView();
        popup.findViewById(R.id.btnEdit).performClick();
        ActEditEvent edit = next(ActEditEvent.class);
        type(edit, R.id.txtDescription, "Griha puja");
        LocalDate moved = LocalDate.now().plusDays(4);
        String day = moved.toString();
        edit.findViewById(R.id.btnEventDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(moved.getYear(), moved.getMonthValue() - 1, moved.getDayOfMonth());
        press(picker, DialogInterface.BUTTON_POSITIVE);
        tap(edit, R.string.save);
        waitForDialog(string(R.string.add_success));
        assertEquals(day, event("Griha puja").get("eventDate"));
        // Handing the edit result to the reminder tab makes it reload, which the next assert
        // checks by finding the new description.
        leave(edit, reminder, "EDIT_EVENT");
        assertTrue(row(reminder, "Griha puja") >= 0);
        EntEvent local = new UtiDatabaseHandler(app()).getAllEvents(Integer.parseInt(familyId)).get(0);
        // The local entity holds a Date; formatting it in the default zone must give back the
        // picked day, so no day shift is stored.
        assertEquals(day, new java.text.SimpleDateFormat("yyyy-MM-dd").format(local.getEventDate()));

        tapRow(reminder, row(reminder, "Griha puja"));
        shadowOf(latestDialog()).getView().findViewById(R.id.btnDelete).performClick();
        ActDeleteEvent delete = next(ActDeleteEvent.class);
        tap(delete, R.string.delete);
        waitForDialog(string(R.string.add_success));
        // The delete screen removes the event on the server, leaving the family with no events.
        assertTrue(family(familyId).events.isEmpty());

        // A later save on the edit screen that gets no reply is not a success.
        server.stop();
        // The edit screen object outlives leave, so its save can still be tapped.
        tap(edit, R.string.save);
        waitForDialog(string(R.string.internet_error));
    }

    @Test
    public void editAndDeleteAnAnnouncementFromTheReminderTab() throws Exception {
        // The announcement is put straight on the server so that only the refresh in tree() brings
        // it to the device.
        server.page("addAnnouncement.php", TreeTest.form("createdBy", "Ravi", "description", "New baby!", "fk_familyId", familyId));
        tree();
        ActReminder reminder = (ActReminder) tab(startApp(), 0);
        tapRow(reminder, row(reminder, "New baby!"));
        shadowOf(latestDialog()).getView().findViewById(R.id.btnEdit).performClick();
        ActEditAnnouncement edit = next(ActEditAnnouncement.class);
        type(edit, R.id.txtDescription, "Twins!");
        tap(edit, R.string.save);
        waitForDialog(string(R.string.add_success));
        // The edit changes the family's only announcement on the server.
        assertEquals("Twins!", family(familyId).announcements.values().iterator().next().get("description"));

        // The reminder tab got no result after the edit, so its row is still found by the old
        // text.
        tapRow(reminder, row(reminder, "New baby!"));
        shadowOf(latestDialog()).getView().findViewById(R.id.btnDelete).performClick();
        ActDeleteAnnouncement delete = next(ActDeleteAnnouncement.class);
        tap(delete, R.string.delete);
        waitForDialog(string(R.string.add_success));
        assertTrue(family(familyId).announcements.isEmpty());

        // With the server stopped the save gets no reply and must end in the internet error
        // dialog.
        server.stop();
        tap(edit, R.string.save);
        waitForDialog(string(R.string.internet_error));
    }

    @Test
    public void aMemberWhoIsNotAdminSeesTheDetails() throws Exception {
        server.page("addAnnouncement.php", TreeTest.form("createdBy", "Ravi", "description", "New baby!", "fk_familyId", familyId));
        tree();
        // The regex sets the second-to-last numeric field of the last summary entry to 0, so that
        // ..._5_422222_3 becomes ..._5_0_3. In FamilyTest that field is the one compared with the
        // family's admin id.
        setPref("FAMILY_SUMMARY", pref("FAMILY_SUMMARY").replaceAll("_[0-9]+_([0-9]+)$", "_0_$1"));
        ActReminder reminder = (ActReminder) tab(startApp(), 0);
        tapRow(reminder, row(reminder, "New baby!"));
        // The tap opens a plain message: the createdBy value, a colon, a blank line, then the
        // description.
        assertEquals("Ravi:\n\nNew baby!", dialogMessage());
    }

    @Test
    public void theSdk24EventScreensCheckTypedDates() throws Exception {
        // The screen is built directly, with the family id, a member name and an empty event list
        // as extras, instead of being opened through the menu.
        ActAddEvent24 add = Robolectric.buildActivity(ActAddEvent24.class, new Intent().putExtra("extra1", familyId)
            .putExtra("extra2", "Ravi").putExtra("extra", new java.util.ArrayList<EntEvent>())).setup().get();
        type(add, R.id.txtDescription, "Puja");
        type(add, R.id.txtDetails, "At home");
        type(add, R.id.txtVenue, "Chennai");
        // February 30 does not exist, so the typed date must be refused and nothing stored on the
        // server.
        type(add, R.id.txtEventDate, "2030-02-30");
        tap(add, R.string.save);
        String refused = dialogMessage();
        assertTrue(refused, refused != null && refused.startsWith("Please"));
        assertNull(event("Puja"));
        type(add, R.id.txtEventDate, "2030-02-28");
        tap(add, R.string.save);
        waitForDialog(string(R.string.add_success));
        assertEquals("2030-02-28", event("Puja").get("eventDate"));
        // After a save the new event is appended to the screen's own list, carrying the same day.
        assertEquals("2030-02-28", new java.text.SimpleDateFormat("yyyy-MM-dd").format(add.events.get(0).getEventDate()));
    }
}
