/*
 * Replaces Robolectric's tab shadows so that TabActivity, TabHost and TabSpec run their real code.
 * LocalActivityManager gets a shadow that keeps one started activity per tab id and remembers the
 * one shown last.
 */
package com.calnerix.parivar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's own TabActivity, TabHost and TabSpec shadows keep the tabs in a list: they never
 * add the indicators to the TabWidget that ActMainActivity paints, nor start the tabs'
 * activities. These shadows, named in robolectric.properties, let the real classes run; the
 * LocalActivityManager one starts each tab's activity through Robolectric, with the tab host's
 * activity as its parent, as the device does.
 */
public class RealTabs {

    /**
     * Declares nothing of its own; it exists only to take the place of the default shadow for
     * TabActivity.
     */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(LocalActivityManager.class)
    public static class TabActivityManager {
        @RealObject LocalActivityManager realObject;
        /**
         * Holds one activity per tab id, so returning to a tab reuses its instance and state
         * instead of creating another.
         */
        private final Map<String, Activity> started = new HashMap<>();
        private Activity current;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws Exception {
            Activity activity = started.get(id);
            if (activity == null) {
                // Built by reflection from the intent's component, so the target class needs a
                // public no-argument constructor.
                activity = (Activity) Class.forName(intent.getComponent().getClassName()).newInstance();
                // The parent is read from the manager's private mParent field, the activity that
                // hosts the tabs.
                shadowOf(activity).setParent((Activity) ReflectionHelpers.getField(realObject, "mParent"));
                // setup() takes the new activity through create, start and resume before its
                // window is handed to the TabHost.
                ActivityController.of(activity, intent).setup();
                started.put(id, activity);
            }
            // Updated on every call, including for a reused tab, so getCurrentActivity follows tab
            // switches.
            current = activity;
            return activity.getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            // Returns null for a tab that was never started.
            return started.get(id);
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current;
        }
    }
}
