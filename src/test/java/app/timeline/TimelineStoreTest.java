/*
 * Robolectric tests check several things about the timeline store. Inserting events through
 * EventInsertTask must fill the main table, the full-text table, the per-title Category counts and
 * the per-package Timeline_statistics counts. deleteEvent must reverse those counts and remove the
 * event's picture file. Statistics triggers rebuilt on an open database must count a delete once.
 * A saved listing order must still hold when the statistics are read again. Each test gets a store
 * from the application, and a listener counts the store's change notifications so tests can
 * compare them with the number of inserts and deletes.
 */
package app.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import com.zalnovia.timeline.TimelineApplication;

import app.sql.EventInsertTask;
import app.sql.LiveNotificationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimelineStoreTest {
    private TimelineStore store;
    /**
     * Raised by the listener registered in setUp; three inserts should bring it to 3 and the one
     * delete after them to 4.
     */
    private int changes;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Clears the static manager field so a manager kept by an earlier test in the same JVM
        // does not carry over.
        LiveNotificationManager.instance = null;
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        store = TimelineApplication.getTimelineStore(app);
        store.addListener(() -> changes++);
    }

    /**
     * Builds an unsaved event: the app label is the package upper-cased, the title goes into
     * eventId, the text into eventDetail and the picture path into eventExtra.
     */
    static TimelineEvent event(String pkg, String title, String text, String picture, long date) {
        TimelineEvent e = new TimelineEvent();
        e.packageName = pkg;
        e.appLabel = pkg.toUpperCase();
        e.eventId = title;
        e.eventDetail = text;
        e.eventExtra = picture;
        e.occurredDate = date;
        return e;
    }

    private void insert(TimelineEvent e) {
        // Calls run() directly rather than starting a thread, so the rows and trigger updates are
        // in place before the next assertion reads them.
        new EventInsertTask(LiveNotificationManager.getInstance(RuntimeEnvironment.getApplication()), e).run();
    }

    /**
     * Returns the first column of the first row as a long, or -1 when the query yields no row; the
     * cursor is closed in finally even if reading throws.
     */
    private long scalar(String sql, String... args) {
        Cursor c = store.readableDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    @Test
    public void insertFillsTablesAndTriggersAndDeleteUndoesThem() throws Exception {
        // A real file, so that deleting the event can be seen to remove the picture through
        // exists().
        File picture = File.createTempFile("pic", ".png");
        insert(event("a.pkg", "Mail", "hello world", picture.getPath(), 1000));
        insert(event("a.pkg", "Mail", "second", "", 2000));
        insert(event("b.pkg", "Chat", "hi", "", 3000));
        assertEquals(3, changes);

        // Only the first event's detail holds "world", so exactly one full-text row matches.
        assertEquals(1, scalar("select count(*) from fts_TimelineV2 where _eventDetail like ?", "%world%"));
        assertEquals(2, scalar("select _count from Category where _packageName=? and _eventId=?", "a.pkg", "Mail"));
        assertEquals(2, scalar("select _count from Timeline_statistics where _packageName=?", "a.pkg"));
        // The allpackages key counts events of every package: 2 from a.pkg plus 1 from b.pkg gives
        // 3.
        assertEquals(3, scalar("select _count from Timeline_statistics where _packageName=?", "_com.zalnovia.timeline.allpackages"));
        assertEquals(3, store.getTimelineEventCount());
        assertEquals(2, store.getTimelineEvents("a.pkg", "", false, 1).size());
        // A search word narrows the allpackages listing to the single "hello world" event.
        assertEquals(1, store.getTimelineEvents("_com.zalnovia.timeline.allpackages", "world", false, 1).size());
        // The expected values 2 and 3 match the two packages and three events inserted above.
        int[] counts = store.loadCounts(0);
        assertEquals(2, counts[0]);
        assertEquals(3, counts[1]);

        // The picture path is unique to the first event, so it picks out that row's id.
        int id = (int) scalar("select _id from TimelineV2 where _eventExtra=?", picture.getPath());
        store.deleteEvent(picture.getPath(), id);
        assertFalse(picture.exists());
        assertEquals(0, scalar("select count(*) from fts_TimelineV2 where _id=" + id));
        // Every count drops by one after the delete: Category and a.pkg statistics from 2 to 1,
        // the total from 3 to 2, and the listener count from 3 to 4.
        assertEquals(1, scalar("select _count from Category where _packageName=? and _eventId=?", "a.pkg", "Mail"));
        assertEquals(1, scalar("select _count from Timeline_statistics where _packageName=?", "a.pkg"));
        assertEquals(2, store.getTimelineEventCount());
        assertEquals(4, changes);
    }

    @Test
    public void afterTheUpgradeFromVersion6ADeleteCountsOnce() {
        SQLiteDatabase db = store.readableDatabase();
        // Version 6 has the single update_statistics trigger; the upgrade to 7 puts the split ones in its place.
        TimelineDatabaseHelper.applyStatisticsListingOrder(db);
        // The triggers are rebuilt after the listing order step; with two a.pkg events then one
        // delete, both a.pkg and allpackages must end at 1, so a delete that decremented twice
        // would show 0.
        TimelineDatabaseHelper.applyStatisticsTriggers(db);
        insert(event("a.pkg", "A", "x", "", 1000));
        insert(event("a.pkg", "A", "y", "", 2000));
        // An empty picture path means no file to remove; max(_id) deletes the second of the two
        // inserted rows.
        store.deleteEvent("", (int) scalar("select max(_id) from TimelineV2"));
        assertEquals(1, scalar("select _count from Timeline_statistics where _packageName=?", "a.pkg"));
        assertEquals(1, scalar("select _count from Timeline_statistics where _packageName=?", "_com.zalnovia.timeline.allpackages"));
    }

    @Test
    public void listingOrderIsKept() {
        insert(event("a.pkg", "A", "x", "", 1000));
        insert(event("b.pkg", "B", "y", "", 2000));
        List<AppStatistic> list = store.getTimelineStatistics();
        assertEquals(2, list.size());
        // The order is saved first, so moveListingOrder has stored positions to swap between index
        // 0 and index 1.
        store.saveListingOrder(list);
        store.moveListingOrder(0, 1, list.get(0).packageName, list.get(1).packageName);

        // The statistics are read again from the store, and the two packages must appear swapped,
        // with a larger listingOrder on the one now second.
        List<AppStatistic> again = TimelineApplication.getTimelineStore(RuntimeEnvironment.getApplication()).getTimelineStatistics();
        assertEquals(list.get(1).packageName, again.get(0).packageName);
        assertEquals(list.get(0).packageName, again.get(1).packageName);
        assertTrue(again.get(1).listingOrder > again.get(0).listingOrder);
    }
}
