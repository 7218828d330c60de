/*
 * Exercises the tree's manage menu against a fresh server holding two families created through the
 * app: Sharma with Ram, Sita and Anil, and Verma over three generations down to Kiran. Helpers
 * open the Sharma tree after a server reload and start an attach with Ram as the relation. The
 * tests then attach and detach across families and reorder siblings, confirming each save from the
 * server's records. A last test checks the sibling adapter's date text.
 */
package com.calnerix.parivar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AttachTest extends AppTest {

    /**
     * Family ids returned by createFamily in creation order, so Sharma is the first entry of
     * FAMILY_SUMMARY.
     */
    String sharma, verma;

    @Before
    public void setUp() throws Exception {
        server();
        setPref("LOCALE", "en");
        sharma = createFamily("Sharma");
        verma = createFamily("Verma");
        // Parents and spouses are added first, since later members pass their server ids; "0" is
        // passed where there is no father, mother or spouse.
        add(sharma, "Ram", "1", "0", "0", "0");
        add(sharma, "Sita", "0", "0", "0", id(sharma, "Ram"));
        add(sharma, "Anil", "1", id(sharma, "Ram"), id(sharma, "Sita"), "0");
        add(verma, "Mohan", "1", "0", "0", "0");
        add(verma, "Gita", "0", "0", "0", id(verma, "Mohan"));
        add(verma, "Ravi", "1", id(verma, "Mohan"), id(verma, "Gita"), "0");
        // Tara, born a Sharma, married Ravi Verma; Kiran is their son.
        add(verma, "Tara", "0", "0", "0", id(verma, "Ravi"));
        add(verma, "Kiran", "1", id(verma, "Ravi"), id(verma, "Tara"), "0");
    }

    void add(String family, String name, String gender, String father, String mother, String spouse) throws Exception {
        // isMarried follows the spouse: "0" gives "0", any id gives "1".
        server.page("addMember.php", TreeTest.form("name", name, "gender", gender, "fatherId", father, "motherId", mother,
            "spouseId", spouse, "isMarried", spouse.equals("0") ? "0" : "1", "familyId", family));
    }

    /** The Sharma tree, refreshed from the server. */
    ActShowTree sharmaTree() throws InterruptedException {
        ActShowTree tree = (ActShowTree) tab(startApp(), 1);
        choose(0);
        tree.findViewById(R.id.manageImage).performClick();
        // Menu item 9 starts a load whose progress dialog is awaited; the tree is ready once
        // masterContactList holds Sharma's three members.
        choose(9);
        waitForProgress();
        waitFor(() -> ((List<?>) ReflectionHelpers.getField(tree, "masterContactList")).size() >= 3);
        return tree;
    }

    /** The choice in the latest list whose label starts with the name. */
    static void chooseNamed(String name) {
        android.app.AlertDialog dialog = latestDialog();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            // The first label that starts with the name wins, so "Ram" would also match a longer
            // name listed earlier.
            if (String.valueOf(dialog.getListView().getAdapter().getItem(i)).startsWith(name)) {
                choose(i);
                return;
            }
        }
        throw new AssertionError("no choice " + name);
    }

    ActAttachTree startAttach(ActShowTree tree) {
        tree.findViewById(R.id.manageImage).performClick();
        // Menu item 4 opens ActAttachTree; Ram is chosen as the relation and the daughter button
        // set.
        choose(4);
        ActAttachTree attach = next(ActAttachTree.class);
        attach.findViewById(R.id.btnRelation).performClick();
        chooseNamed("Ram");
        attach.findViewById(R.id.radiobuttonDaughter).performClick();
        return attach;
    }

    @Test
    public void attachAMemberOfAnotherFamily() throws Exception {
        // Joining adds kapoor, a family this user does not administer, for the refusal checked
        // below.
        join("111111111", "kapoor");
        ActShowTree tree = sharmaTree();
        ActAttachTree attach = startAttach(tree);
        tap(attach, R.string.select_family);
        chooseNamed("Verma");
        tap(attach, R.string.select_member);
        // Of Verma's five members only Tara is offered.
        assertEquals(1, latestDialog().getListView().getAdapter().getCount());
        chooseNamed("Tara");

        // A family you do not administer is refused, and the one chosen before stands.
        tap(attach, R.string.select_family);
        chooseNamed("kapoor");
        assertEquals(string(R.string.no_admin_message), dialogMessage());
        tap(attach, R.string.save);
        waitForDialog(string(R.string.add_success));
        // The server keeps the link under Tara's id as Verma's id, then Ram's id, then Sita's id.
        long[] link = family(sharma).attached.get(Integer.parseInt(id(verma, "Tara")));
        assertEquals(Long.parseLong(verma), link[0]);
        assertEquals(Long.parseLong(id(sharma, "Ram")), link[1]);
        assertEquals(Long.parseLong(id(sharma, "Sita")), link[2]);

        attach.onBackPressed();
        // Back asks for confirmation; its OK finishes the screen, whose result then goes to the
        // tree under request code 4.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        returnResult(tree, attach, 4);
        waitFor(() -> TreeTest.rows(tree).contains(Integer.parseInt(id(verma, "Tara"))));
        // Tapping Tara's row leaves Tara and then her son Kiran as the rows.
        TreeTest.tapRow(tree, TreeTest.rows(tree).indexOf(Integer.parseInt(id(verma, "Tara"))));
        assertEquals(Arrays.asList(Integer.parseInt(id(verma, "Tara")), Integer.parseInt(id(verma, "Kiran"))), TreeTest.rows(tree));
    }

    @Test
    public void attachIsRefusedWithoutASecondFamilyOrACandidate() throws Exception {
        // Keeps only the first FAMILY_SUMMARY entry, so Sharma is the sole family and the family
        // choice is refused.
        setPref("FAMILY_SUMMARY", pref("FAMILY_SUMMARY").split(",")[0]);
        ActAttachTree attach = startAttach(sharmaTree());
        tap(attach, R.string.select_family);
        assertEquals(string(R.string.no_admin_message), dialogMessage());

        // Gupta is a second family without any member the attach can offer.
        createFamily("Gupta");
        attach = startAttach(sharmaTree());
        tap(attach, R.string.select_family);
        chooseNamed("Gupta");
        tap(attach, R.string.select_member);
        assertEquals(string(R.string.no_member_message), dialogMessage());
    }

    @Test
    public void detachAnAttachedFamily() throws Exception {
        ActShowTree tree = sharmaTree();
        tree.findViewById(R.id.manageImage).performClick();
        choose(5);
        // With nothing attached, detach only shows a message.
        waitForDialog(string(R.string.no_family_message));

        // The link is made on the server directly, and the tree is then reloaded through menu item
        // 9 to pick it up.
        server.page("attachTree.php", TreeTest.form("attachFamilyContactId", id(verma, "Tara"), "familyId", sharma,
            "attachFamilyId", verma, "fatherId", id(sharma, "Ram"), "motherId", id(sharma, "Sita")));
        tree.findViewById(R.id.manageImage).performClick();
        choose(9);
        waitFor(() -> TreeTest.rows(tree).contains(Integer.parseInt(id(verma, "Tara"))));
        tree.findViewById(R.id.manageImage).performClick();
        choose(5);
        // peekNextStartedActivity leaves the intent queued, so next() can still take it.
        waitFor(() -> org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ActDetachTree detach = next(ActDetachTree.class);
        assertTrue(((TextView) detach.findViewById(R.id.lblDetachName)).getText().toString().contains("Tara"));
        tap(detach, R.string.opDetachTree);
        waitForDialog(string(R.string.family_detached_message));
        // Detaching removes the link on the server as well.
        assertTrue(family(sharma).attached.isEmpty());
        detach.onBackPressed();
        returnResult(tree, detach, 5);
        waitFor(() -> !TreeTest.rows(tree).contains(Integer.parseInt(id(verma, "Tara"))));
    }

    @Test
    public void arrangeSiblings() throws Exception {
        // Beena, added after Anil, starts as the last row.
        add(sharma, "Beena", "0", id(sharma, "Ram"), id(sharma, "Sita"), "0");
        ActShowTree tree = sharmaTree();
        waitFor(() -> TreeTest.rows(tree).size() == 3);
        assertEquals(Arrays.asList(Integer.parseInt(id(sharma, "Ram")), Integer.parseInt(id(sharma, "Anil")),
            Integer.parseInt(id(sharma, "Beena"))), TreeTest.rows(tree));
        tree.findViewById(R.id.manageImage).performClick();
        choose(6);
        ActArrangeSiblings arrange = next(ActArrangeSiblings.class);
        arrange.findViewById(R.id.btnRelation).performClick();
        chooseNamed("Ram");
        ListView list = (ListView) arrange.findViewById(R.id.list_siblings);
        // Typed as a user does: a number too long for the first row, then Beena's number in the
        // last row, then Anil's, then Save.
        ((EditText) list.getChildAt(0).findViewById(0)).requestFocus();
        ((EditText) list.getChildAt(0).findViewById(0)).setText("99999999999");
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            android.view.View row = list.getChildAt(i);
            // Each row's number field has the row's position as its id, which is how row 0's field
            // was found above.
            EditText seq = (EditText) row.findViewById(i);
            seq.requestFocus();
            // Anil gets 2 and Beena 1, so Beena is expected first.
            seq.setText(((TextView) row.findViewById(R.id.name)).getText().toString().startsWith("Anil") ? "2" : "1");
        }
        tap(arrange, R.string.save);
        waitForDialog(string(R.string.add_success));
        assertEquals("2", family(sharma).contacts.get(Integer.parseInt(id(sharma, "Anil"))).get("siblingSeq"));
        assertEquals("1", family(sharma).contacts.get(Integer.parseInt(id(sharma, "Beena"))).get("siblingSeq"));

        arrange.onBackPressed();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        returnResult(tree, arrange, 6);
        // After the result the reloaded tree shows Beena right after Ram.
        waitFor(() -> TreeTest.rows(tree).get(1) == Integer.parseInt(id(sharma, "Beena")));
    }

    @Test
    public void aSiblingWithoutABirthDateShowsNone() throws Exception {
        EntContact born = new EntContact();
        born.setName("Anil");
        // Years count from 1900 and months from 0, which is why 90, 2, 5 shows as 1990-03-05.
        born.setBirthDate(new java.util.Date(90, 2, 5));
        EntContact unknown = new EntContact();
        unknown.setName("Beena");
        // Month 12 rolls over into the first month of the following year; the row then shows no
        // date.
        unknown.setBirthDate(new java.util.Date(2999, 12, 31));
        AdaArrangeSiblingsAdapter adapter = new AdaArrangeSiblingsAdapter(app(), new java.util.ArrayList<>(Arrays.asList(born, unknown)));
        android.view.View row = adapter.getView(0, null, null);
        assertEquals("1990-03-05", ((TextView) row.findViewById(R.id.birthDate)).getText().toString());
        // Passing the first row back as convertView checks that a reused row gets its text
        // replaced.
        row = adapter.getView(1, row, null);
        assertEquals("", ((TextView) row.findViewById(R.id.birthDate)).getText().toString());
    }
}
