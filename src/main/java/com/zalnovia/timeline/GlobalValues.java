/*
 * Keeps process-wide state behind a lazily created singleton: the default SharedPreferences, an
 * in-memory list of live notifications, the excluded package list and the last notification seen.
 * The list keeps position-fixed packages at its head, their names stored as the
 * "PositionFixedPackages" string set in preferences, and inserts other entries right after them;
 * it is trimmed to a limit read from preferences. List changes are reported to registered
 * callbacks through notifySavedLiveNotificationChanged. A preference listener keeps the exclusion
 * list and the limit in step, and the class also starts a service's foreground notification and
 * writes timeline events on a background thread.
 */
package com.zalnovia.timeline;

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
import android.support.v4.app.NotificationCompat;

import com.zalnovia.timeline.activity.MainActivity;
import com.zalnovia.timeline.database.TimelineEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class GlobalValues implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The single shared instance; getInstance creates it and voidInstance clears it, after which
     * the next getInstance builds a fresh one.
     */
    public static GlobalValues mValues;

    private Context mContext;
    /**
     * Guards initGlobalValues so preferences are read and the listener registered once per
     * instance, until resetGlobalValues clears it.
     */
    private Boolean minitialized = false;

    /**
     * Last notification seen: package, title, message and time, only stored and read back through
     * the accessors below; mPrevMsgDate starts at construction time.
     */
    private String mPrevPackageName = null;
    private String mPrevNotiTitle = null;
    private String mPrevNotiMsg = null;
    private Date mPrevMsgDate = new Date(System.currentTimeMillis());
    /**
     * Copy of the "ExcludingPackages" preference set, refilled in place, so a list returned by
     * getExcludingPackages reflects later preference changes.
     */
    private ArrayList<String> mExcludingPackages = new ArrayList<>();

    /**
     * Upper bound on the saved list's size; 20 until initGlobalValues loads the preference value
     * or its resource default.
     */
    private int mSavingLimitation = 20;
    /**
     * Position-fixed entries first, then the rest with the newest placed first; the list object
     * itself is the lock for every method below that changes it.
     */
    private final ArrayList<SavedLiveNotification> mSavedLiveNotifications = new ArrayList<>();

    private SharedPreferences mDefaultPrefs;

    /**
     * Static, so it survives voidInstance; read here only through getMainServiceAlreadyStarted.
     */
    public static Boolean mMainServiceAlreadyStarted = false;

    private ArrayList<LiveNotificationsCallBack> mLiveNotificationsCallBacks = new ArrayList<>();

    /**
     * Builds and initializes the instance on first call only; later calls ignore the context
     * argument.
     */
    public static GlobalValues getInstance(Context context) {
        if (mValues == null) {
            mValues = new GlobalValues();
            mValues.initGlobalValues(context);
        }
        return mValues;
    }

    /**
     * An instance must exist, since mValues is dereferenced before it is cleared.
     */
    public static void voidInstance() {
        mValues.resetGlobalValues();
        mValues = null;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Loads the exclusion set and saving limit and registers this object for preference changes;
     * repeated calls are no-ops while the flag is set.
     */
    public void initGlobalValues(Context context) {
        if (!minitialized) {
            mContext = context;

            mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            mDefaultPrefs.registerOnSharedPreferenceChangeListener(this);

            updateExcludingPackages();

            // Reads key and default from resources the same way onSharedPreferenceChanged does, so
            // both paths yield the same limit.
            mSavingLimitation = mDefaultPrefs.getInt(mContext.getString(R.string.KeySavingLiveNotificationLimitation), mContext.getResources().getInteger(R.integer.ValSavingLiveNotificationLimitation));

            minitialized = true;
        }
    }

    /**
     * Requires a prior initGlobalValues, which sets mDefaultPrefs; the saved list and callbacks
     * are left as they are.
     */
    public void resetGlobalValues() {
        mDefaultPrefs.unregisterOnSharedPreferenceChangeListener(this);

        mContext = null;
        minitialized = false;
    }

    public Boolean getMainServiceAlreadyStarted() {
        return mMainServiceAlreadyStarted;
    }

    public void addLiveNotificationsCallBack(LiveNotificationsCallBack callBack) {
        // contains uses equals, so registering the same callback twice keeps a single entry,
        // notified once per change.
        if (!mLiveNotificationsCallBacks.contains(callBack))
            mLiveNotificationsCallBacks.add(callBack);
    }

    public void removeListNotificationsCallBack(LiveNotificationsCallBack callBack) {
        mLiveNotificationsCallBacks.remove(callBack);
    }

    /**
     * The same id names the channel and is given to the notification builder, so the notification
     * is posted to this channel.
     */
    private final String CHANNEL_ONE_ID  = "com.zalnovia.timeline.notification";
    private final String CHANNEL_ONE_NAME  = "Main service";

    /**
     * Creates a low-importance channel hidden on the lock screen, once per instance; below Android
     * O it only sets the flag, since channels do not exist there.
     */
    private void createNotificationChannel() {
        if (!notificationChannelCreated) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager != null) notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationChannelCreated = true;
        }
    }

    private boolean notificationChannelCreated = false;

    private final int NOTIFICATION_ONE_ID = 1337;

    /**
     * Shows the foreground notification unless both "PURCHASED" and "KeyShowController" are true.
     * For example, purchased true and show false gives !true || !false = true, so it is shown;
     * tapping it opens MainActivity.
     */
    public void createNotificationRemoteViewsAndShow(Service service) {
        Boolean isPurchased = mDefaultPrefs.getBoolean("PURCHASED", false);
        Boolean showNoti = mDefaultPrefs.getBoolean("KeyShowController", false);

        if (!isPurchased || !showNoti) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel();
            }
            final Intent emptyIntent = new Intent(mContext, MainActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity
            // across calls, updating its extras.
            PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ONE_ID)
                    .setSmallIcon(R.drawable.ic_stat_on)
                    .setContentIntent(pIntent)
                    .setContentTitle(mContext.getString(R.string.running))
                    .setContentText(mContext.getString(R.string.running_desc));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }
            // A fixed id, so repeated calls replace the same notification instead of adding
            // another.
            service.startForeground(NOTIFICATION_ONE_ID, builder.build());
        }
    }

    public void closeNotification(Service service) {
        // Passing true also removes the notification when leaving the foreground state.
        service.stopForeground(true);
    }

    /**
     * Entry of the saved list; positionFixed records whether the package was in the preference set
     * when the entry was placed.
     */
    public class SavedLiveNotification {
        public String packageName;
        public String packageLable;
        public Notification notification;

        public boolean positionFixed;
    }

    /**
     * Returns the live list; the lock is held only for the return, so a caller iterating it must
     * synchronize on the list itself.
     */
    public ArrayList<SavedLiveNotification> getSavedLiveNotifications() {
        synchronized (mSavedLiveNotifications) {
            return mSavedLiveNotifications;
        }
    }

    /**
     * A position-fixed package replaces all of its older entries and goes to index 0; any other
     * package goes right after the leading block of fixed entries.
     */
    public void addLiveNotification(String packageLable, String packageName, Notification notification) {
        synchronized (mSavedLiveNotifications) {
            final SavedLiveNotification savedLiveNotification = new SavedLiveNotification();
            savedLiveNotification.packageLable = packageLable;
            savedLiveNotification.packageName = packageName;
            savedLiveNotification.notification = notification;

            // Drops the last entry before inserting, so a full list at limit 20 goes 20 to 19 to
            // 20. The catch covers remove(-1) when the limit is 0 and the list is empty; the entry
            // is still added.
            if (mSavedLiveNotifications.size() >= mSavingLimitation) {
                try {
                    mSavedLiveNotifications.remove(mSavedLiveNotifications.size() - 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Read from preferences on each call, so the fix and unfix methods take effect on the
            // next add.
            Set<String> positionFixedPackages = mDefaultPrefs.getStringSet("PositionFixedPackages", new HashSet<String>());
            if (positionFixedPackages.contains(packageName)) {
                savedLiveNotification.positionFixed = true;

                Collection<SavedLiveNotification> savedLiveNotificationsToRemove = new ArrayList<>();
                for (SavedLiveNotification savedLiveNotificationItem : mSavedLiveNotifications) {
                    if (savedLiveNotificationItem.packageName.equals(packageName))
                        savedLiveNotificationsToRemove.add(savedLiveNotificationItem);
                }
                if (savedLiveNotificationsToRemove.size() > 0)
                    mSavedLiveNotifications.removeAll(savedLiveNotificationsToRemove);

                mSavedLiveNotifications.add(0, savedLiveNotification);

            } else {
                savedLiveNotification.positionFixed = false;

                /* Insert right after the position-fixed packages at the top */
                int order = 0;
                // Counts the leading run of fixed entries: for [A fixed, B fixed, C, D] order is
                // 2, so the new entry lands before C. Counting stops at the first non-fixed entry.
                for (SavedLiveNotification predicate : mSavedLiveNotifications) {
                    if (positionFixedPackages.contains(predicate.packageName)) order++;
                    else break;
                }

                mSavedLiveNotifications.add(order, savedLiveNotification);
            }

            notifySavedLiveNotificationChanged();
        }
    }

    /**
     * Removes from the tail until the size fits the current limit, then notifies even when nothing
     * was removed.
     */
    private void arrangeSavedLiveNotifications() {
        synchronized (mSavedLiveNotifications) {
            while (mSavedLiveNotifications.size() > mSavingLimitation) {
                mSavedLiveNotifications.remove(mSavedLiveNotifications.size() - 1);
            }
            notifySavedLiveNotificationChanged();
        }
    }

    /**
     * Runs on the caller's thread and, from the list methods, inside the list lock, so callbacks
     * run while that lock is held.
     */
    private void notifySavedLiveNotificationChanged() {
        if (mLiveNotificationsCallBacks != null && mLiveNotificationsCallBacks.size() > 0) {
            for (LiveNotificationsCallBack callBack : mLiveNotificationsCallBacks) {
                if (callBack != null) callBack.liveNotificationsChanged();
            }
        }
    }

    /**
     * Moves the package's first entry to index 0, marks it fixed and drops its other entries, then
     * adds the package to the preference set; with no entry for the package nothing is stored or
     * notified.
     */
    public void fixPackagePosition(String packageName) {
        synchronized (mSavedLiveNotifications) {
            boolean found = false;
            SavedLiveNotification targetLiveNotification = null;
            Collection<SavedLiveNotification> SavedLiveNotificationsToRemove = new ArrayList<>();
            for (SavedLiveNotification predicate : mSavedLiveNotifications) {
                if (predicate.packageName.equals(packageName)) {
                    if (!found) {
                        found = true;
                        targetLiveNotification = predicate;
                    }
                    SavedLiveNotificationsToRemove.add(predicate);
                }
            }
            boolean onChanged = false;
            if (SavedLiveNotificationsToRemove.size() > 0) {
                mSavedLiveNotifications.removeAll(SavedLiveNotificationsToRemove);
                onChanged = true;
            }
            if (targetLiveNotification != null) {
                onChanged = true;
                targetLiveNotification.positionFixed = true;
                mSavedLiveNotifications.add(0, targetLiveNotification);

                // Copied into a new set because the set returned by getStringSet must not be
                // modified.
                Set<String> positionFixedPackages = new HashSet<>(mDefaultPrefs.getStringSet("PositionFixedPackages", new HashSet<String>()));
                if (!positionFixedPackages.contains(packageName)) {
                    positionFixedPackages.add(packageName);

                    Set<String> positionFixedPackagesCasting = new HashSet<>();
                    positionFixedPackagesCasting.addAll(positionFixedPackages);

                    SharedPreferences.Editor prefsEditor = mDefaultPrefs.edit();
                    prefsEditor.putStringSet("PositionFixedPackages", positionFixedPackagesCasting);
                    // apply updates the in-memory preferences at once and writes to disk later;
                    // onSharedPreferenceChanged ignores this key.
                    prefsEditor.apply();
                }
            }
            if (onChanged)
                notifySavedLiveNotificationChanged();

        }
    }

    /**
     * The package is removed from the preference set first, because addLiveNotification rereads
     * that set: re-adding the entry afterwards places it just after the remaining fixed block
     * instead of at index 0, and that call also notifies callbacks.
     */
    public void unfixPackagePosition(String packageName) {
        synchronized (mSavedLiveNotifications) {
            Set<String> positionFixedPackages = new HashSet<>(mDefaultPrefs.getStringSet("PositionFixedPackages", new HashSet<String>()));
            if (positionFixedPackages.contains(packageName)) {

                Collection<String> positionFixedPackagesToRemove = new ArrayList<>();
                for (String predicate : positionFixedPackages) {
                    if (packageName.equals(predicate)) {
                        positionFixedPackagesToRemove.add(predicate);
                    }
                }

                positionFixedPackages.removeAll(positionFixedPackagesToRemove);

                final Set<String> positionFixedPackagesCasting = new HashSet<>();
                positionFixedPackagesCasting.addAll(positionFixedPackages);

                final SharedPreferences.Editor prefsEditor = mDefaultPrefs.edit();
                prefsEditor.putStringSet("PositionFixedPackages", positionFixedPackagesCasting);
                prefsEditor.apply();
            }

            boolean found = false;
            SavedLiveNotification targetLiveNotification = null;
            Collection<SavedLiveNotification> SavedLiveNotificationsToRemove = new ArrayList<>();
            for (SavedLiveNotification predicate : mSavedLiveNotifications) {
                if (predicate.packageName.equals(packageName)) {
                    if (!found) {
                        found = true;
                        targetLiveNotification = predicate;
                    }
                    SavedLiveNotificationsToRemove.add(targetLiveNotification);
                }
            }
            if (SavedLiveNotificationsToRemove.size() > 0) {
                mSavedLiveNotifications.removeAll(SavedLiveNotificationsToRemove);
            }
            if (found) {
                targetLiveNotification.positionFixed = false;
                addLiveNotification(targetLiveNotification.packageLable, targetLiveNotification.packageName, targetLiveNotification.notification);
            }
        }
    }

    /**
     * Indexes at or past the end are ignored; this method does not notify callbacks.
     */
    public void removeLiveNotification(int listIndex) {
        synchronized (mSavedLiveNotifications) {
            if (mSavedLiveNotifications.size() > listIndex) {
                mSavedLiveNotifications.remove(listIndex);
            }
        }
    }

    public void removeAllLiveNotifications() {
        synchronized (mSavedLiveNotifications) {
            mSavedLiveNotifications.clear();
            notifySavedLiveNotificationChanged();
        }
    }

    /**
     * Drops every entry of the package and notifies only if any was removed; the
     * "ExcludingPackages" preference is not changed here.
     */
    public void excludePackageFromLiveNotifications(String packageName) {
        synchronized (mSavedLiveNotifications) {
            Collection<SavedLiveNotification> itemsToRemove = new ArrayList<>();
            for (SavedLiveNotification item : mSavedLiveNotifications) {
                if (item.packageName.equals(packageName)) itemsToRemove.add(item);
            }
            if (itemsToRemove.size() > 0) {
                mSavedLiveNotifications.removeAll(itemsToRemove);
                notifySavedLiveNotificationChanged();
            }
        }
    }

    public interface LiveNotificationsCallBack {
        void liveNotificationsChanged();
    }

    /**
     * The event and its timestamp are built on the calling thread and written on a new one; the
     * write is skipped if the instance was reset, leaving mContext null, or "CAN_OPERATE" is
     * false.
     */
    public void saveToTimeline(Context context, String packageName, String appLable, String eventId, String eventExtras, String eventDetail, String memo) {
        final TimelineEvent timelineEvent = new TimelineEvent();
        timelineEvent.setPackageName(packageName);
        timelineEvent.setAppLable(appLable);
        timelineEvent.setEventId(eventId);
        timelineEvent.setEventExtra(eventExtras);
        timelineEvent.setEventDetail(eventDetail);
        timelineEvent.setMemo(memo);
        timelineEvent.setOccurredDate(System.currentTimeMillis());

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mContext != null) {

                    if (mDefaultPrefs.getBoolean("CAN_OPERATE", true)) {
                        TimelineApplication.getTimelineDbOperations(mContext.getApplicationContext())
                                .addTimelineEvent(timelineEvent);
                    }
                }
            }
        }).start();
    }

    /**
     * Only these two keys are handled; a new limit also trims the saved list at once.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("ExcludingPackages")) {
            updateExcludingPackages();
        } else if (key.equals(mContext.getString(R.string.KeySavingLiveNotificationLimitation))) {
            mSavingLimitation = mDefaultPrefs.getInt(mContext.getString(R.string.KeySavingLiveNotificationLimitation), mContext.getResources().getInteger(R.integer.ValSavingLiveNotificationLimitation));
            arrangeSavedLiveNotifications();
        }
    }

    /**
     * Clears and refills the existing list instead of replacing it, so earlier references stay
     * current.
     */
    public void updateExcludingPackages() {
        Set<String> excludingPackages = mDefaultPrefs.getStringSet("ExcludingPackages", new HashSet<String>());
        mExcludingPackages.clear();
        mExcludingPackages.addAll(excludingPackages);
    }

    public void setPrevPackageName(String mPrevPackageName) {
        this.mPrevPackageName = mPrevPackageName;
    }

    public String getPrevNotiTitle() {
        return mPrevNotiTitle;
    }

    public void setPrevNotiTitle(String mPrevNotiTitle) {
        this.mPrevNotiTitle = mPrevNotiTitle;
    }

    public String getPrevPackageName() {
        return mPrevPackageName;
    }

    public void setPrevNotiMsg(String mPrevNotiMsg) {
        this.mPrevNotiMsg = mPrevNotiMsg;
    }

    public String getPrevNotiMsg() {
        return mPrevNotiMsg;
    }

    public void setPrevMsgDate(Date mPrevMsgDate) {
        this.mPrevMsgDate = mPrevMsgDate;
    }

    public Date getPrevMsgDate() {
        return mPrevMsgDate;
    }

    public ArrayList<String> getExcludingPackages() {
        return mExcludingPackages;
    }
}
