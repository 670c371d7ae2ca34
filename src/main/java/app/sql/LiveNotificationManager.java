/*
 * Keeps an in-memory, size-capped list of live notifications, ordered with position-fixed packages
 * first, and tracks the preferences that govern it. getInstance lazily creates the single
 * instance, binds context and preferences, registers for preference changes and loads the excluded
 * set and list limit; the other methods read prefs and context, so they rely on that call having
 * run. addNotification, removeNotifications and limit changes edit the list while holding its
 * lock, then call notifyListeners, so ChangeListeners run synchronously on the calling thread
 * inside that lock. showForegroundNotification separately posts the service's foreground
 * notification.
 */
package app.sql;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zalnovia.timeline.R;
import com.zalnovia.timeline.TimelineApplication;
import com.zalnovia.timeline.activity.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import androidx.core.app.NotificationCompat;

@SuppressWarnings({"unchecked", "ConstantConditions"})
public final class LiveNotificationManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    // New entries go in near the front and the tail is dropped when over the limit; every edit
    // here synchronizes on this list itself.
    public final ArrayList<LiveNotificationManager.NotificationEntry> notifications;
    // The contents are replaced from the ExcludingPackages preference set at startup and whenever
    // that key changes.
    public final ArrayList<String> excludedPackages;
    public static LiveNotificationManager instance;
    public Context context;
    public SharedPreferences prefs;
    // Callers add themselves to this list directly; each is called with no arguments after any
    // change to notifications.
    public final ArrayList<ChangeListener> listeners;
    public Boolean initialized = false;
    public int notificationLimit = 20;
    private final static String NotificationChannelId = "com.zalnovia.timeline.notification";
    // Once set, later calls skip building and registering the channel again.
    public boolean channelCreated = false;

    public LiveNotificationManager() {
        excludedPackages = new ArrayList<>();
        notifications = new ArrayList<>();
        listeners = new ArrayList<>();
    }

    // Only the first caller's context is kept; later calls get the same object whatever context
    // they pass.
    public final static LiveNotificationManager getInstance(Context context) {
        if (LiveNotificationManager.instance == null) {
            LiveNotificationManager.instance = new LiveNotificationManager();
            final LiveNotificationManager instance = LiveNotificationManager.instance;
            if (!instance.initialized) {
                instance.context = context;
                instance.prefs = PreferenceManager.getDefaultSharedPreferences(context);
                instance.prefs.registerOnSharedPreferenceChangeListener(instance);
                instance.loadExcludedPackages();
                // When the preference key is absent, the limit falls back to the resource default.
                instance.notificationLimit = instance.prefs.getInt(instance.context.getString(R.string.KeySavingLiveNotificationLimitation), instance.context.getResources().getInteger(R.integer.ValSavingLiveNotificationLimitation));
                instance.initialized = true;
            }
        }
        return LiveNotificationManager.instance;
    }

    public final void addNotification(String appLabel, String packageName, Notification notification) {
        synchronized (notifications) {
            final NotificationEntry newEntry = new NotificationEntry();
            newEntry.appLabel = appLabel;
            newEntry.packageName = packageName;
            newEntry.notification = notification;
            final int maxCount = notificationLimit;
            // This trims one entry before inserting, so a full list stays at its limit: with limit
            // 20 and 20 entries, the last is dropped and the new one makes 20 again.
            if (notifications.size() >= maxCount) {
                try {
                    // With a limit of 0 and an empty list this calls remove(-1), which throws and
                    // is caught, so the new entry is still added.
                    notifications.remove(notifications.size() - 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A missing preference yields an empty set, so no package is treated as fixed.
            final Set<String> fixedPackageNames = prefs.getStringSet("PositionFixedPackages", new HashSet<>());
            if (fixedPackageNames.contains(packageName)) {
                // A position-fixed package keeps a single entry at the top
                newEntry.positionFixed = true;
                final ArrayList<NotificationEntry> toRemoves = new ArrayList<>();
                for (NotificationEntry en : notifications) {
                    if (en.packageName.equals(packageName)) {
                        toRemoves.add(en);
                    }
                }
                if (toRemoves.size() > 0) notifications.removeAll(toRemoves);
                // Earlier entries of this package are removed first, so the most recently posted
                // fixed package always leads the list.
                notifications.add(0, newEntry);
            } else {
                newEntry.positionFixed = false;
                final Set<String> tiedNames = prefs.getStringSet("TiedPackages", new HashSet<>());
                if (tiedNames.contains(packageName)) {
                    // A tied package keeps only its latest entry
                    newEntry.tied = true;
                    final ArrayList<NotificationEntry> toRemoves = new ArrayList<>();
                    for (NotificationEntry en : notifications) {
                        if (en.packageName.equals(packageName)) {
                            toRemoves.add(en);
                        }
                    }
                    if (toRemoves.size() > 0) notifications.removeAll(toRemoves);
                } else {
                    newEntry.tied = false;
                }
                // Insert right after the leading position-fixed entries
                int index = 0;
                for (int i = 0; i < notifications.size(); i++) {
                    if (!fixedPackageNames.contains(notifications.get(i).packageName)) break;
                    index++;
                }
                notifications.add(index, newEntry);
            }
            notifyListeners();
        }
    }

    public final void showForegroundNotification(Service service) {
        // This proceeds when any one of three holds: the application context is not a
        // TimelineApplication, hasUnlockPurchase returns false, or KeyShowController is false (its
        // default). Short-circuiting keeps the cast from running unless the instanceof check
        // passed.
        if (!(context.getApplicationContext() instanceof TimelineApplication)
                || !AppUtils.hasUnlockPurchase((TimelineApplication) context.getApplicationContext())
                || !prefs.getBoolean("KeyShowController", false)) {
            NotificationManager notificationManager;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !channelCreated) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(NotificationChannelId, "Main service", NotificationManager.IMPORTANCE_LOW);
                    // VISIBILITY_SECRET hides this channel's notifications on the lock screen.
                    channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(channel);
                    }
                }
                channelCreated = true;
            }
            final Intent startIntent = new Intent(context, MainActivity.class);
            final int flags;
            flags = PendingIntent.FLAG_MUTABLE;
            // Tapping the notification opens MainActivity; request code 0 is used.
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startIntent, flags);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelId);
            builder.setSmallIcon(R.drawable.ic_stat_on);
            builder.setContentIntent(pendingIntent);
            builder.setContentTitle(context.getString(R.string.running));
            builder.setContentText(context.getString(R.string.running_desc));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }
            // The service becomes a foreground service under notification id 1337; posting again
            // with that id replaces the shown notification.
            service.startForeground(1337, builder.build());
        }
    }

    public final void removeNotifications(String packageName) {
        synchronized (notifications) {
            final ArrayList<NotificationEntry> toRemoves = new ArrayList<>();
            for (NotificationEntry en : notifications) {
                if (en.packageName.equals(packageName)) {
                    toRemoves.add(en);
                }
            }
            // Listeners are told only when at least one entry was actually removed.
            if (toRemoves.size() > 0) {
                notifications.removeAll(toRemoves);
                notifyListeners();
            }
        }
    }

    public final void notifyListeners() {
        if (listeners != null && listeners.size() > 0) {
            // Listeners must not add or remove themselves inside onChanged, because changing an
            // ArrayList during for-each iteration throws ConcurrentModificationException.
            for (ChangeListener listener : listeners) {
                if (listener != null) listener.onChanged();
            }
        }

    }

    public final void loadExcludedPackages() {
        final Set<String> packages = prefs.getStringSet("ExcludingPackages", new HashSet<>());
        // The final list is refilled in place, so any code holding a reference sees the new
        // contents.
        excludedPackages.clear();
        excludedPackages.addAll(packages);
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("ExcludingPackages")) {
            loadExcludedPackages();
        } else if (key.equals(context.getString(R.string.KeySavingLiveNotificationLimitation))) {
            // Example: lowering the limit from 20 to 5 with 12 entries drops the last 7. Listeners
            // are notified even when nothing was removed.
            notificationLimit = prefs.getInt(context.getString(R.string.KeySavingLiveNotificationLimitation), context.getResources().getInteger(R.integer.ValSavingLiveNotificationLimitation));
            synchronized (notifications) {
                while (notifications.size() > notificationLimit) {
                    notifications.remove(notifications.size() - 1);
                }
                notifyListeners();
            }
        }
    }

    // tied and positionFixed record the package's preference at the moment the entry was added;
    // they are not refreshed later.
    public final class NotificationEntry {
        public boolean tied;
        public boolean positionFixed;
        public String appLabel;
        public String packageName;
        public Notification notification;
    }

    // This is called with the notifications lock held, on whichever thread made the change.
    public interface ChangeListener {
        void onChanged();
    }
}
