/*
 * Starts the main activity once and checks the tab tags in tab order. It also checks that the
 * first-run chooser fragment tagged "alert_dialog_radio" lists seven languages, beginning with
 * English.
 */
package com.calnerix.parivar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActMainActivityTest {

    @Test
    public void startShowsFourTabsAndTheLanguageChooserOnFirstRun() {
        ActMainActivity activity = Robolectric.buildActivity(ActMainActivity.class).setup().get();
        // Runs messages posted while the activity started before anything is checked.
        ShadowLooper.idleMainLooper();

        TabHost tabHost = activity.getTabHost();
        assertEquals(4, tabHost.getTabWidget().getTabCount());
        String[] tags = new String[4];
        for (int i = 0; i < 4; i++) {
            // Each tab is made current in turn because getCurrentTabTag only reports the current
            // one.
            tabHost.setCurrentTab(i);
            tags[i] = tabHost.getCurrentTabTag();
        }
        assertArrayEquals(new String[] {"Reminder", "title_showTree", "canvas", "manage"}, tags);

        Fragment chooser = activity.getFragmentManager().findFragmentByTag("alert_dialog_radio");
        assertTrue(chooser instanceof UtiAlertDialogRadio);
        // The dialog's list holds the items UtiAlertDialogRadio takes from EntRadioKeyValue.value.
        ListView languages = ((AlertDialog) ((UtiAlertDialogRadio) chooser).getDialog()).getListView();
        assertEquals(7, languages.getAdapter().getCount());
        assertEquals("English", languages.getAdapter().getItem(0));
    }
}
