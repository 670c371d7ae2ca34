/*
 * Robolectric tests of MainService as a notification listener. A posted notification is checked
 * against excluded packages, a blacklist word, empty text and duplicates before one row is written
 * and one live entry kept. Other tests cover the live list's limit, fixed and tied packages,
 * saving a big picture, the foreground running notification, an overlay popup with display time,
 * repeat, screen-off and tap, and a restart alarm after destroy. setUp clears the static popupView
 * and the live manager, installs two packages so labels resolve, and creates the service through a
 * controller.
 */
package com.zalnovia.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.zalnovia.timeline.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import app.sql.LiveNotificationManager;
import app.timeline.TimelineStore;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private Application app;
    /**
     * Kept so tests can destroy the service and watch what follows.
     */
    private ServiceController<MainService> controller;
    private MainService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LiveNotificationManager.instance = null;
        MainService.popupView = null;
        // These labels are what the service records as app labels, for example "Chat" in the first
        // test.
        install("com.example.chat", "Chat");
        install("com.example.mail", "Mail");
        controller = Robolectric.buildService(MainService.class);
        service = controller.create().get();
    }

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Posts through the listener with id 1 and a content intent whose action is "open." plus the
     * title, so a later tap can be traced to the entry it came from.
     */
    private PendingIntent post(String packageName, String title, String text) {
        PendingIntent contentIntent = PendingIntent.getActivity(app, 0, new Intent("open." + title), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(text).setContentIntent(contentIntent).build();
        service.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        return contentIntent;
    }

    /**
     * Rows are written off the test thread, so this polls up to 100 times at 50 ms, about five
     * seconds, and returns the last count for the caller to assert.
     */
    private int waitForRows(int expected) throws InterruptedException {
        TimelineStore store = TimelineApplication.getTimelineStore(app);
        int count = 0;
        for (int i = 0; i < 100 && count < expected; i++) {
            Thread.sleep(50);
            try (Cursor c = store.readableDatabase().rawQuery("select count(*) from TimelineV2", null)) {
                c.moveToFirst();
                count = c.getInt(0);
            }
        }
        return count;
    }

    @Test
    public void postedNotificationIsRecordedUnlessFiltered() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("ExcludingPackages", Collections.singleton("com.example.mail")).commit();
        app.getSharedPreferences("Blacklist", Context.MODE_PRIVATE).edit()
                .putStringSet("Blacklist", Collections.singleton("casino")).commit();
        AtomicInteger heard = new AtomicInteger();
        TimelineApplication.getTimelineStore(app).addListener(heard::incrementAndGet);

        // Of these five posts, the mail one is excluded, the casino one blacklisted and the empty
        // one skipped. Of the two identical Lunch posts only one may be kept.
        post("com.example.mail", "Boss", "Meeting at 10");
        post("com.example.chat", "Ann", "Win at the casino");
        post("com.example.chat", "", "");
        post("com.example.chat", "Ann", "Lunch today?");
        post("com.example.chat", "Ann", "Lunch today?");

        assertEquals(1, waitForRows(1));
        // Waiting again after the first row appears catches a second write that lands late.
        Thread.sleep(200);
        assertEquals(1, waitForRows(1));
        try (Cursor c = TimelineApplication.getTimelineStore(app).readableDatabase().rawQuery(
                "select a._packageName, a._appLable, a._eventId, b._eventDetail from TimelineV2 a join fts_TimelineV2 b on a._id = b._id", null)) {
            c.moveToFirst();
            assertEquals("com.example.chat", c.getString(0));
            assertEquals("Chat", c.getString(1));
            assertEquals("Ann", c.getString(2));
            // The stored detail is the title, a dot, two tabs, a space and then the text.
            assertEquals("Ann.\t\t Lunch today?", c.getString(3));
        }
        // One written row means one change notification to the store's listeners.
        assertEquals(1, heard.get());
        LiveNotificationManager live = LiveNotificationManager.getInstance(app);
        assertEquals(1, live.notifications.size());
        assertEquals("Chat", live.notifications.get(0).appLabel);

        // While a backup or delete holds CAN_OPERATE off, a post is left alone.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("CAN_OPERATE", false).commit();
        post("com.example.news", "News", "First");
        // The news post, from a new package, adds no entry while CAN_OPERATE is false.
        assertEquals(1, live.notifications.size());
    }

    @Test
    public void liveListKeepsItsLimitFixedPackagesOnTopAndTiedPackagesOnce() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("PositionFixedPackages", Collections.singleton("com.example.mail"))
                .putStringSet("TiedPackages", Collections.singleton("com.example.chat"))
                .putInt(app.getString(R.string.KeySavingLiveNotificationLimitation), 3).commit();
        post("com.example.chat", "Ann", "One");
        post("com.example.chat", "Ann", "Two");
        post("com.example.mail", "Boss", "Meeting at 10");
        post("com.example.news", "News", "First");
        post("com.example.news", "News", "Second");

        StringBuilder order = new StringBuilder();
        for (LiveNotificationManager.NotificationEntry entry : LiveNotificationManager.getInstance(app).notifications)
            order.append(entry.packageName).append(' ').append(entry.notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append(", ");
        // Five posts leave three entries: mail on top though posted third, then the news posts
        // newest first; the chat entries, the oldest unfixed ones, do not survive the limit of 3.
        assertEquals("com.example.mail Meeting at 10, com.example.news Second, com.example.news First, ", order.toString());
    }

    @Test
    public void pictureIsSavedAndItsPathKeptWhenAsked() throws Exception {
        // The app's own folder needs no storage permission; from Android 13 it is never granted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.KeySaveNotificationPicture), true).commit();
        Notification notification = new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Ann").setContentText("Photo")
                .setStyle(new Notification.BigPictureStyle().bigPicture(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))).build();
        service.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 1, null, 0, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        assertEquals(1, waitForRows(1));
        try (Cursor c = TimelineApplication.getTimelineStore(app).readableDatabase().rawQuery("select _eventExtra from TimelineV2", null)) {
            c.moveToFirst();
            // The saved picture is written as a non-empty jpg, and its path goes into eventExtra.
            assertTrue(c.getString(0).endsWith(".jpg"));
            assertTrue(new File(c.getString(0)).length() > 0);
        }
    }

    @Test
    public void runningNotificationIsPostedWhenTheListenerConnects() throws Exception {
        // Connecting the listener is what puts the service in the foreground with its running
        // notification.
        service.onListenerConnected();
        Notification running = shadowOf(service).getLastForegroundNotification();
        assertNotNull(running);
        assertEquals("com.zalnovia.timeline.notification", running.getChannelId());
        // Tapping the running notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());

        // Unpaid, the running notification stays when KeyShowController changes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.KeyShowController), true).commit();
        // Still the same foreground id and not stopped after the preference change.
        assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(!shadowOf(service).isForegroundStopped());

        // Paid (set here by the test alone) and KeyShowController on: it is left out.
        ((TimelineApplication) app).getBillingLifecycle().purchases.setValue(Collections.singletonList(
                new Purchase("{\"productId\":\"unlock_key\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", "")));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.KeyShowController), false).commit();
        // Writing false then true makes true a change once more, so the service reacts while the
        // paid state is set.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.KeyShowController), true).commit();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void popupShowsNewestEntryAndTapSendsItsContentIntent() {
        // Grants the overlay permission that the popup needs.
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.KeyShowOverlayPopup), true).commit();
        post("com.example.chat", "Ann", "Lunch today?");
        post("com.example.mail", "Boss", "Meeting at 10");
        // Idling runs the queued main-thread work that shows the popup.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(MainService.popupView);
        TextView title = MainService.popupView.findViewById(R.id.notification_title_view);
        // The newer of the two posts is shown, with its title and text joined by a space.
        assertEquals("Boss Meeting at 10", title.getText().toString());

        long now = SystemClock.uptimeMillis();
        // A down then an up at the same point 50 ms apart make a tap. The started activity's
        // "open.Boss" action shows the Boss entry's content intent was sent.
        MainService.popupView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        MainService.popupView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("open.Boss", started.getAction());
    }

    @Test
    public void popupHidesAfterItsDisplayTimeRepeatsAndGoesWithTheScreen() {
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.KeyShowOverlayPopup), true)
                .putInt(app.getString(R.string.KeyReminderDisplayTimeInSeconds), 10)
                .putInt(app.getString(R.string.KeyReminderAutoRepeatPeriodInMinutes), 5).commit();
        post("com.example.chat", "Ann", "Lunch today?");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(MainService.popupView);

        // Eleven seconds passes the 10-second display time, so the popup is gone; five minutes
        // later the repeat brings it back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(MainService.popupView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertNotNull(MainService.popupView);

        // Screen off removes it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MainService.popupView);

        // A destroyed service brings back no reminder.
        controller.destroy();
        // Five minutes and five seconds covers a whole repeat period after the destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(5));
        assertNull(MainService.popupView);
    }

    @Test
    public void popupRemovedByScreenOffDoesNotCloseTheNextBeforeItsTime() {
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.KeyShowOverlayPopup), true)
                .putInt(app.getString(R.string.KeyReminderDisplayTimeInSeconds), 10).commit();
        post("com.example.chat", "Ann", "Lunch today?");
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The first popup was removed by screen-off 3 seconds into its 10 seconds; the next post
        // then starts its own popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        post("com.example.mail", "Boss", "Meeting at 10");
        shadowOf(Looper.getMainLooper()).idle();

        // 7.5 seconds after the second post is 10.5 seconds after the first, so the first popup's
        // timer has passed while the second is still shown; 3 more seconds take the second past
        // its own 10 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7500));
        assertNotNull(MainService.popupView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(MainService.popupView);
    }

    @Test
    public void restartAlarmReachesMainServiceStarter() {
        // Exact alarms are allowed before the destroy schedules its alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Baseline, so the check below needs only an increase, whatever earlier tests left.
        int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
        controller.destroy();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm was scheduled when the service was destroyed.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // Firing the alarm and idling delivers its intent; a higher rebind count shows its target
        // asked for the listener to be rebound.
        assertTrue(ShadowNotificationListenerService.getRebindRequestCount() > rebinds);
    }
}
