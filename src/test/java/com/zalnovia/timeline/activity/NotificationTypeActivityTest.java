/*
 * Robolectric tests for the screen that groups one app's saved notifications by type and shows a
 * count for each group. setUp stores four events through the shared save helper. open launches the
 * screen for a.pkg and polls with await until the first load has finished. groups turns the loaded
 * list into "name(count)" strings so whole lists can be compared in one assertion. The tests press
 * buttons and confirm dialogs by hand. After each confirmation they idle the main looper before
 * reading the next started service, and they run the IntentServices on the test thread through
 * handleIntent.
 */
package com.zalnovia.timeline.activity;

import static com.zalnovia.timeline.activity.SavedNotificationsActivityTest.await;
import static com.zalnovia.timeline.activity.SavedNotificationsActivityTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalnovia.timeline.DeleteService;
import com.zalnovia.timeline.R;
import com.zalnovia.timeline.SynchronizingService;
import com.zalnovia.timeline.TimelineApplication;
import com.zalnovia.timeline.database.TimelineCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.timeline.TimelineStore;

@RunWith(RobolectricTestRunner.class)
public class NotificationTypeActivityTest {
    /**
     * The application's shared store. It is the same one the activity reads, so rows written here
     * appear on the screen.
     */
    private TimelineStore store;
    /**
     * Default preferences, which hold the flags that control the old-data synchronization prompt.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        store = TimelineApplication.getTimelineStore(RuntimeEnvironment.getApplication());
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The titles become the group names, and a.pkg gets two Mail rows and one Chat row. The
        // b.pkg row must never show on the a.pkg screen, and it is the one row left after
        // remove-all.
        save(store, "a.pkg", "Mail", "hello from Ann", 1000);
        save(store, "a.pkg", "Chat", "see you", 2000);
        save(store, "a.pkg", "Mail", "hello from Bob", 3000);
        save(store, "b.pkg", "News", "other app", 4000);
    }

    private NotificationTypeActivity open() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationTypeActivity.class)
                .putExtra("PACKAGE_NAME", "a.pkg").putExtra("APP_LABEL", "A");
        NotificationTypeActivity activity = Robolectric.buildActivity(NotificationTypeActivity.class, intent).setup().get();
        // The list loads off the main thread, so the test waits until an adapter exists and the
        // loading view is no longer visible.
        await(() -> activity.adapter != null && activity.loadingView.getVisibility() != View.VISIBLE);
        return activity;
    }

    private static List<String> groups(NotificationTypeActivity activity) {
        List<String> list = new ArrayList<>();
        for (TimelineCategory c : activity.notifications) {
            // For example, the group Mail with two rows becomes "Mail(2)".
            list.add(c.getCategory() + "(" + c.getCount() + ")");
        }
        return list;
    }

    @Test
    public void listsGroupsWithCountsAndOpensOneAndRemovesAll() throws Exception {
        NotificationTypeActivity activity = open();
        // Only a.pkg's groups are listed, with Mail before Chat, so the News row of b.pkg is
        // absent.
        assertEquals(Arrays.asList("Mail(2)", "Chat(1)"), groups(activity));
        View row = activity.recyclerView.getChildAt(0);
        assertEquals("Mail(2)", ((TextView) row.findViewById(R.id.title)).getText().toString());

        // Tapping a group opens the saved-notification list for that app, with the group name as a
        // prefix search (START_WITH true).
        row.findViewById(R.id.view_foreground).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SavedNotificationsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("a.pkg", opened.getStringExtra("PACKAGE_NAME"));
        assertEquals("Mail", opened.getStringExtra("SEARCH_WORD"));
        assertTrue(opened.getBooleanExtra("START_WITH", false));

        EditText search = activity.findViewById(R.id.search_edit_text);
        // "ha" occurs in "Chat" but not in "Mail", so the search leaves one group.
        search.setText("ha");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> groups(activity).equals(Arrays.asList("Chat(1)")));

        // The floating menu has to be visible before its remove button can be tapped.
        assertEquals(View.VISIBLE, activity.floatingActionsMenu.getVisibility());
        activity.findViewById(R.id.floating_action_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the dialog click, so the DeleteService intent is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(DeleteService.class.getName(), started.getComponent().getClassName());
        assertEquals("a.pkg", started.getStringExtra("PACKAGE_NAME"));
        // Only PACKAGE_NAME is checked, and the whole package is cleared even though the search
        // shows only Chat: 4 rows minus a.pkg's 3 leaves 1, the News row of b.pkg.
        Robolectric.buildIntentService(DeleteService.class, started).create().handleIntent();
        // The screen clears its deleting flag and empties its list only after it learns that the
        // service has finished.
        await(() -> !activity.isDeleting && activity.notifications.isEmpty());
        assertEquals(1, store.getTimelineEventCount());
    }

    @Test
    public void synchronizingGroupsOldRowsAndMarksThemSynced() throws Exception {
        // Rows saved before the Category table existed have no group.
        store.writableDatabase().execSQL("delete from Category");
        // The Category table is empty and the sync flag is set, so opening the screen shows a
        // dialog that offers to synchronize.
        prefs.edit().putBoolean("NEED_PREV_DATA_SYNC", true).commit();
        NotificationTypeActivity activity = open();
        // Four events exist, but no groups are listed until the synchronization runs.
        assertEquals(0, activity.notifications.size());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive-button handler start SynchronizingService before its intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(SynchronizingService.class.getName(), started.getComponent().getClassName());
        // The service runs synchronously here and rebuilds the groups from the stored events'
        // titles.
        Robolectric.buildIntentService(SynchronizingService.class, started).create().handleIntent();

        // The test waits for both the synced flag and the two rebuilt groups, because the list
        // reloads asynchronously.
        await(() -> prefs.getBoolean("PREV_DATA_SYNCED", false) && groups(activity).size() == 2);
        assertEquals(Arrays.asList("Mail(2)", "Chat(1)"), groups(activity));
        // After a sync the prompt flag is cleared and CAN_OPERATE is set.
        assertTrue(!prefs.getBoolean("NEED_PREV_DATA_SYNC", true) && prefs.getBoolean("CAN_OPERATE", false));
    }

    @Test
    public void aRotationKeepsTheScreenAndANightModeChangeReopensItForTheSameApp() throws Exception {
        NotificationTypeActivity activity = open();
        // The test copies the current configuration so that only the orientation differs.
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // An orientation change alone must leave the activity running.
        activity.onConfigurationChanged(rotated);
        assertFalse(activity.isFinishing());

        Configuration night = new Configuration(rotated);
        // Setting the night bit while keeping the rotated orientation isolates the ui-mode change.
        night.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        activity.onConfigurationChanged(night);
        // A night-mode change finishes the screen and starts it again, and the new intent carries
        // the same package and label.
        assertTrue(activity.isFinishing());
        Intent reopened = shadowOf(activity).getNextStartedActivity();
        assertEquals("a.pkg", reopened.getStringExtra("PACKAGE_NAME"));
        assertEquals("A", reopened.getStringExtra("APP_LABEL"));
    }

    @Test
    public void aLongPressAddsTheGroupToTheSavedBlacklist() throws Exception {
        // A preferences file named Blacklist is seeded with "old", so the test can check that a
        // new entry is added to it and does not replace it.
        SharedPreferences blacklist = RuntimeEnvironment.getApplication().getSharedPreferences("Blacklist", 0);
        blacklist.edit().putStringSet("Blacklist", new HashSet<>(Arrays.asList("old"))).commit();
        NotificationTypeActivity activity = open();
        // A long press on the first group row asks for confirmation before the group is added to
        // the blacklist.
        activity.recyclerView.getChildAt(0).findViewById(R.id.view_foreground).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        blacklist.edit().commit(); // waits until the word's write reached the file
        String file = new String(Files.readAllBytes(new File(activity.getDataDir(), "shared_prefs/Blacklist.xml").toPath()));
        // Each entry in the set is one <string> tag in the XML, and n tags split the text into n+1
        // pieces: "old" plus the new word gives 3 pieces, so the count is 2. The file text is
        // passed as the failure message.
        assertEquals(file, 2, file.split("<string>").length - 1);
    }
}
