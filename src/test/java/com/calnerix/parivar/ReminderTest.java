/*
 * Loads a family with a birthday, a death anniversary, a wedding anniversary, an event and an
 * announcement, all due around today. It then checks the reminder tab: its order and colours, the
 * actions its dialogs offer, deleting an item, the prompt when nothing is due, and the hourly
 * background sync with its notifications. Dates come from day(), which counts from the device's
 * today with a chosen year, so the tests hold on any run date. Members are added on the test
 * server and reach the device through the tree's load action or the sync service.
 */
package com.calnerix.parivar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends AppTest {

    /**
     * Id of the family created in setUp; every member, event and announcement is filed under it.
     */
    String familyId;

    @Before
    public void setUp() throws Exception {
        server();
        setPref("LOCALE", "en");
        familyId = createFamily("Rao");
    }

    /** The date so many days from today on this device, in the given year, as the app sends it. */
    static String day(int days, int year) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // Only the month and day come from the shifted calendar. For example, with today 30
        // December, day(3, 1920) gives "1920-01-02", because the given year does not roll over.
        return String.format("%04d-%02d-%02d", year, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    void add(String... fields) throws Exception {
        // The fields arrive as name, value pairs; the family id and surname are filled in here so
        // callers never repeat them.
        java.util.Map<String, String> form = TreeTest.form(fields);
        form.put("familyId", familyId);
        form.put("surname", "Rao");
        server.page("addMember.php", form);
    }

    /** A family with a reminder of every kind in the coming days, loaded on this device. */
    void raoFamily() throws Exception {
        // The grandfather is no more. His birthday is three days ahead, and his death anniversary,
        // yesterday, heads the list.
        add("name", "Dada", "gender", "1", "birthDate", day(3, 1920), "isNoMore", "1", "deathAnniversary", day(-1, 2000));
        add("name", "Ravi", "gender", "1", "fatherId", id(familyId, "Dada"), "birthDate", day(5, 1980), "mobileNumber", "9800000001");
        add("name", "Sunita", "gender", "0", "spouseId", id(familyId, "Ravi"), "isMarried", "1", "marriageAnniversary", day(10, 2005));
        // The grandchild's birthday is today, which the list draws in red.
        add("name", "Kiran", "gender", "1", "fatherId", id(familyId, "Ravi"), "motherId", id(familyId, "Sunita"), "birthDate", day(0, 2015));
        server.page("addEvent.php", TreeTest.form("createdBy", "Ravi", "description", "Housewarming", "details", "Lunch",
            "venue", "Pune", "eventDate", day(1, Calendar.getInstance().get(Calendar.YEAR) + (day(1, 2000).startsWith("2000-01-01") ? 1 : 0)), "fk_familyId", familyId));
        server.page("addAnnouncement.php", TreeTest.form("createdBy", "Ravi", "description", "Kiran passed his exams", "fk_familyId", familyId));
        // The viewer is the father, identified as the family id followed by his member id.
        // Relations shown in profiles, such as wife or father, are seen from him.
        setPref("YOUR_IDENTITY", familyId + id(familyId, "Ravi"));
        ActShowTree tree = (ActShowTree) tab(startApp(), 1);
        tree.findViewById(R.id.manageImage).performClick();
        // Menu entry 9 loads the family from the server. The announcement count reaching 1 shows
        // the load has reached the local database.
        choose(9);
        waitFor(() -> new UtiDatabaseHandler(app()).getAllAnnouncements(Integer.parseInt(familyId)).size() == 1);
    }

    static List<String> texts(ActReminder reminder, int viewId) {
        ListView list = (ListView) reminder.findViewById(R.id.list_reminder);
        List<String> texts = new ArrayList<>();
        // Ends at once when the list has no adapter, which gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    static AlertDialog tapItem(ActReminder reminder, String text) {
        EventTest.tapRow(reminder, EventTest.row(reminder, text));
        return latestDialog();
    }

    static String ddMM(String date) {
        // Turns yyyy-MM-dd into the list's dd/MM; for example, "2000-03-07" gives "07/03".
        return date.substring(8, 10) + "/" + date.substring(5, 7);
    }

    @Test
    public void theReminderListShowsEachReminderOnceByDate() throws Exception {
        raoFamily();
        ActReminder reminder = (ActReminder) tab(startApp(), 0);
        List<String> names = texts(reminder, R.id.duration);
        List<String> dates = texts(reminder, R.id.date);
        assertEquals(names.toString(), 7, names.size());
        // The number in brackets depends on the run year, so it is replaced with 0 before
        // comparing.
        assertEquals(string(R.string.late) + " Dada Rao (0)", names.get(0).replaceAll("\\(\\d+\\)", "(0)"));
        assertEquals(ddMM(day(-1, 2000)), dates.get(0));
        // Today's birthday is accepted in either position 1 or position 2.
        assertTrue(names.toString(), names.get(1).startsWith("Kiran") || names.get(2).startsWith("Kiran"));
        assertTrue(names.toString(), names.contains("Kiran Rao (" + (Calendar.getInstance().get(Calendar.YEAR) - 2015) + ")"));
        // Tomorrow's event comes fourth, ahead of the birthdays three and five days out and the
        // anniversary ten days out.
        assertEquals(ddMM(day(1, 2000)), dates.get(3));
        assertEquals("Housewarming", names.get(3));
        assertEquals(ddMM(day(3, 2000)), dates.get(4));
        assertTrue(names.get(5).startsWith("Ravi Rao"));
        assertTrue(names.get(6).startsWith("Ravi - Sunita"));
        ListView list = (ListView) reminder.findViewById(R.id.list_reminder);
        View today = list.getAdapter().getView(names.indexOf("Kiran Rao (" + (Calendar.getInstance().get(Calendar.YEAR) - 2015) + ")"), null, list);
        assertEquals(Color.RED, ((TextView) today.findViewById(R.id.duration)).getCurrentTextColor());
    }

    @Test
    public void noReminderLeadsToTheTree() throws Exception {
        ActMainActivity main = startApp();
        tab(main, 0);
        // With no reminders stored, the neutral button of the message dialog must move the tab
        // host to the tree tab, index 1.
        press(waitForDialog(string(R.string.no_reminder_message)), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, main.getTabHost().getCurrentTab());
    }

    @Test
    public void aDeletedItemLeavesTheList() throws Exception {
        server.page("addAnnouncement.php", TreeTest.form("createdBy", "Ravi", "description", "Kiran passed his exams", "fk_familyId", familyId));
        add("name", "Ravi", "gender", "1");
        ActShowTree tree = (ActShowTree) tab(startApp(), 1);
        tree.findViewById(R.id.manageImage).performClick();
        choose(9);
        waitFor(() -> new UtiDatabaseHandler(app()).getAllAnnouncements(Integer.parseInt(familyId)).size() == 1);
        ActReminder reminder = (ActReminder) tab(startApp(), 0);
        // Opens the announcement's dialog and presses its delete button, which starts
        // ActDeleteAnnouncement.
        shadowOf(tapItem(reminder, "Kiran passed")).getView().findViewById(R.id.btnDelete).performClick();
        ActDeleteAnnouncement delete = next(ActDeleteAnnouncement.class);
        tap(delete, R.string.delete);
        waitForDialog(string(R.string.add_success));
        delete.onBackPressed();
        // Hands the delete screen's result back to the reminder tab under DELETE_ANNOUNCEMENT,
        // after which the list must be empty.
        returnResult(reminder, delete, "DELETE_ANNOUNCEMENT");
        assertEquals(0, texts(reminder, R.id.duration).size());
    }

    @Test
    public void birthdayActions() throws Exception {
        raoFamily();
        ActReminder reminder = (ActReminder) tab(startApp(), 0);
        AlertDialog items = tapItem(reminder, "Ravi Rao (");
        // A living member with a mobile number gets four entries: 1 dials, 2 sends a wish and 3
        // shows the profile.
        assertEquals(4, items.getListView().getAdapter().getCount());
        shadowOf(items).clickOnItem(1);
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9800000001", dial.getDataString());

        // WhatsApp is installed on this phone.
        Intent whatsApp = new Intent(Intent.ACTION_VIEW).setPackage("com.whatsapp");
        // Registering an activity with an https VIEW filter for that package lets an intent aimed
        // at the package resolve.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.whatsapp", "com.whatsapp.Main"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(
            new ComponentName("com.whatsapp", "com.whatsapp.Main"), filter());
        items = tapItem(reminder, "Ravi Rao (");
        shadowOf(items).clickOnItem(2);
        Intent wish = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.whatsapp", wish.getPackage());
        // The wish goes out as a link whose phone and text query parameters carry the mobile
        // number and the birthday_wish string.
        assertEquals("9800000001", wish.getData().getQueryParameter("phone"));
        assertEquals(string(R.string.birthday_wish), wish.getData().getQueryParameter("text"));

        items = tapItem(reminder, "Ravi Rao (");
        shadowOf(items).clickOnItem(3);
        String profile = ((TextView) shadowOf(latestDialog()).getView().findViewById(R.id.addressText)).getText().toString();
        assertTrue(profile, profile.startsWith("Ravi Rao."));

        items = tapItem(reminder, "Kiran Rao");
        // The grandchild has no numbers, so entries 1 and 2 show error messages instead of
        // starting an activity.
        shadowOf(items).clickOnItem(1);
        assertEquals(string(R.string.no_landline_error), dialogMessage());
        items = tapItem(reminder, "Kiran Rao");
        shadowOf(items).clickOnItem(2);
        assertEquals(string(R.string.no_mobile_error), dialogMessage());
    }

    static IntentFilter filter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        return filter;
    }

    @Test
    public void anniversaryActions() throws Exception {
        raoFamily();
        ActReminder reminder = (ActReminder) tab(startApp(), 0);
        AlertDialog items = tapItem(reminder, "Ravi - Sunita");
        // A couple gets seven entries: 1 calls the husband's mobile, 4 fails because the wife has
        // none, and 6 opens her profile.
        assertEquals(7, items.getListView().getAdapter().getCount());
        shadowOf(items).clickOnItem(1);
        assertEquals("tel:9800000001", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        items = tapItem(reminder, "Ravi - Sunita");
        shadowOf(items).clickOnItem(4);
        assertEquals(string(R.string.no_mobile_error), dialogMessage());
        items = tapItem(reminder, "Ravi - Sunita");
        shadowOf(items).clickOnItem(6);
        String profile = ((TextView) shadowOf(latestDialog()).getView().findViewById(R.id.addressText)).getText().toString();
        assertTrue(profile, profile.startsWith("Sunita Rao (" + string(R.string.wife) + ")"));

        items = tapItem(reminder, "Dada Rao (");
        // A member who is no more offers only two entries. Entry 1 opens the profile, labelled
        // with the late prefix as the viewer's father.
        assertEquals(2, items.getListView().getAdapter().getCount());
        shadowOf(items).clickOnItem(1);
        profile = ((TextView) shadowOf(latestDialog()).getView().findViewById(R.id.addressText)).getText().toString();
        assertTrue(profile, profile.startsWith(string(R.string.late) + " Dada Rao (" + string(R.string.father) + ")"));

        // With no identity stored, tapping a birthday must ask the user to identify. Every dialog
        // shown so far is scanned, not only the latest.
        setPref("YOUR_IDENTITY", "");
        reminder = (ActReminder) tab(startApp(), 0);
        tapItem(reminder, "Ravi Rao (");
        boolean asked = false;
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            asked |= shown instanceof AlertDialog && string(R.string.identify).equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()));
        }
        assertTrue(asked);
    }

    @Test
    public void backgroundSyncLoadsTheFamilyAndNotifies() throws Exception {
        // A boot broadcast must schedule the sync service on a repeating alarm every 3600000 ms,
        // which is one hour.
        new UtiStartServiceReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(3600000L, alarm.getIntervalMs());
        assertEquals(UtiSimpleIntentService.class.getName(),
            shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        add("name", "Ravi", "gender", "1");
        server.page("addEvent.php", TreeTest.form("createdBy", "Ravi", "description", "Housewarming", "details", "Lunch",
            "venue", "Pune", "eventDate", day(1, 2030), "fk_familyId", familyId));
        UtiSimpleIntentService service = Robolectric.buildIntentService(UtiSimpleIntentService.class).create().get();
        // One pass must store the new event, copy the family's lastUpdate into field 3 of
        // FAMILY_SUMMARY and post a notification titled addition_title.
        service.onHandleIntent(new Intent());
        assertEquals(1, new UtiDatabaseHandler(app()).getAllEvents(Integer.parseInt(familyId)).size());
        assertEquals(family(familyId).lastUpdate, pref("FAMILY_SUMMARY").split("_")[3]);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification added = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(string(R.string.addition_title), shadowOf(added).getContentTitle());

        // Ten minutes past midnight on this phone, with a birthday today.
        long now = System.currentTimeMillis();
        // The zone's offset is minus the milliseconds already elapsed in the UTC day, plus 600000.
        // With now % 86400000 = 50000000, the offset is -49400000, so the local clock reads 00:10.
        TimeZone.setDefault(new java.util.SimpleTimeZone((int) (-(now % 86400000L) + 600000L), "Midnight"));
        add("name", "Kiran", "gender", "1", "fatherId", id(familyId, "Ravi"), "birthDate", day(0, 2015));
        // Clears earlier notifications so that get(0) is the one from this pass.
        notifications.cancelAll();
        // A fresh service instance runs the pass under the new time zone.
        service = Robolectric.buildIntentService(UtiSimpleIntentService.class).create().get();
        service.onHandleIntent(new Intent());
        Notification alert = shadowOf(notifications).getAllNotifications().get(0);
        // A birthday today, synced just after midnight, must raise the alert notification.
        assertEquals(string(R.string.alert_title), shadowOf(alert).getContentTitle());
    }
}
