/*
 * Robolectric tests of DeleteService, run on the test thread through handleIntent so the deletes
 * are complete on return. The first test deletes all rows whose text holds a sub-search word, once
 * with few matches and once with many. It checks that no remaining row, in either the main or the
 * full-text table, holds the word and that one DELETE_FINISHED broadcast arrives. The second
 * deletes rows starting with a search word and checks that only the unrelated row survives.
 */
package com.zalnovia.timeline;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.timeline.TimelineEvent;
import app.timeline.TimelineStore;

@RunWith(RobolectricTestRunner.class)
public class DeleteServiceTest {

    // Both delete paths: row by row (100 matches or fewer) and by rebuilding the tables (more).
    @Test
    public void deletingAWordRemovesOnlyTheMatchingRows() {
        // The store keeps its rows across the two passes: after the first pass 2 Boss rows remain,
        // after the second 2 + 120 = 122, so the expected count accumulates.
        int kept = 0;
        for (int others : new int[]{2, 120}) {
            Application app = RuntimeEnvironment.getApplication();
            TimelineStore store = TimelineApplication.getTimelineStore(app);
            kept += others;
            for (int i = 0; i < others; i++) {
                // Each pass adds one Lunch row and one Boss row per index, so 2 or 120 rows match
                // "Lunch".
                add(store, "com.example.chat", "Ann", "Ann.\t\t Lunch today?", i);
                add(store, "com.example.mail", "Boss", "Boss.\t\t Meeting at 10", i);
            }
            // A fresh counter and receiver each pass, so each pass expects exactly one finish
            // broadcast of its own.
            int[] finished = new int[1];
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    finished[0]++;
                }
            }, new IntentFilter("DELETE_FINISHED"));

            Intent intent = new Intent(app, DeleteService.class)
                    .putExtra("PACKAGE_NAME", "_com.zalnovia.timeline.allpackages")
                    .putExtra("SUB_SEARCH_WORD", "Lunch");
            Robolectric.buildIntentService(DeleteService.class, intent).create().handleIntent();

            // The join counts rows present in both tables; the sum counts those still holding
            // "Lunch", which must be 0.
            try (Cursor c = store.readableDatabase().rawQuery(
                    "select count(*), sum(b._eventDetail like '%Lunch%') from TimelineV2 a join fts_TimelineV2 b on a._id = b._id", null)) {
                c.moveToFirst();
                assertEquals(kept, c.getInt(0));
                assertEquals(0, c.getInt(1));
            }
            assertEquals(1, finished[0]);
        }
    }

    // A tag delete of more than 100 rows keeps the rows the tag's list does not show, and only those.
    @Test
    public void aTagDeleteOfManyRowsRemovesTheRowsItsListShows() {
        Application app = RuntimeEnvironment.getApplication();
        TimelineStore store = TimelineApplication.getTimelineStore(app);
        // 120 "Ann" rows plus the "Anna" row give 121 rows starting with "Ann", more than 100, so
        // the rebuild path is taken.
        for (int i = 0; i < 120; i++)
            add(store, "com.example.chat", "Ann", "Ann.\t\t Lunch today?", i);
        add(store, "com.example.chat", "Anna", "Anna.\t\t Hi", 200);
        add(store, "com.example.mail", "Boss", "Boss.\t\t Meeting at 10", 300);
        Intent intent = new Intent(app, DeleteService.class).putExtra("PACKAGE_NAME", "_com.zalnovia.timeline.allpackages")
                .putExtra("SEARCH_WORD", "Ann").putExtra("START_WITH", true);
        Robolectric.buildIntentService(DeleteService.class, intent).create().handleIntent();
        // Only the mail row, which does not start with "Ann", may remain.
        assertEquals(1, store.getTimelineEventCount());
    }

    private static void add(TimelineStore store, String pkg, String title, String detail, long date) {
        TimelineEvent e = new TimelineEvent();
        e.packageName = pkg;
        e.appLabel = pkg;
        e.eventId = title;
        e.eventExtra = "";
        e.eventDetail = detail;
        // Shifts dates by one so the first event has date 1 rather than 0.
        e.occurredDate = date + 1;
        store.addTimelineEvent(e);
    }
}
