/*
 * Static helpers drive the app as a user would: reading and writing shared preferences, finding
 * labelled buttons, and stepping the main looper until a condition holds. They also feed activity
 * results back by reflection. Background work is waited for only through waitFor, whose loop is
 * where real time passes. createFamily and join go through the real screens, after which family,
 * member and id look the results up on the server.
 */
package com.calnerix.parivar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import familyserver.FamilyServer;

/**
 * What the app's tests share: the server replacement on the port that surefire's
 * -Dparivar.siteUrl names (all tests run in one Robolectric sandbox, graphics mode set in the pom), and the few steps a user takes (tap a labelled button, type, wait).
 */
public abstract class AppTest {

    /**
     * Shared by family(), member() and id(); replaced on every server() call, so lookups always
     * see the current test's server.
     */
    static FamilyServer server;

    /** Tests that move the clock's zone or the language get them back afterwards. */
    private final java.util.TimeZone zone = java.util.TimeZone.getDefault();
    /**
     * JUnit builds a new instance for each test, so these hold the values from before that test
     * ran.
     */
    private final java.util.Locale locale = java.util.Locale.getDefault();

    @org.junit.After
    public void restoreZoneAndLanguage() {
        java.util.TimeZone.setDefault(zone);
        java.util.Locale.setDefault(locale);
    }

    /** A new server for each test, so that no test sees another's families. */
    static synchronized FamilyServer server() throws Exception {
        // Stopping the old server first frees the port the new one binds to.
        if (server != null) server.stop();
        server = new FamilyServer();
        // A siteUrl without an explicit port gives -1 here.
        server.start(java.net.URI.create(UtiUtility.siteUrl).getPort());
        return server;
    }

    static FamilyServer.Family family(String familyId) {
        // Families are keyed by Long, so the id string is parsed; a non-numeric id throws
        // NumberFormatException.
        return server.families.get(Long.parseLong(familyId));
    }

    /** The server's record of the family's member of this name. */
    static java.util.Map<String, String> member(String familyId, String name) {
        // Returns the first member with exactly that name, or null, in which case id() throws
        // NullPointerException.
        for (java.util.Map<String, String> c : family(familyId).contacts.values()) if (c.get("name").equals(name)) return c;
        return null;
    }

    static String id(String familyId, String name) {
        return member(familyId, name).get("_id");
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static String pref(String key) {
        // Missing keys read as "", which callers test with isEmpty().
        return app().getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE).getString(key, "");
    }

    static void setPref(String key, String value) {
        // commit() writes synchronously, so the value is there before the next step reads it.
        app().getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    static String string(int id) {
        return app().getString(id);
    }

    /** Runs the main looper until the condition holds, as background tasks post their results. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, "timed out");
    }

    static void waitFor(java.util.function.BooleanSupplier condition, String failure) throws InterruptedException {
        // Each round runs the messages that background tasks posted, checks the condition, then
        // sleeps 20 ms so those tasks can progress. After 15 s of wall time the test fails with
        // the message.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail(failure);
    }

    /** Waits until the progress dialog that a background task has just shown is dismissed. */
    static void waitForProgress() throws InterruptedException {
        // Takes whatever dialog is latest at the moment of the call, so it must directly follow
        // the step that showed the progress dialog; any other kind of latest dialog makes the cast
        // throw.
        android.app.ProgressDialog progress = (android.app.ProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing(), "still in progress");
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits for an alert dialog with this message. */
    static AlertDialog waitForDialog(String message) throws InterruptedException {
        waitFor(() -> message.equals(dialogMessage()), "no dialog \"" + message + "\"");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog's button; the dialog hands the press on through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks an item of the latest single-choice dialog and presses OK. */
    static void choose(int index) {
        AlertDialog dialog = latestDialog();
        // With UtiAlertDialogRadio the item click only records the index; the OK press is what
        // reaches the host.
        shadowOf(dialog).clickOnItem(index);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    static void tap(Activity activity, int textId) {
        View button = find(activity.getWindow().getDecorView(), activity.getString(textId));
        // isShown() also rules out a button inside a hidden parent, such as a tab not in front.
        assertTrue("no visible button " + activity.getString(textId), button != null && button.isShown());
        button.performClick();
    }

    static View find(View view, String text) {
        // Searches depth first and returns the first Button whose whole text equals the label;
        // contentEquals compares any CharSequence, styled text included.
        if (view instanceof Button && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Starts the activity that the app asked for last, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Class<T> expected) {
        // getNextStartedActivity removes the intent from the queue, so each started activity is
        // taken once; the class check fails early on an unexpected screen.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Hands a finished screen's result back to the screen that started it for this request. */
    static void returnResult(Activity caller, Activity finished, String requestCodeField) {
        // Reads the caller's request code from its field of that name, so the test follows the
        // value the activity itself uses.
        returnResult(caller, finished, (int) ReflectionHelpers.getField(caller, requestCodeField));
    }

    static void returnResult(Activity caller, Activity finished, int requestCode) {
        // onActivityResult is protected, so it is called by reflection with the finished screen's
        // own result code and data.
        ReflectionHelpers.callInstanceMethod(caller, "onActivityResult",
            ClassParameter.from(int.class, requestCode),
            ClassParameter.from(int.class, shadowOf(finished).getResultCode()),
            ClassParameter.from(Intent.class, shadowOf(finished).getResultIntent()));
        ShadowLooper.idleMainLooper();
    }

    /** Hands a result to the screen that asked for it, as the picker the screen opened would. */
    static void deliver(Activity caller, int requestCode, Intent data) {
        // Unlike returnResult, the result code here is always RESULT_OK.
        ReflectionHelpers.callInstanceMethod(caller, "onActivityResult", ClassParameter.from(int.class, requestCode),
            ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, data));
        ShadowLooper.idleMainLooper();
    }

    /** Joins a family through the join screen, as a user does. */
    static void join(String familyId, String familyName) throws InterruptedException {
        ActJoinFamily join = Robolectric.buildActivity(ActJoinFamily.class).setup().get();
        type(join, R.id.txtFamilyId, familyId);
        type(join, R.id.txtFamilyName, familyName);
        tap(join, R.string.join_family);
        // The join reaches the server in the background, so success is known only from the dialog.
        waitForDialog(string(R.string.join_family_success));
    }

    /** Creates a family through the create screen, as its admin; returns its id. */
    static String createFamily(String name) throws InterruptedException {
        // Entries are comma-separated; an empty value counts as 0 because "".split(",") would give
        // one empty entry.
        int before = pref("FAMILY_SUMMARY").isEmpty() ? 0 : pref("FAMILY_SUMMARY").split(",").length;
        ActCreateFamily create = Robolectric.buildActivity(ActCreateFamily.class).setup().get();
        type(create, R.id.txtFamilyName, name);
        // Name and email are typed only while YOUR_NAME is empty, so only the first family of a
        // test gets the default name and email.
        if (pref("YOUR_NAME").isEmpty()) {
            type(create, R.id.txtYourName, "Asha");
            type(create, R.id.txtYourEmail, "asha@example.com");
        }
        tap(create, R.string.create_family);
        // Waiting for exactly one more entry keeps an earlier family from being taken for the new
        // one.
        waitFor(() -> !pref("FAMILY_SUMMARY").isEmpty() && pref("FAMILY_SUMMARY").split(",").length == before + 1);
        String[] families = pref("FAMILY_SUMMARY").split(",");
        // The new family is the last entry and its id is the text before "_": an entry 12_Sharma
        // yields 12.
        return families[families.length - 1].split("_")[0];
    }

    /** The phone's contacts: one person, Sunil Dutt, with the mobile number 9811111111. */
    public static class PhoneContacts extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // A null projection falls back to _id and display_name; any query, whatever its Uri or
            // selection, returns this one row.
            String[] columns = projection != null ? projection : new String[] {"_id", "display_name"};
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Known columns get fixed values and every other column reads as an empty string.
                row[i] = columns[i].equals("_id") ? "1" : columns[i].equals("display_name") ? "Sunil Dutt"
                    : columns[i].equals("data1") ? "9811111111" : columns[i].equals("data2") ? "2" : "";
            }
            cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(android.net.Uri uri) { return null; }
        /**
         * Writes change nothing and report nothing changed.
         */
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    static ActMainActivity startApp() {
        ActMainActivity main = Robolectric.buildActivity(ActMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Brings a tab to the front and returns its activity. */
    static Activity tab(ActMainActivity main, int index) {
        main.getTabHost().setCurrentTab(index);
        ShadowLooper.idleMainLooper();
        // The tab's activity is found by its tag, which LocalActivityManager uses as the activity
        // id.
        return main.getLocalActivityManager().getActivity(main.getTabHost().getCurrentTabTag());
    }
}
