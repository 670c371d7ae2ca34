/*
 * Robolectric tests for the list of saved notifications, filtered by app, by search word (as a
 * substring or a prefix), and by a date bound, with the newest rows first. save and await are
 * package-level helpers that the group-screen tests also use. setUp stores four rows whose details
 * start with the title. open passes every filter as an intent extra and waits for the first load
 * to finish, and details strips the title back off so assertions compare the text alone. The tests
 * cover picture visibility, sub-search, paging, deleting one row or all rows through
 * DeleteService, blacklisting, and reopening after a configuration change.
 */
package com.zalnovia.timeline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zalnovia.timeline.DeleteService;
import com.zalnovia.timeline.R;
import com.zalnovia.timeline.TimelineApplication;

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
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.timeline.TimelineEvent;
import app.timeline.TimelineStore;

@RunWith(RobolectricTestRunner.class)
public class SavedNotificationsActivityTest {
    /**
     * Passed as the package name, this makes the search cover every app. "Mail" then matches all 4
     * rows, including b.pkg's.
     */
    static final String ALL = "_com.zalnovia.timeline.allpackages";
    private TimelineStore store;

    /** Saves a notification as MainService does: the detail starts with the title. */
    static void save(TimelineStore store, String pkg, String title, String text, long date) {
        TimelineEvent e = new TimelineEvent();
        e.packageName = pkg;
        e.appLabel = pkg.toUpperCase();
        e.eventId = title;
        // For example, title Mail and text "hello from Ann" give "Mail.\t\t hello from Ann", so a
        // prefix search on a title matches only rows of that type. details cuts at the first
        // space, so titles used here must not contain spaces.
        e.eventDetail = title + ".\t\t " + text;
        // An empty extra means no picture. The first test writes a file path into this column for
        // one row.
        e.eventExtra = "";
        e.occurredDate = date;
        store.addTimelineEvent(e);
    }

    /** Runs the main looper until the condition holds (the lists load on their own threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 200 rounds. Each sleep lets the loading thread progress, and
        // idleFor delivers whatever it posted to the main thread.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        // The final check makes a timeout fail the test rather than continue with a half-loaded
        // list.
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        store = TimelineApplication.getTimelineStore(app);
        save(store, "a.pkg", "Mail", "hello from Ann", 1000);
        // This Chat row contains "Mail" in its text, so a substring search on Mail finds it and a
        // prefix search does not.
        save(store, "a.pkg", "Chat", "Mail me later", 2000);
        save(store, "a.pkg", "Mail", "hello from Bob", 3000);
        save(store, "b.pkg", "Mail", "other app", 4000);
    }

    private SavedNotificationsActivity open(String pkg, String word, boolean startWith, long date) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SavedNotificationsActivity.class)
                .putExtra("PACKAGE_NAME", pkg).putExtra("APP_LABEL", "A")
                .putExtra("SEARCH_WORD", word).putExtra("START_WITH", startWith).putExtra("SEARCH_DATE", date);
        SavedNotificationsActivity activity = Robolectric.buildActivity(SavedNotificationsActivity.class, intent).setup().get();
        // 0 is View.VISIBLE, so this waits until the loading view has been hidden or removed.
        await(() -> activity.adapter != null && activity.loadingView.getVisibility() != 0);
        return activity;
    }

    private static List<String> details(SavedNotificationsActivity activity) {
        List<String> list = new ArrayList<>();
        for (TimelineEvent e : activity.notifications) {
            // For example, "Mail.\t\t hello from Ann" becomes "hello from Ann".
            list.add(e.eventDetail.substring(e.eventDetail.indexOf(' ') + 1));
        }
        return list;
    }

    @Test
    public void listsByAppWordAndDateNewestFirstAndSubSearchNarrows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("KeySaveNotificationPicture", true).commit();
        File picture = File.createTempFile("picture", ".png");
        // Only the row dated 3000 (Bob) gets a picture path, and the file really exists because it
        // is a temporary file.
        store.writableDatabase().execSQL("update TimelineV2 set _eventExtra=? where _occurredDate=3000", new Object[]{picture.getPath()});

        SavedNotificationsActivity activity = open("a.pkg", "", false, 0);
        // Dates 3000, 2000 and 1000 give newest-first order, and the b.pkg row is left out.
        assertEquals(Arrays.asList("hello from Bob", "Mail me later", "hello from Ann"), details(activity));
        assertEquals(3, activity.recyclerView.getAdapter().getItemCount());
        // Only the row with a picture path shows its picture view, and the others hide it with
        // GONE.
        assertEquals(View.VISIBLE, activity.recyclerView.getChildAt(0).findViewById(R.id.picture).getVisibility());
        assertEquals(View.GONE, activity.recyclerView.getChildAt(1).findViewById(R.id.picture).getVisibility());

        EditText search = activity.findViewById(R.id.search_edit_text);
        search.setText("Bob");
        // The sub-search narrows the list that is already loaded, so only Bob's row remains.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> details(activity).equals(Arrays.asList("hello from Bob")));

        // A type row opens the list with its name as a prefix: "Mail me later" is a Chat.
        SavedNotificationsActivity byType = open("a.pkg", "Mail", true, 0);
        assertEquals(Arrays.asList("hello from Bob", "hello from Ann"), details(byType));
        // A prefix (type) search shows the word with a leading "#" as the title.
        assertEquals("#Mail", ((android.widget.TextView) byType.findViewById(R.id.title_text)).getText().toString());

        SavedNotificationsActivity byWord = open(ALL, "Mail", false, 0);
        assertEquals(4, byWord.notifications.size());

        SavedNotificationsActivity beforeDate = open("a.pkg", "", false, 2500);
        // The bound 2500 keeps only the rows dated 2000 and 1000, and they are still newest first.
        assertEquals(Arrays.asList("Mail me later", "hello from Ann"), details(beforeDate));
    }

    @Test
    public void loadsTheNextPageAtTheEndOfTheList() throws Exception {
        for (int i = 0; i < 35; i++) {
            // This gives 35 rows dated 10000 to 10034, so "number 34" is the newest and "number 0"
            // the oldest.
            save(store, "c.pkg", "Mail", "number " + i, 10000 + i);
        }
        SavedNotificationsActivity activity = open("c.pkg", "", false, 0);
        // The first page holds 30 rows.
        assertEquals(30, activity.notifications.size());
        // A very large scroll reaches the end of the list, which triggers loading the next 5 rows.
        activity.recyclerView.scrollBy(0, 100000);
        await(() -> activity.notifications.size() == 35);
        // The oldest row ends up last, at index 34.
        assertEquals("number 0", details(activity).get(34));
    }

    @Test
    public void deletesOneRowAndRemovesAllShown() throws Exception {
        SavedNotificationsActivity activity = open("a.pkg", "Mail", true, 0);
        // The exclude button deletes a single row without a dialog: Bob's row goes, and the store
        // drops from 4 rows to 3.
        activity.recyclerView.getChildAt(0).findViewById(R.id.exclude_button).performClick();
        await(() -> details(activity).equals(Arrays.asList("hello from Ann")));
        assertEquals(3, store.getTimelineEventCount());

        // Remove-all applies the current filter: the intent carries the word and the prefix flag.
        activity.findViewById(R.id.floating_action_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The deleting flag is set as soon as the service starts, and it is cleared only when the
        // service finishes.
        assertTrue(activity.deleting);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(DeleteService.class.getName(), started.getComponent().getClassName());
        assertEquals("Mail", started.getStringExtra("SEARCH_WORD"));
        assertTrue(started.getBooleanExtra("START_WITH", false));
        Robolectric.buildIntentService(DeleteService.class, started).create().handleIntent();
        await(() -> !activity.deleting && activity.notifications.isEmpty());
        assertEquals(null, activity.progressDialog);
        // Of the 3 rows left, only Ann's Mail row in a.pkg matches, so 2 remain: the Chat row and
        // b.pkg's Mail row.
        assertEquals(2, store.getTimelineEventCount());
    }

    @Test
    public void aRotationKeepsTheListAndANightModeChangeReopensItWithTheSameFilter() throws Exception {
        // Every filter is set here, so the reopen intent can be checked for each extra.
        SavedNotificationsActivity activity = open("a.pkg", "Mail", true, 2500);
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(rotated);
        assertFalse(activity.isFinishing());

        Configuration night = new Configuration(rotated);
        night.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        activity.onConfigurationChanged(night);
        assertTrue(activity.isFinishing());
        Intent reopened = shadowOf(activity).getNextStartedActivity();
        assertEquals("a.pkg", reopened.getStringExtra("PACKAGE_NAME"));
        assertEquals("A", reopened.getStringExtra("APP_LABEL"));
        assertEquals("Mail", reopened.getStringExtra("SEARCH_WORD"));
        assertTrue(reopened.getBooleanExtra("START_WITH", false));
        // The date bound survives the reopen as a long extra.
        assertEquals(2500, reopened.getLongExtra("SEARCH_DATE", 0));
    }

    @Test
    public void twoRowsDeletedInQuickSuccessionRemoveThoseTwo() throws Exception {
        SavedNotificationsActivity activity = open("a.pkg", "", false, 0);
        // The two taps happen before any reload, at positions 0 (Bob) and 1 (Chat). Both rows must
        // be removed, leaving Ann's row, and the store drops from 4 rows to 2.
        activity.recyclerView.getChildAt(0).findViewById(R.id.exclude_button).performClick();
        activity.recyclerView.getChildAt(1).findViewById(R.id.exclude_button).performClick();
        await(() -> activity.notifications.size() == 1);
        assertEquals(Arrays.asList("hello from Ann"), details(activity));
        assertEquals(2, store.getTimelineEventCount());
    }

    @Test
    public void aLongPressAddsTheDetailToTheSavedBlacklist() throws Exception {
        SharedPreferences blacklist = RuntimeEnvironment.getApplication().getSharedPreferences("Blacklist", 0);
        blacklist.edit().putStringSet("Blacklist", new HashSet<>(Arrays.asList("old"))).commit();
        SavedNotificationsActivity activity = open("a.pkg", "", false, 0);
        // A long press on the newest row offers to add its detail to the blacklist, and the
        // positive button confirms it.
        activity.recyclerView.getChildAt(0).findViewById(R.id.view_foreground).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        blacklist.edit().commit(); // waits until the word's write reached the file
        String file = new String(Files.readAllBytes(new File(activity.getDataDir(), "shared_prefs/Blacklist.xml").toPath()));
        // "old" plus the new entry gives two <string> tags in the saved XML.
        assertEquals(file, 2, file.split("<string>").length - 1);
    }
}
