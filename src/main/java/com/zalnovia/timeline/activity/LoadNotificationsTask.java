/*
 * Fetches one range of notification categories for the activity's package on a background thread
 * and hands the rows to the UI thread. The activity starts it on a new Thread from
 * loadNotifications with a start and end page, where each page is 30 rows. The store parses each
 * result row into a TimelineCategory, the rows are collected into a list, and a LoadResultRunnable
 * posted with runOnUiThread merges that list into the activity.
 */
package com.zalnovia.timeline.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalnovia.timeline.TimelineApplication;
import com.zalnovia.timeline.database.TimelineCategory;

import app.timeline.TimelineStore;

import java.util.ArrayList;

public class LoadNotificationsTask implements Runnable {
    public final NotificationTypeActivity activity;
    public final int startPage;
    public final int endPage;

    public LoadNotificationsTask(NotificationTypeActivity activity, int startPage, int endPage) {
        this.activity = activity;
        this.startPage = startPage;
        this.endPage = endPage;
    }

    @Override
    public void run() {
        // The package name and search word are read once here, so a later change on the activity
        // does not alter this query.
        TimelineStore repository = TimelineApplication.getTimelineStore(activity.getApplicationContext());
        String packageName = activity.packageName;
        String searchWord = activity.searchWord;
        int startPage = this.startPage;
        int endPage = this.endPage;

        final ArrayList<TimelineCategory> results = new ArrayList<>();
        // Values are bound as query arguments instead of being pasted into the SQL text
        ArrayList<String> selectionArgs = new ArrayList<>();
        // Always limits rows to the one package; a non-empty search word adds a substring match on
        // the event id, for example "alarm" becomes the LIKE argument "%alarm%".
        String selectWhere = " where (a._packageName=?)";
        selectionArgs.add(String.valueOf(packageName));
        if (!searchWord.isEmpty()) {
            selectWhere = selectWhere + " and (a._eventId LIKE ?)";
            selectionArgs.add("%" + searchWord + "%");
        }

        // Locking on the shared store means that only one loader thread at a time uses the
        // database through it.
        synchronized (repository) {
            // Equal bounds still fetch one page, so the LIMIT is never 0.
            int pages = endPage - startPage;
            if (pages == 0) {
                pages = 1;
            }

            try {
                // Worked example: bounds (1, 2) give "limit 30 offset 30", the second page; bounds
                // (0, 3) give "limit 90 offset 0", the first three pages in one query.
                String selectLimit = " limit " + pages * 30 + " offset " + startPage * 30;
                SQLiteDatabase database = repository.getDatabase();
                // A missing or closed database yields an empty result list, which is still
                // delivered below.
                if (database != null && database.isOpen()) {
                    // Each category row is joined to the timeline row whose date equals its
                    // last-occurred date, and through that row's id to the full-text table for the
                    // detail text; the newest categories come first.
                    String query = "select a._packageName AS _packageName, a._eventId AS _eventId, a._count AS _count, a._lastOccurredDate AS _lastOccurredDate, c._eventDetail AS _eventDetail from Category AS a INNER JOIN TimelineV2 AS b ON (a._packageName=b._packageName and a._lastOccurredDate=b._occurredDate) INNER JOIN fts_TimelineV2 AS c ON (b._id=c._id)"
                            + selectWhere + " order by a._lastOccurredDate desc " + selectLimit;

                    Cursor cursor = database.rawQuery(query, selectionArgs.toArray(new String[0]), null);
                    if (cursor != null) {
                        if (cursor.getCount() > NotificationTypeActivity.DEFAULT_ZERO) {
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                TimelineCategory item = repository.parseTimelineCategory(cursor);

                                results.add(item);
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                // Any failure only prints the stack trace; the rows collected so far, possibly
                // none, are still posted.
                e.printStackTrace();
            }
        }

        // The result list is built and handed over on this thread only; the UI-thread runnable
        // takes over from here.
        activity.runOnUiThread(new LoadResultRunnable(this, results));
    }
}
