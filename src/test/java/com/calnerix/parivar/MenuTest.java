/*
 * Drives the options menu through the running app: the language list shown on first start, the
 * theme list, and the help for whichever tab is in front. Each choice is checked in shared
 * preferences and again in a fresh start of the app. A last test reads the string resource files
 * straight from the source tree and fails for any language that lacks a name the default file
 * defines.
 */
package com.calnerix.parivar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        server();
    }

    @Test
    public void chooseALanguage() throws Exception {
        ActMainActivity main = startApp();
        // With no LOCALE stored, the first start opens the language list, which must offer seven
        // entries.
        assertEquals(7, latestDialog().getListView().getAdapter().getCount());
        choose(1);
        // Entry 1 stores the code "hi", and the next start must apply it to the configuration.
        assertEquals("hi", pref("LOCALE"));
        ActMainActivity again = startApp();
        assertEquals("hi", again.getResources().getConfiguration().locale.getLanguage());
        // A translated title differs from the English one, so this shows the resources really
        // switched.
        assertNotEquals("Reminder", again.getString(R.string.alert_title));
        // The activity inside tab 0 must resolve the same translated title as the host activity.
        assertEquals(again.getString(R.string.alert_title), tab(again, 0).getString(R.string.alert_title));
    }

    @Test
    public void chooseATheme() throws Exception {
        setPref("LOCALE", "en");
        ActMainActivity main = startApp();
        shadowOf((Activity) main).clickMenuItem(R.id.menu_theme);
        assertEquals(5, latestDialog().getListView().getAdapter().getCount());
        // Entry 3 of the five themes must be stored as the int R.style.AppThemeAquamarine1 under
        // THEME.
        choose(3);
        assertEquals(R.style.AppThemeAquamarine1, app().getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE).getInt("THEME", 0));
        ActMainActivity again = startApp();
        assertEquals(0xffe8f8f8, ((ColorDrawable) again.getTabHost().getTabWidget().getChildAt(0).getBackground()).getColor());
        Activity tree = tab(again, 1);
        TypedValue background = new TypedValue();
        // The theme of the activity inside tab 1 must resolve the same window background colour
        // that the tab indicators are painted with.
        tree.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(0xffe8f8f8, background.data);
        assertEquals(0xffe8f8f8, ((ColorDrawable) again.getTabHost().getTabWidget().getChildAt(1).getBackground()).getColor());
    }

    @Test
    public void helpForTheTabInFront() throws Exception {
        setPref("LOCALE", "en");
        ActMainActivity main = startApp();
        int[] help = {R.string.help_reminder, R.string.help_tree, R.string.help_canvas, R.string.help_manage};
        for (int i = 0; i < 4; i++) {
            // The help text depends on the tab in front, so each of the four tabs is brought
            // forward in turn and its dialog closed before the next.
            main.getTabHost().setCurrentTab(i);
            shadowOf((Activity) main).clickMenuItem(R.id.menu_help);
            assertEquals(string(help[i]), dialogMessage());
            press(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        }
    }

    @Test
    public void everyLanguageHasEveryStringTheScreensShow() throws Exception {
        java.util.regex.Pattern name = java.util.regex.Pattern.compile("<string name=\"(\\w+)\"");
        java.util.Set<String> english = names(name, "values");
        // These names are left out of the comparison, so a translation need not define them.
        english.removeAll(java.util.Arrays.asList("app_name", "hint_date", "nehru", "whatsApp"));
        for (String language : new String[] {"hi", "gu", "ka", "ma", "ta", "te"}) {
            java.util.Set<String> translated = names(name, "values-" + language);
            // A sorted copy keeps the failure message, such as "ta lacks [x, y]", in a stable
            // order.
            java.util.Set<String> missing = new java.util.TreeSet<>(english);
            missing.removeAll(translated);
            assertEquals(language + " lacks " + missing, 0, missing.size());
        }
    }

    /**
     * Collects every name the pattern finds in src/main/res/<folder>/strings.xml, resolved against
     * the working directory, so the test must run from the module folder. It is a plain text
     * match, so a matching tag inside an XML comment is counted too.
     */
    static java.util.Set<String> names(java.util.regex.Pattern name, String folder) throws Exception {
        java.util.Set<String> names = new java.util.TreeSet<>();
        java.util.regex.Matcher m = name.matcher(new String(java.nio.file.Files.readAllBytes(
            java.nio.file.Paths.get("src/main/res", folder, "strings.xml")), java.nio.charset.StandardCharsets.UTF_8));
        while (m.find()) names.add(m.group(1));
        return names;
    }
}
