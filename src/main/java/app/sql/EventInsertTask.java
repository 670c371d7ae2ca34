/*
 * Writes one timeline event to the store's database as a pair of rows in a single transaction: a
 * TimelineV2 row and a fts_TimelineV2 search row keyed by the new row id. It runs only when the
 * manager has a context and CAN_OPERATE is not false. It locks on the store object around the
 * whole write and notifies the store's listeners once both inserts succeed.
 */
package app.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.zalnovia.timeline.TimelineApplication;

import app.timeline.TimelineEvent;
import app.timeline.TimelineStore;

public final class EventInsertTask implements Runnable {
    public final LiveNotificationManager manager;
    public final TimelineEvent event;

    public EventInsertTask(LiveNotificationManager manager, TimelineEvent event) {
        this.manager = manager;
        this.event = event;
    }

    @Override
    public final void run() {
        // A missing CAN_OPERATE preference counts as allowed; a null context skips the write with
        // no logging.
        if (manager.context != null && manager.prefs.getBoolean("CAN_OPERATE", true)) {
            final TimelineStore store = TimelineApplication.getTimelineStore(manager.context.getApplicationContext());
            final TimelineEvent event1 = event;
            // Locking on the store makes this write wait for any other code that synchronizes on
            // the same store object.
            synchronized (store) {
                SQLiteDatabase db = store.writableDatabase();
                // This returns before beginTransaction, so the finally block never calls
                // endTransaction without a matching begin.
                if (db == null || !db.isOpen()) return;
                db.beginTransaction();
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("_packageName", event1.packageName);
                    cv.put("_appLable", event1.appLabel);
                    cv.put("_eventId", event1.eventId);
                    cv.put("_eventExtra", event1.eventExtra);
                    cv.put("_occurredDate", event1.occurredDate);
                    long rowId = db.insert("TimelineV2", null, cv);

                    // Full-text search row shares the id of the timeline row
                    cv = new ContentValues();
                    cv.put("_id", rowId);
                    cv.put("_eventDetail", event1.eventDetail);
                    db.insert("fts_TimelineV2", null, cv);
                    // This is reached only if both inserts ran without throwing; otherwise
                    // endTransaction rolls both rows back together.
                    db.setTransactionSuccessful();
                    // Listeners run on this thread while the store lock is still held.
                    store.notifyListeners();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }
}
