/*
 * Drives MainActivity under Robolectric through the live tab (tab 0), the all tab (tab 1) and the
 * first favourite tab (tab 2), checking that row buttons, dialogs, long presses and drags change
 * LiveNotificationManager and the timeline store as expected. setUp seeds saved rows through
 * MainActivityTest.seed and adds three live entries, two for com.example.chat and one for
 * com.example.mail, so every test starts from the same counts. start selects a tab and waits until
 * its list shows the expected rows, and row scrolls to a position and waits for its holder before
 * anything is clicked. Many checks poll with waitFor because loading finishes later, while idle
 * and idleFor run the main looper so posted work and dialogs complete.
 */
package com.zalnovia.timeline.activity;

import static com.zalnovia.timeline.activity.MainActivityTest.count;
import static com.zalnovia.timeline.activity.MainActivityTest.list;
import static com.zalnovia.timeline.activity.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnovia.timeline.DeleteService;
import com.zalnovia.timeline.MainService;
import com.zalnovia.timeline.R;
import com.zalnovia.timeline.TimelineApplication;
import com.zalnovia.timeline.ui.NotificationCategoryItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import app.sql.LiveNotificationManager;
import app.timeline.AppStatistic;
import timeline.handlers.PackageOptionsDialogListener;

/** The tabs' actions (issue 5): live, all and favourite tab. */
@RunWith(RobolectricTestRunner.class)
public class TabActionsTest {
    private Application app;
    /**
     * The live-notification list the activity's live tab shows; tests seed it here and inspect its
     * notifications after UI actions.
     */
    private LiveNotificationManager live;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Seeds the saved rows; the assertions below rely on it leaving two chat rows and one mail
        // row, with the chat rows on the first favourite tab.
        MainActivityTest.seed();
        live = LiveNotificationManager.getInstance(app);
        // Three entries, two under com.example.chat; the quick-removes test expects Ann to be the
        // one left after rows 0 and 1 go, so Ann sits last in the list.
        live.addNotification("Chat", "com.example.chat", notification("Ann"));
        live.addNotification("Mail", "com.example.mail", notification("Boss"));
        live.addNotification("Chat", "com.example.chat", notification("Bob"));
    }

    /**
     * Builds a minimal notification on channel "c" with only an icon and the title that the tests
     * later read back through EXTRA_TITLE.
     */
    private Notification notification(String title) {
        return new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title).build();
    }

    /**
     * Creates and resumes MainActivity, selects the tab and waits until count reports rows
     * entries, so callers can touch rows right away.
     */
    private MainActivity start(int tab, int rows) throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.viewPager.setCurrentItem(tab);
        waitFor(() -> count(activity, tab) == rows);
        return activity;
    }

    /**
     * An off-screen position has no view holder until the list lays it out, so the list is
     * scrolled first and the holder is awaited; returns that holder's item view.
     */
    private static View row(MainActivity activity, int tab, int position) throws Exception {
        final RecyclerView list = list(activity, tab);
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Walks the all tab from position 1, so position 0 is never checked, casts each row to
     * NotificationCategoryItem and matches getKey against packageName; with no match it throws an
     * AssertionError naming the package.
     */
    private static View allTabRow(MainActivity activity, String packageName) throws Exception {
        RecyclerView list = list(activity, 1);
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            NotificationCategoryItem item = (NotificationCategoryItem) row(activity, 1, i);
            if (packageName.equals(item.getKey())) {
                return item;
            }
        }
        throw new AssertionError(packageName);
    }

    /**
     * After the click, 500 ms of main-looper time lets the removal's posted work finish before the
     * caller asserts.
     */
    private static void clickDeleteButton(MainActivity activity, int tab, int position) throws Exception {
        row(activity, tab, position).findViewById(R.id.delete_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Clicks the delete buttons of rows 0 and 1 within one slide-out animation. */
    private static void clickTwoDeleteButtons(MainActivity activity, int tab) throws Exception {
        // Both buttons are looked up before either click, so the second still belongs to the
        // original row 1 and not to whatever row slides into that position after the first
        // removal.
        View first = row(activity, tab, 0).findViewById(R.id.delete_button);
        View second = row(activity, tab, 1).findViewById(R.id.delete_button);
        first.performClick();
        second.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Sums the count of every stored statistic whose package matches, so the result is 0 when none
     * does, as after an exclusion.
     */
    private int savedRows(String packageName) {
        int rows = 0;
        for (AppStatistic statistic : TimelineApplication.getTimelineStore(app).getTimelineStatistics()) {
            rows += statistic.packageName.equals(packageName) ? statistic.count : 0;
        }
        return rows;
    }

    @Test
    public void swipeRemoveOnTheLiveTabRemovesTheEntry() throws Exception {
        MainActivity activity = start(0, 3);
        clickDeleteButton(activity, 0, 0);
        // The removal reaches the live manager at once: 3 entries become 2 and Boss moves to index
        // 0, while the list is only awaited afterwards.
        assertEquals(2, live.notifications.size());
        assertEquals("Boss", live.notifications.get(0).notification.extras.getString(Notification.EXTRA_TITLE));
        waitFor(() -> count(activity, 0) == 2);
    }

    @Test
    public void tieAndFixChangeTheLiveOrder() throws Exception {
        MainActivity activity = start(0, 3);
        // Which action runs depends on the index passed to onClick and the two boolean flags of
        // the listener.
        DialogInterface dialog = new AlertDialog.Builder(activity).create();
        // fix Mail on top, then tie Chat to its newest entry
        new PackageOptionsDialogListener(activity.liveTabFragment, "com.example.mail", "Mail", false, false).onClick(dialog, 1);
        assertEquals("com.example.mail", live.notifications.get(0).packageName);
        assertTrue(live.notifications.get(0).positionFixed);
        new PackageOptionsDialogListener(activity.liveTabFragment, "com.example.chat", "Chat", false, false).onClick(dialog, 0);
        // After tying, Chat's two entries count as one, so 3 entries become 2 and Bob's entry
        // comes first.
        assertEquals(2, live.notifications.size());
        assertEquals("Bob", live.notifications.get(0).notification.extras.getString(Notification.EXTRA_TITLE));
        waitFor(() -> count(activity, 0) == 2);
    }

    @Test
    public void excludingAPackageRemovesItsRowsAndItsTab() throws Exception {
        MainActivity activity = start(1, 3);
        allTabRow(activity, "com.example.chat").findViewById(R.id.exclude_button).performClick();
        ((AlertDialog) activity.dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the confirmation's posted work, which starts DeleteService; Robolectric only
        // records started services, so the test builds and runs that service itself next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent delete = shadowOf(app).getNextStartedService();
        assertEquals(DeleteService.class.getName(), delete.getComponent().getClassName());
        Robolectric.buildService(DeleteService.class, delete).create().startCommand(0, 1);
        // Waits on both sides: the store holds no chat rows and the all tab drops from 3 rows to
        // 2.
        waitFor(() -> savedRows("com.example.chat") == 0 && count(activity, 1) == 2);
        assertEquals(1, savedRows("com.example.mail"));
        // From 3 tabs to 2: the chat favourite tab goes together with the package.
        assertEquals(2, activity.tabLayout.getTabCount());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getStringSet("ExcludingPackages", null).contains("com.example.chat"));
        // Only Mail's live entry remains of the three.
        assertTrue(live.notifications.size() == 1);
    }

    @Test
    public void aRowOpensItsSavedNotificationsAndTheStarAddsAndRemovesAFavoriteTab() throws Exception {
        MainActivity activity = start(1, 3);
        // A plain click on the row opens SavedNotificationsActivity for that package.
        allTabRow(activity, "com.example.mail").performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SavedNotificationsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("com.example.mail", opened.getStringExtra("PACKAGE_NAME"));
        // The star toggles: the first click appends a Mail tab at index 3, making 4 tabs, and the
        // second click takes it away again.
        allTabRow(activity, "com.example.mail").findViewById(R.id.favorite_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, activity.tabLayout.getTabCount());
        assertEquals("Mail", activity.tabLayout.getTabAt(3).getText().toString());
        allTabRow(activity, "com.example.mail").findViewById(R.id.favorite_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, activity.tabLayout.getTabCount());
    }

    @Test
    public void aDragOnTheAllTabChangesTheSavedListingOrder() throws Exception {
        MainActivity activity = start(1, 3);
        final String first = activity.allTabFragment.appStatistics.get(0).packageName;
        // onMoved is called directly instead of through a touch drag; list rows 1 and 2 match
        // stored positions 0 and 1, so the old first package must end up second in the store.
        activity.allTabFragment.onMoved(1, 2);
        waitFor(() -> !TimelineApplication.getTimelineStore(app).getTimelineStatistics().get(0).packageName.equals(first));
        assertEquals(first, TimelineApplication.getTimelineStore(app).getTimelineStatistics().get(1).packageName);
    }

    @Test
    public void longPressAddsABlacklistWordThatMainServiceHonours() throws Exception {
        // Another word is stored first, so the new word is added to an existing set.
        app.getSharedPreferences("Blacklist", 0).edit().putStringSet("Blacklist", java.util.Collections.singleton("lottery")).commit();
        MainActivity activity = start(2, 2);
        // A long press on a favourite row opens the add-word dialog kept in activity.dialog.
        row(activity, 2, 0).performLongClick();
        AlertDialog dialog = (AlertDialog) activity.dialog;
        ((EditText) dialog.findViewById(R.id.adding_word)).setText(" casino ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The spaces around " casino " are dropped: the set holds "casino" exactly.
        assertTrue(app.getSharedPreferences("Blacklist", 0).getStringSet("Blacklist", null).contains("casino"));
        // The word reaches the file too, not only the cached set.
        File stored = new File(app.getDataDir(), "shared_prefs/Blacklist.xml");
        // Polled, since the preferences file can be written after the in-memory set changes.
        waitFor(() -> new String(java.nio.file.Files.readAllBytes(stored.toPath())).contains("casino"));

        // A fresh MainService receives a chat notification whose text holds the word; 300 ms later
        // the chat count is still 2, so nothing was saved.
        MainService service = Robolectric.buildService(MainService.class).create().get();
        service.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 1, null, 0, 0,
                new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Ann")
                        .setContentText("Win at the casino").build(), Process.myUserHandle(), null, System.currentTimeMillis()));
        Thread.sleep(300);
        assertEquals(2, savedRows("com.example.chat"));
    }

    @Test
    public void swipeDeleteOnAFavoriteTabRemovesTheRowAndItsPicture() throws Exception {
        // Storage permission is granted up front so the row's picture can be deleted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picture = new File(app.getFilesDir(), "picture.jpg");
        assertTrue(picture.createNewFile());
        // Adds a third chat row that carries the picture path, so the favourite tab opens with 3
        // rows.
        MainActivityTest.save("com.example.chat", "Chat", "Photo", 5000, picture.getPath());
        MainActivity activity = start(2, 3);
        clickDeleteButton(activity, 2, 0);
        // Deleting the row also deletes its file, and chat drops from 3 saved rows to 2.
        assertFalse(picture.exists());
        assertEquals(2, savedRows("com.example.chat"));
        waitFor(() -> count(activity, 2) == 2);
    }

    @Test
    public void theFavoriteTabsRemoveAllActionDeletesItsAppsRowsAndReloads() throws Exception {
        MainActivity activity = start(2, 2);
        // Uses the remove-all button of the first favourite tab, confirms it, then runs the
        // DeleteService that the confirmation started.
        activity.appTabs.get(0).rootView.findViewById(R.id.floating_action_remove).performClick();
        ((AlertDialog) activity.dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(DeleteService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // isDeleting must also be false, so the tab has finished its delete before the store is
        // checked; mail keeps its 1 row.
        waitFor(() -> count(activity, 2) == 0 && !activity.appTabs.get(0).isDeleting);
        assertEquals(0, savedRows("com.example.chat"));
        assertEquals(1, savedRows("com.example.mail"));
    }

    @Test
    public void aTagOnAFavoriteRowSearchesItsWord() throws Exception {
        MainActivity activity = start(2, 2);
        android.view.ViewGroup tags = row(activity, 2, 0).findViewById(R.id.tag_container);
        // The tag text comes from the seeded row; clicking it searches the word without the # for
        // that row's package.
        assertEquals("#Movie", ((android.widget.TextView) tags.getChildAt(0)).getText().toString());
        tags.getChildAt(0).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SavedNotificationsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Movie", opened.getStringExtra("SEARCH_WORD"));
        assertEquals("com.example.chat", opened.getStringExtra("PACKAGE_NAME"));
    }

    /** Threads waiting in a Looper; a load thread whose looper is never quit stays among them. */
    private static int loopingThreads() {
        int threads = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            threads += Arrays.toString(stack).contains("android.os.Looper.loop") ? 1 : 0;
        }
        return threads;
    }

    /**
     * Takes the count before, reloads three times, then waits until the count is back at or below
     * it; a reload that leaves its load thread looping keeps the count above the starting value.
     */
    private static void reloadsEndTheirThreads(Runnable reload) throws Exception {
        final int before = loopingThreads();
        for (int i = 0; i < 3; i++) {
            reload.run();
        }
        waitFor(() -> loopingThreads() <= before);
    }

    @Test
    public void liveTabReloadsEndTheirThreads() throws Exception {
        MainActivity activity = start(0, 3);
        reloadsEndTheirThreads(() -> activity.liveTabFragment.loadNotificationList());
    }

    @Test
    public void allTabReloadsEndTheirThreads() throws Exception {
        MainActivity activity = start(1, 3);
        reloadsEndTheirThreads(() -> activity.allTabFragment.loadNotificationList());
    }

    @Test
    public void favoriteTabReloadsEndTheirThreads() throws Exception {
        MainActivity activity = start(2, 2);
        // The favourite tab reloads through its own method, which takes a flag; false is passed
        // here.
        reloadsEndTheirThreads(() -> activity.appTabs.get(0).loadNotificationList(false));
    }

    @Test
    public void twoQuickSwipeRemovesOnTheLiveTabRemoveTheirOwnEntries() throws Exception {
        MainActivity activity = start(0, 3);
        // Rows 0 and 1 are the later entries, so removing both leaves Ann alone; each click
        // removed its own entry and not a neighbour that slid into place.
        clickTwoDeleteButtons(activity, 0);
        assertEquals(1, live.notifications.size());
        assertEquals("Ann", live.notifications.get(0).notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void twoQuickSwipeDeletesOnAFavoriteTabDeleteTheirOwnRows() throws Exception {
        // A third chat row without a picture, so the favourite tab opens with 3 rows.
        MainActivityTest.save("com.example.chat", "Chat", "Photo", 5000);
        MainActivity activity = start(2, 3);
        clickTwoDeleteButtons(activity, 2);
        assertEquals(1, savedRows("com.example.chat"));
        // After rows 0 and 1 go, the one left is the seeded "Lunch at noon" row.
        assertEquals("Lunch at noon", activity.appTabs.get(0).items.get(0).eventDetail);
    }

    @Test
    public void untieLeavesOneEntryOfThePackage() throws Exception {
        MainActivity activity = start(0, 3);
        // The tied flag is true and index 0 is chosen, so chat's two entries end as one and the
        // total goes from 3 to 2.
        new PackageOptionsDialogListener(activity.liveTabFragment, "com.example.chat", "Chat", true, false).onClick(new AlertDialog.Builder(activity).create(), 0);
        assertEquals(2, live.notifications.size());
    }

    @Test
    public void unfixLeavesOneEntryOfThePackage() throws Exception {
        MainActivity activity = start(0, 3);
        // The fixed flag is true and index 1 is chosen; again chat keeps one entry, 3 entries
        // becoming 2.
        new PackageOptionsDialogListener(activity.liveTabFragment, "com.example.chat", "Chat", false, true).onClick(new AlertDialog.Builder(activity).create(), 1);
        assertEquals(2, live.notifications.size());
    }

    @Test
    public void aLongPressOnALiveRowShowsItsOptionsWithoutOpeningIt() throws Exception {
        // This fourth entry has a content intent, so a short tap on its row could open an
        // activity; the long press below must not.
        live.addNotification("Chat", "com.example.chat", new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Cal")
                .setContentIntent(PendingIntent.getActivity(app, 0, new Intent(app, SavedNotificationsActivity.class), PendingIntent.FLAG_IMMUTABLE)).build());
        MainActivity activity = start(0, 4);
        View layout = ((ViewGroup) row(activity, 0, 0).findViewById(R.id.view_foreground)).getChildAt(0);
        // Down, then one second of main-looper time, then up at 1000 ms: longer than the
        // long-press timeout, so the press counts as long.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The live options dialog is shown, and no activity was started.
        assertEquals(activity.getString(R.string.select_live_option), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
