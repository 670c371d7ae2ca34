/*
 * Drives the main screen over seeded state. seed installs two apps, stores three notifications and
 * favours Chat; other tests in this package reuse it and its static helpers. The tests cover tab
 * building and order, the usage-access dialog, label cutting and the long-press route to tab
 * ordering, and search. They also cover the drawer and back handling, the data-count warning, ads
 * per start count, and the chain of start dialogs. Tab lists load on worker threads, so waitFor
 * alternates main-looper idling with real sleeps until a condition holds. list and count read a
 * tab's RecyclerView, with -1 meaning not ready.
 */
package com.zalnovia.timeline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.zalnovia.timeline.MainService;
import com.zalnovia.timeline.R;
import com.zalnovia.timeline.TimelineApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import app.sql.AppUtils;
import app.sql.LiveNotificationManager;
import app.timeline.TimelineEvent;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The test application, set before each test.
     */
    private Context context;
    /**
     * The default shared preferences of that application, which the activity reads its options
     * from.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Runs seed before each test so every test starts from the same apps, events and
        // favourites.
        seed();
    }

    /** Two chat notifications and one mail notification saved, the chat app a favourite. */
    static void seed() {
        // Clears the static instance so a manager left by an earlier test or activity does not
        // carry over.
        LiveNotificationManager.instance = null;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Turns off the inform dialog and overlay popup and marks device protection as handled, so
        // no start dialogs appear unless a test turns them back on.
        preferences.edit().putBoolean("KeyShowInformDialog", false).putBoolean("KeyShowOverlayPopup", false)
                .putBoolean("protected_on_huawei_xiaomi", true).apply();
        // Installing the packages lets the app resolve them; each label is given through
        // nonLocalizedLabel.
        install("com.example.chat", "Chat");
        install("com.example.mail", "Mail");
        // Dates 1000, 2000 and 3000 give a fixed order; Chat has two events and Mail one, so the
        // All tab counts 3 rows (a header plus one per app) and the Chat tab 2.
        save("com.example.chat", "Chat", "Lunch at noon", 1000);
        save("com.example.chat", "Chat", "Movie tonight", 2000);
        save("com.example.mail", "Mail", "Invoice", 3000);
        ArrayList<String> favorites = new ArrayList<>();
        favorites.add("com.example.chat");
        AppUtils.saveFavoritePackages(preferences, favorites);
    }

    /**
     * Registers a minimal package with the shadow package manager; only the package name and label
     * are set.
     */
    static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static void save(String packageName, String label, String detail, long date) {
        save(packageName, label, detail, date, "");
    }

    /**
     * Writes one event straight into the store the app reads; eventId is empty, and eventExtra
     * holds the picture, which the shorter overload leaves empty.
     */
    static void save(String packageName, String label, String detail, long date, String picture) {
        TimelineEvent event = new TimelineEvent();
        event.packageName = packageName;
        event.appLabel = label;
        event.eventId = "";
        event.eventExtra = picture;
        event.eventDetail = detail;
        event.occurredDate = date;
        TimelineApplication.getTimelineStore(RuntimeEnvironment.getApplication()).addTimelineEvent(event);
    }

    /** Runs the main looper until the condition holds; the tabs load their lists on worker threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 250 rounds of 20 ms looper time plus a 20 ms real sleep, about 5 s of each, before
        // giving up; the sleep lets worker threads finish, and the idle runs what they post back.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // A last check after the final round turns a timeout into a failing assert with that
        // message instead of a silent return.
        assertTrue("condition not reached", condition.call());
    }

    static RecyclerView list(MainActivity activity, int tab) {
        // Tab 0 is the live fragment, 1 is All, and 2 onward map to appTabs at tab minus 2, so tab
        // 3 is appTabs.get(1); this mapping assumes the Live tab is shown.
        View root = tab == 0 ? activity.liveTabFragment.getView() : tab == 1 ? activity.allTabFragment.getView() : activity.appTabs.get(tab - 2).getView();
        // A fragment whose view is not yet created gives null instead of throwing.
        return root == null ? null : (RecyclerView) root.findViewById(R.id.list_container);
    }

    static int count(MainActivity activity, int tab) {
        RecyclerView list = list(activity, tab);
        // -1 means not ready, so a wait for a count of 0 cannot pass before the list and its
        // adapter exist.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    @Test
    public void showsLiveAllAndOneTabPerFavoriteWithTheSavedDataAndReopensTheLastTab() throws Exception {
        // LAST_TAB is stored before creation so the activity reopens on tab 2, the Chat tab.
        preferences.edit().putInt("LAST_TAB", 2).apply();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, activity.tabLayout.getTabCount());
        assertEquals("Live", activity.tabLayout.getTabAt(0).getText().toString());
        assertEquals("All", activity.tabLayout.getTabAt(1).getText().toString());
        assertEquals("Chat", activity.tabLayout.getTabAt(2).getText().toString());
        // header row + one row per app
        waitFor(() -> count(activity, 1) == 3);
        assertEquals(2, activity.viewPager.getCurrentItem());
        waitFor(() -> count(activity, 2) == 2);
    }

    @Test
    public void theAllTabAsksForUsageAccessOnlyWhileItIsMissing() {
        // Usage statistics are turned on so the All tab checks the usage-stats app op, first
        // allowed, then ignored.
        preferences.edit().putBoolean(context.getString(R.string.KeyUseStatistics), true).apply();
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Each setup builds a new activity, and the count covers every dialog shown so far, so 0
        // and then 1 means only the second launch asked.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, usageAccessDialogs());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_IGNORED);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, usageAccessDialogs());
    }

    private long usageAccessDialogs() {
        // Counts only framework AlertDialogs with this title, so other dialogs shown at start do
        // not count.
        String title = context.getString(R.string.app_usage_access_settings_dialog_title_v2);
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof android.app.AlertDialog
                && title.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getTitle()))).count();
    }

    @Test
    public void withTheLiveTabHiddenTheFirstFavoriteLabelIsCutAndItsLongPressOffersTheTabOrder() {
        // With Live hidden the first favourite moves to index 1, and a 3-character limit cuts Chat
        // to Cha.
        preferences.edit().putBoolean("KeyShowLiveTab", false).putInt("KeyNumberOfCharactersOfFavoriteTab", 3).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Cha", activity.tabLayout.getTabAt(1).getText().toString());
        activity.tabLayout.getTabAt(1).view.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ChangeTabOrderActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Turning Live back on while the activity runs moves the favourite back to index 2 after
        // idling, and the cut label is kept.
        preferences.edit().putBoolean("KeyShowLiveTab", true).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cha", activity.tabLayout.getTabAt(2).getText().toString());
    }

    @Test
    public void searchWordNarrowsTheCurrentTabAndClearRestoresIt() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Page 2 is the Chat tab; the search below narrows only the current tab.
        activity.viewPager.setCurrentItem(2);
        waitFor(() -> count(activity, 2) == 2);
        EditText search = activity.findViewById(R.id.search_edit_text);
        // "movie" matches only "Movie tonight" of Chat's two events, so the count drops from 2 to
        // 1 despite the different capitalisation.
        search.setText("movie");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> count(activity, 2) == 1);
        // The clear button removes the word, and the list returns to 2 rows.
        activity.findViewById(R.id.delete_search_word_button).performClick();
        waitFor(() -> count(activity, 2) == 2);
    }

    @Test
    public void drawerOpensWithThePurchaseItemWhileUnpaid() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation so the state is immediate; the purchase item is visible because
        // no purchase is stored.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        assertTrue(navigationView.getMenu().findItem(R.id.nav_purchase).isVisible());
        // Back with the drawer open must close it, not leave the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void dataWarningShowsPastTheMaximumCount() throws Exception {
        // With a limit of 2 and three stored events the warning shows; raising the limit to 3
        // hides it, so it shows only while the count exceeds the limit.
        preferences.edit().putInt("KeyMaxDataCountForWarning", 2).apply();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View warning = activity.findViewById(R.id.data_warning);
        waitFor(() -> warning.getVisibility() == View.VISIBLE);
        preferences.edit().putInt("KeyMaxDataCountForWarning", 3).apply();
        waitFor(() -> warning.getVisibility() == View.GONE);
    }

    @Test
    public void backCollapsesAnOpenFabMenuBeforeLeaving() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.viewPager.setCurrentItem(2);
        waitFor(() -> count(activity, 2) == 2);
        // The first back only collapses the expanded FAB menu; the second back finishes the
        // activity.
        activity.appTabs.get(0).fabMenu.expand();
        activity.onBackPressed();
        assertFalse(activity.appTabs.get(0).fabMenu.isExpanded());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withTheLiveTabHiddenBackCollapsesAFavoriteTabsOpenFabMenuBeforeLeaving() throws Exception {
        preferences.edit().putBoolean("KeyShowLiveTab", false).commit();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With Live hidden, page 1 is the first favourite, appTabs.get(0); its fabMenu exists only
        // once its view is built, hence the wait.
        activity.viewPager.setCurrentItem(1);
        waitFor(() -> activity.appTabs.get(0).fabMenu != null);
        activity.appTabs.get(0).fabMenu.expand();
        activity.onBackPressed();
        assertFalse(activity.appTabs.get(0).fabMenu.isExpanded());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bannerShowsAndTheInterstitialComesOnEverySixthStartWhileUnpaid() {
        // Six starts in a row: EXECUTE_COUNT must read 1 to 5 and then wrap to 0 on the sixth, and
        // only that start shows the dialog whose message is Ad.
        for (int start = 1; start <= 6; start++) {
            // Reset so getLatestAlertDialog reflects only this start.
            ShadowAlertDialog.reset();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // 400 ms of looper time lets posted ad setup run; the frame must then hold exactly one
            // child, the banner.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_container).getVisibility());
            assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.ad_view_frame)).getChildCount());
            android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(start == 6, dialog != null && "Ad".contentEquals(shadowOf(dialog).getMessage()));
            assertEquals(start % 6, preferences.getInt("EXECUTE_COUNT", -1));
        }
    }

    @Test
    public void startDialogsLeadFromTheTipsToAccessThenDeviceProtectionAndTheBackupFolders() throws Exception {
        // Turning tips back on and device protection off makes the start dialog chain run.
        preferences.edit().putBoolean("KeyShowInformDialog", true).putBoolean("protected_on_huawei_xiaomi", false).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog tips = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) tips.findViewById(R.id.checkbox_dialog_checkbox)).performClick();
        assertFalse(preferences.getBoolean("KeyShowInformDialog", true));
        tips.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // notification access is missing: its dialog follows
        assertEquals(context.getString(R.string.noti_access_required), shadowOf(ShadowDialog.getLatestDialog()).getTitle());

        // Grants notification access and storage, then starts a fresh activity; with tips off and
        // access present, the latest dialog is now the device protection one.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(context, MainService.class).flattenToString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog device = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming it must store the protection flag true and create .nomedia in the documents
        // folder under external files.
        device.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preferences.getBoolean("protected_on_huawei_xiaomi", false));
        assertTrue(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), ".nomedia").exists());
    }

    @Test
    public void tabsFollowAFavoriteOrderSavedOnAnotherScreen() {
        ArrayList<String> favorites = new ArrayList<>();
        favorites.add("com.example.mail");
        favorites.add("com.example.chat");
        // The activity is set up with only Chat favoured; the new order is saved while it is
        // running.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppUtils.saveFavoritePackages(preferences, favorites);
        // Pause and resume must make the activity reread the favourites: 4 tabs, Live, All, Mail
        // and Chat.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, controller.get().tabLayout.getTabCount());
        assertEquals("Mail", controller.get().tabLayout.getTabAt(2).getText().toString());
        assertEquals("Chat", controller.get().tabLayout.getTabAt(3).getText().toString());
    }
}
