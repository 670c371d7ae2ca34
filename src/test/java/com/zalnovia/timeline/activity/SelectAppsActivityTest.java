/*
 * Robolectric tests for the app picker when it edits the apps excluded from recording. open
 * installs one fake package with the given label through the package manager shadow, starts the
 * picker, blocks on its loading task, and idles the looper so the results reach the list. row
 * finds a visible row by its checkbox key: a package name for an app row, or USE_ALL_APPS_CHECKBOX
 * for the header. The tests check the ExcludingPackages set, the exclude-all flag and the live
 * exclusion set in LiveNotificationManager.
 */
package com.zalnovia.timeline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnovia.timeline.R;
import com.zalnovia.timeline.ui.TCheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.sql.LiveNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SelectAppsActivityTest {

    private static View row(RecyclerView list, String key) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Only children that have been laid out are searched, so the list must be measured and
            // laid out first. If no row matches, the test fails with an AssertionError.
            if (key.equals(((TCheckBox) child.findViewById(R.id.checkbox)).getKey())) {
                return child;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static SelectAppsActivity open(CharSequence label) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.chat";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.chat";
        // A styled label such as a SpannableString must still produce an app label equal to plain
        // "Chat".
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectAppsActivity.class)
                .putExtra("SELECTION_MODE", "SelectAppsToExcludeFromRecording");
        SelectAppsActivity activity = Robolectric.buildActivity(SelectAppsActivity.class, intent).setup().get();
        // get() blocks until the background load is done, and the idle then runs the results
        // posted to the main thread.
        activity.loadTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void styledLabelIsListed() throws Exception {
        SelectAppsActivity activity = open(new SpannableString("Chat"));
        assertTrue(activity.appList.stream().anyMatch(app -> app.label.equals("Chat")));
    }

    @Test
    public void rotationKeepsTheScreen() throws Exception {
        SelectAppsActivity activity = open("Chat");
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(config);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void headerReusingACheckedAppRowKeepsTheApp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("ExcludingPackages", Collections.singleton("com.example.chat")).commit();
        SelectAppsActivity activity = open("Chat");
        // One holder is bound to the app row (position 1), which is checked because of the seeded
        // set, and is then reused for the header (position 0). Rebinding must not remove the app
        // from the stored set.
        RecyclerView.ViewHolder holder = activity.adapter.onCreateViewHolder(activity.recyclerView, 0);
        activity.adapter.onBindViewHolder(holder, 1);
        activity.adapter.onBindViewHolder(holder, 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(Collections.singleton("com.example.chat"), prefs.getStringSet("ExcludingPackages", null));
    }

    @Test
    public void checkingAnAppExcludesItAndHeaderExcludesAll() throws Exception {
        SelectAppsActivity activity = open("Chat");
        RecyclerView list = activity.findViewById(R.id.list_container);
        // A fixed 480 by 4000 layout makes every row an actual child, so row can find it.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);

        // Clearing the singleton makes getInstance build a new manager for this test, and the test
        // keeps it to check the live exclusions.
        LiveNotificationManager.instance = null;
        LiveNotificationManager recording = LiveNotificationManager.getInstance(activity);
        row(list, "com.example.chat").performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(Collections.singleton("com.example.chat"), prefs.getStringSet("ExcludingPackages", null));
        // Checking a row updates both the stored set and the running manager's excluded packages.
        assertTrue(recording.excludedPackages.contains("com.example.chat"));

        row(list, "USE_ALL_APPS_CHECKBOX").performClick();
        // The header sets the exclude-all flag, whose key comes from a string resource.
        assertTrue(prefs.getBoolean(activity.getString(R.string.KeyExcludeAllInstalledAppsFromRecording), false));
        // With exclude-all on, a row tap no longer changes the stored set.
        list.layout(0, 0, 480, 4000);
        row(list, "com.example.chat").performClick();
        // The tap leaves the set with only com.example.chat.
        assertEquals(Collections.singleton("com.example.chat"), prefs.getStringSet("ExcludingPackages", null));
    }
}
