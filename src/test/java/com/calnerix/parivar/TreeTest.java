/*
 * Robolectric tests of the family tree screen, run against the family server through the AppTest
 * helpers. A test joins a sample family and sets preferences, then opens tab 1 of a fresh main
 * activity to get the ActShowTree. It checks the member ids the list shows with rows, and moves
 * through the tree with tapRow and onBackPressed. Dialogs are read through latestDialog and
 * answered with choose or press. Some tests change the server directly with server.page, and then
 * have the app read the change.
 */
package com.calnerix.parivar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TreeTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        server();
        setPref("LOCALE", "en");
    }

    /**
     * Gives the ids of the shown rows in adapter order. The list is empty while no adapter is set,
     * because the loop checks for it on every pass. Each item is cast to EntContact.
     */
    static List<Integer> rows(ActShowTree tree) {
        ListView list = (ListView) tree.findViewById(R.id.list);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) ids.add(((EntContact) list.getAdapter().getItem(i)).getID());
        return ids;
    }

    /**
     * The index is the adapter position; the view is null and the id 0. Idling the main looper
     * runs what the click posted, so rows() then sees the new level.
     */
    static void tapRow(ActShowTree tree, int index) {
        ListView list = (ListView) tree.findViewById(R.id.list);
        list.performItemClick(null, index, 0);
        ShadowLooper.idleMainLooper();
    }

    /** The kapoor family (three generations) as a member who is not its admin. */
    static ActShowTree kapoorTree(String identity) throws Exception {
        join("111111111", "kapoor");
        // The identity is the family id followed by the member id, so "106" gives "111111111106".
        // With null no identity is set.
        if (identity != null) setPref("YOUR_IDENTITY", "111111111" + identity);
        return (ActShowTree) tab(startApp(), 1);
    }

    @Test
    public void openTheTreeForEachFamilyState() throws Exception {
        // With no family joined, the tree tab shows an alert, and its neutral button moves the
        // host to tab 3.
        ActMainActivity main = startApp();
        tab(main, 1);
        AlertDialog alert = waitForDialog(string(R.string.alert_message));
        press(alert, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(3, main.getTabHost().getCurrentTab());

        join("111111111", "kapoor");
        assertEquals(java.util.Arrays.asList(101, 103, 105), rows((ActShowTree) tab(startApp(), 1)));

        // Once two families are joined, the tree first shows a list with one entry per family.
        // Position 1 opens nehru, whose rows and name label are checked next.
        join("222222222", "nehru");
        ActShowTree tree = (ActShowTree) tab(startApp(), 1);
        assertEquals(2, latestDialog().getListView().getAdapter().getCount());
        choose(1);
        assertEquals(java.util.Arrays.asList(201, 203, 205), rows(tree));
        assertEquals("nehru", ((TextView) tree.findViewById(R.id.Label_familyName)).getText().toString());
    }

    @Test
    public void walkDownAndBackUp() throws Exception {
        ActShowTree tree = kapoorTree("106");
        // Row 1 is member 103, so its level (103, 106, 107) is shown. The first back returns to
        // the top level, and a second back at the top asks to exit.
        tapRow(tree, 1);
        assertEquals(java.util.Arrays.asList(103, 106, 107), rows(tree));
        tree.onBackPressed();
        assertEquals(java.util.Arrays.asList(101, 103, 105), rows(tree));
        tree.onBackPressed();
        assertEquals(string(R.string.exit), dialogMessage());
    }

    @Test
    public void backFromACousinCoupleGoesToTheHusbandsParents() throws Exception {
        String id = createFamily("Joshi");
        // Columns are name, gender (1 male), father, mother and spouse. An empty column is sent as
        // "0", and each row names only members from earlier rows.
        String[][] members = {{"Ramesh", "1", "", "", ""}, {"Uma", "0", "", "", "Ramesh"},
            {"Suresh", "1", "Ramesh", "Uma", ""}, {"Mahesh", "1", "Ramesh", "Uma", ""},
            {"Ajay", "1", "Suresh", "", ""}, {"Neha", "0", "Mahesh", "", ""}};
        for (String[] m : members) {
            server.page("addMember.php", form("name", m[0], "surname", "Joshi", "gender", m[1], "familyId", id,
                "fatherId", m[2].isEmpty() ? "0" : id(id, m[2]), "motherId", m[3].isEmpty() ? "0" : id(id, m[3]),
                "spouseId", m[4].isEmpty() ? "0" : id(id, m[4])));
        }
        // The cousins Ajay and Neha married; Kabir is their son.
        server.page("addMember.php", form("interFamilyId", id(id, "Neha"), "spouseId", id(id, "Ajay"), "familyId", id));
        server.page("addMember.php", form("name", "Kabir", "surname", "Joshi", "gender", "1", "familyId", id,
            "fatherId", id(id, "Ajay"), "motherId", id(id, "Neha")));
        setPref("YOUR_IDENTITY", id + id(id, "Kabir"));
        ActShowTree tree = (ActShowTree) tab(startApp(), 1);
        tree.findViewById(R.id.manageImage).performClick();
        // Index 9 is the last of the ten entries an admin menu holds. waitFor polls until three
        // top rows are shown, so indexOf below can find Suresh.
        choose(9);
        waitFor(() -> rows(tree).size() == 3);
        tapRow(tree, rows(tree).indexOf(Integer.parseInt(id(id, "Suresh"))));
        // Kabir's father Ajay is Suresh's son and his mother Neha is Mahesh's daughter. After
        // Back, the list shows Suresh's level, the husband's side, not Mahesh's.
        tapRow(tree, 1);
        assertEquals(java.util.Arrays.asList(Integer.parseInt(id(id, "Ajay")), Integer.parseInt(id(id, "Kabir"))), rows(tree));
        tree.onBackPressed();
        assertEquals(java.util.Arrays.asList(Integer.parseInt(id(id, "Suresh")), Integer.parseInt(id(id, "Ajay"))), rows(tree));
    }

    @Test
    public void profileShowsTheRelationAndThePath() throws Exception {
        ActShowTree tree = kapoorTree("106");
        // Row 2 is 105, Shammi, seen from 106, whose father is 103. Shammi is the father's younger
        // brother, and the edit button stays hidden for a member who is not admin.
        tapRow(tree, 2);
        AlertDialog profile = latestDialog();
        String details = ((TextView) shadowOf(profile).getView().findViewById(R.id.addressText)).getText().toString();
        assertTrue(details, details.startsWith("Shammi Kapoor (" + string(R.string.fathers_younger_brother) + ")"));
        assertFalse(shadowOf(profile).getView().findViewById(R.id.btnEditMember).isShown());

        // A long press on a married member asks which spouse first.
        ListView list = (ListView) tree.findViewById(R.id.list);
        // Row 1 is married, so a long press first asks which spouse. Position 1 gives Krishna, the
        // mother of 106.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        choose(1);
        details = ((TextView) shadowOf(latestDialog()).getView().findViewById(R.id.addressText)).getText().toString();
        assertTrue(details, details.startsWith("Krishna Kapoor (" + string(R.string.mother) + ")"));
    }

    @Test
    public void relationsWhenTheLinkingMemberHasNoBirthDate() throws Exception {
        server();
        // Both birth date fields of Raj are blanked. From 106 the same row then reads
        // fathers_brother rather than the fathers_younger_brother that
        // profileShowsTheRelationAndThePath gets with the date present.
        member("111111111", "Raj").put("birthDate", "");
        member("111111111", "Raj").put("birthDateInt", "");
        ActShowTree tree = kapoorTree("104");
        tapRow(tree, 2);
        String details = ((TextView) shadowOf(latestDialog()).getView().findViewById(R.id.addressText)).getText().toString();
        assertTrue(details, details.startsWith("Shammi Kapoor (" + string(R.string.ladies_husbands_brother) + ")"));

        setPref("YOUR_IDENTITY", "111111111106");
        tapRow((ActShowTree) tab(startApp(), 1), 2);
        details = ((TextView) shadowOf(latestDialog()).getView().findViewById(R.id.addressText)).getText().toString();
        assertTrue(details, details.startsWith("Shammi Kapoor (" + string(R.string.fathers_brother) + ")"));
    }

    @Test
    public void profileOffersAdminButtonsAndTheFullPath() throws Exception {
        join("111111111", "kapoor");
        // The third "_" field of FAMILY_SUMMARY is the shown family name (see
        // renameTheFamilyOnThisDevice). This value makes the tree show the admin buttons.
        setPref("FAMILY_SUMMARY", "111111111_kapoor_kapoor_0_411111_7");
        setPref("YOUR_IDENTITY", "111111111107");
        ActShowTree tree = (ActShowTree) tab(startApp(), 1);
        tapRow(tree, 2);
        View popup = shadowOf(latestDialog()).getView();
        assertTrue(popup.findViewById(R.id.btnAddMember).isShown() && popup.findViewById(R.id.btnEditMember).isShown());
        assertTrue(popup.findViewById(R.id.btnDeleteMember).isShown());
        String details = ((TextView) popup.findViewById(R.id.addressText)).getText().toString();
        // Seen from Ritu (107), the details of row 2 name both ends of the path, Ritu and Shammi.
        assertTrue(details, details.contains("Ritu") && details.contains("Shammi"));
    }

    @Test
    public void identifyYourself() throws Exception {
        ActShowTree tree = kapoorTree(null);
        tree.findViewById(R.id.myPhoto).performClick();
        press(waitForDialog(string(R.string.identify)), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog members = latestDialog();
        // Stays -1 if no entry starts with "Ritu". Choosing stores the family id plus Ritu's
        // member id as the identity.
        int ritu = -1;
        for (int i = 0; i < members.getListView().getAdapter().getCount(); i++) {
            if (String.valueOf(members.getListView().getAdapter().getItem(i)).startsWith("Ritu")) ritu = i;
        }
        choose(ritu);
        assertEquals("111111111107", pref("YOUR_IDENTITY"));
    }

    @Test
    public void chooseTheSubFamilyRoot() throws Exception {
        ActShowTree tree = kapoorTree("106");
        tap(tree, R.string.sub_family);
        press(waitForDialog(string(R.string.select_subfamily)), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog roots = latestDialog();
        int raj = -1;
        for (int i = 0; i < roots.getListView().getAdapter().getCount(); i++) {
            if (String.valueOf(roots.getListView().getAdapter().getItem(i)).startsWith("Raj")) raj = i;
        }
        choose(raj);
        assertEquals("111111111103", pref("YOUR_SUBFAMILY"));
    }

    @Test
    public void renameTheFamilyOnThisDevice() throws Exception {
        ActShowTree tree = kapoorTree("106");
        TextView label = (TextView) tree.findViewById(R.id.Label_familyName);
        label.performClick();
        AlertDialog rename = waitForDialog(string(R.string.rename_family));
        ((EditText) shadowOf(rename).getView()).setText("  ");
        press(rename, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("kapoor", label.getText().toString());

        label.performClick();
        rename = waitForDialog(string(R.string.rename_family));
        ((EditText) shadowOf(rename).getView()).setText("Kapoor clan");
        press(rename, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Kapoor clan", label.getText().toString());
        // The new name is shown and also kept in FAMILY_SUMMARY, whose third "_" field is the
        // name.
        assertEquals("Kapoor clan", pref("FAMILY_SUMMARY").split("_")[2]);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void searchStatisticsAndRefreshFromTheMenu() throws Exception {
        ActShowTree tree = kapoorTree("106");
        tree.findViewById(R.id.manageImage).performClick();
        AlertDialog menu = latestDialog();
        // Without admin rights the menu has three entries, used below as 0 search, 1 statistics
        // and 2 refresh; an admin gets ten.
        assertEquals(3, menu.getListView().getAdapter().getCount());

        choose(0);
        View search = shadowOf(latestDialog()).getView();
        ((EditText) search.findViewById(R.id.searchString)).setText("zzz");
        search.findViewById(R.id.btnSearch).performClick();
        assertEquals(string(R.string.search_not_found), dialogMessage());
        tree.findViewById(R.id.manageImage).performClick();
        choose(0);
        search = shadowOf(latestDialog()).getView();
        ((EditText) search.findViewById(R.id.searchString)).setText("mumbai");
        search.findViewById(R.id.btnSearch).performClick();
        AlertDialog found = latestDialog();
        assertEquals(1, found.getListView().getAdapter().getCount());
        choose(0);
        String details = ((TextView) shadowOf(latestDialog()).getView().findViewById(R.id.addressText)).getText().toString();
        assertTrue(details, details.startsWith(string(R.string.late) + " Prithvi Kapoor (" + string(R.string.fathers_father) + ")"));

        tree.findViewById(R.id.manageImage).performClick();
        choose(1);
        View table = shadowOf(latestDialog()).getView();
        assertEquals("7", ((TextView) table.findViewById(R.id.lblTotal)).getText().toString());
        assertEquals("3", ((TextView) table.findViewById(R.id.lblMale)).getText().toString());
        assertEquals("3", ((TextView) table.findViewById(R.id.lblFemale)).getText().toString());
        assertEquals("1", ((TextView) table.findViewById(R.id.lblExpired)).getText().toString());

        // The new child of 103 and 104 is added on the server only. The tree holds it after the
        // refresh (index 2), once its private masterContactList grows from 7 to 8.
        server.page("addMember.php", form("name", "Rishi", "surname", "Kapoor", "gender", "1", "fatherId", "103",
            "motherId", "104", "familyId", "111111111"));
        tree.findViewById(R.id.manageImage).performClick();
        choose(2);
        waitFor(() -> ((List<EntContact>) org.robolectric.util.ReflectionHelpers.getField(tree, "masterContactList")).size() == 8);
        tapRow(tree, 1);
        // Row 1 is 103, whose level showed 3 rows in walkDownAndBackUp; with Rishi added it shows
        // 4.
        assertEquals(4, rows(tree).size());
    }

    @Test
    public void theAdminMenuHasEveryOperation() throws Exception {
        join("111111111", "kapoor");
        setPref("FAMILY_SUMMARY", "111111111_kapoor_kapoor_0_411111_7");
        ActShowTree tree = (ActShowTree) tab(startApp(), 1);
        tree.findViewById(R.id.manageImage).performClick();
        assertEquals(10, latestDialog().getListView().getAdapter().getCount());
    }

    /**
     * Takes key, value, key, value, and so on. A duplicate key keeps the later value, and an odd
     * count throws ArrayIndexOutOfBoundsException on the last key.
     */
    static java.util.Map<String, String> form(String... pairs) {
        java.util.Map<String, String> form = new java.util.HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) form.put(pairs[i], pairs[i + 1]);
        return form;
    }
}
