/*
 * Stores app events in SQLite and serves them to the screens in pages. Each event is a TimelineV2
 * row whose detail text sits in fts_TimelineV2 under the same _id, while Timeline_statistics holds
 * per-package totals, latest dates and display order. initDb opens the helper once and caches its
 * writable handle; readableDatabase opens and caches a second handle on first use, and every query
 * reads through it. addTimelineEvent and deleteEvent call notifyListeners after their changes so
 * registered Listeners can reload, while the listing-order updates do not notify. The event
 * queries return newest first, and the all-packages marker in place of a package name removes the
 * package filter. Errors thrown by database calls inside the try blocks are printed and leave an
 * empty list or 0.
 */
package app.timeline;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zalnovia.timeline.database.TimelineCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the single TimelineDatabaseHelper. Every database access locks this instance, so calls from
 * different threads run one at a time. When no database is open, reads return 0 or an empty list
 * and writes do nothing.
 */
public class TimelineStore {

    /**
     * Callback for data changes. onChanged carries no detail, so a listener has to reload whatever
     * it shows. It fires after addTimelineEvent and deleteEvent, and whenever releaseDatabase or
     * resetState is called.
     */
    public interface Listener {
        public void onChanged();
    }

    /**
     * Null until initDb runs and never reset in this class. It also holds the two cached handles,
     * primaryDatabase and secondaryDatabase, that all reads and writes go through.
     */
    private TimelineDatabaseHelper mTimelineDb;
    /**
     * Only addListener and removeListener change this list, and they do so under the lock.
     * notifyListeners reads it without taking the lock itself.
     */
    private ArrayList<Listener> mCallBacks = new ArrayList<Listener>();
    /**
     * Kept exactly as passed to the constructor; it is not converted to the application context
     * here.
     */
    private Context mApplicationContext;

    /**
     * The context is used for opening the database, reading the excluded packages and checking
     * permissions.
     */
    public TimelineStore(Context context) {
        // Nothing is opened here, so initDb has to run before any read or write takes effect.
        mApplicationContext = context;
    }

    /**
     * Listeners run synchronously on the caller's thread, in the order they were added. When
     * called from a write, the lock is still held. A listener must not add or remove callbacks
     * from inside onChanged, because this loop iterates the list directly.
     */
    public void notifyListeners() {
        for (Listener callBack : mCallBacks) {
            if (callBack != null) {
                callBack.onChanged();
            }
        }
    }

    /**
     * The database is created only once. Later calls do nothing, so the listener passed to them is
     * never handed to TimelineDatabaseHelper.
     */
    public void initDb(TimelineDatabaseHelper.TimelineListener listener) {
        synchronized (this) {
            if (mTimelineDb == null) {
                mTimelineDb = new TimelineDatabaseHelper(mApplicationContext);
                // The listener is added before getWritableDatabase runs, so it is already
                // registered while the helper opens the database.
                if (listener != null) {
                    mTimelineDb.listeners.add(listener);
                }
                // This handle is opened once and reused: writableDatabase hands out this same
                // object, and getDatabase returns it to the bulk services.
                mTimelineDb.primaryDatabase = mTimelineDb.getWritableDatabase();
            }
        }
    }

    public SQLiteDatabase writableDatabase() {
        synchronized (this) {
            synchronized (this) {
                if (mTimelineDb != null) {
                    // Returns the cached handle as it is; each caller checks isOpen itself before
                    // using it.
                    return mTimelineDb.primaryDatabase;
                }
            }
        }

        // Reached only while initDb has not run yet.
        return null;
    }

    public SQLiteDatabase readableDatabase() {
        synchronized (this) {
            synchronized (this) {
                if (mTimelineDb != null) {
                    // The read handle is opened lazily on the first read and then kept in the
                    // helper for every later read.
                    if (mTimelineDb.secondaryDatabase == null) {
                        mTimelineDb.secondaryDatabase = mTimelineDb.getReadableDatabase();
                    }
                    return mTimelineDb.secondaryDatabase;
                }
            }
        }

        return null;
    }

    /** The database the bulk services (delete, backup) work on directly. */
    public SQLiteDatabase getDatabase() {
        // Null until initDb has run, exactly like writableDatabase.
        return writableDatabase();
    }

    /** Called when a bulk delete has finished: the listeners reload what it changed. */
    public void releaseDatabase() {
        notifyListeners();
    }

    /** Called when a backup has deleted what it saved: the listeners reload what it changed. */
    public void resetState() {
        notifyListeners();
    }

    /**
     * Null is ignored. Adding the same callback twice makes it fire twice per change, and each
     * removeListener call removes only one occurrence.
     */
    public void addListener(Listener callBack) {
        synchronized (this) {
            if (callBack != null) {
                mCallBacks.add(callBack);
            }
        }
    }

    public void removeListener(Listener callBack) {
        synchronized (this) {
            if (callBack != null) {
                mCallBacks.remove(callBack);
            }
        }
    }

    /**
     * Inserts one event in a single transaction: the main row first, then its detail under the
     * same _id. If initDb hasn't run or the handle is closed, nothing is inserted and no listener
     * runs.
     */
    public void addTimelineEvent(TimelineEvent event) {
        synchronized (this) {
            SQLiteDatabase wdb = writableDatabase();

            if (wdb != null && wdb.isOpen()) {
                wdb.beginTransaction();

                try {
                    ContentValues timelineValues = new ContentValues();
                    // Column names follow the schema's spelling, including _appLable, and must
                    // match the aliases that parseTimelineEvent reads back.
                    timelineValues.put("_packageName", event.packageName);
                    timelineValues.put("_appLable", event.appLabel);
                    timelineValues.put("_eventId", event.eventId);
                    timelineValues.put("_eventExtra", event.eventExtra);
                    timelineValues.put("_occurredDate", event.occurredDate);

                    //the new row's id is reused as the fts row's _id
                    long rowId = wdb.insertOrThrow("TimelineV2", null, timelineValues);

                    // insertOrThrow throws on failure, so this fts row is only attempted once the
                    // main row exists. Keying it by rowId is what lets the queries join on
                    // a._id=b._id.
                    ContentValues ftsvalues = new ContentValues();
                    ftsvalues.put("_id", rowId);
                    ftsvalues.put("_eventDetail", event.eventDetail);

                    wdb.insert("fts_TimelineV2", null, ftsvalues);

                    // If insertOrThrow threw, this line is skipped, and endTransaction in the
                    // finally block then rolls the insert back.
                    wdb.setTransactionSuccessful();
                    // Listeners run while the transaction is still open on this thread. An
                    // exception from one is caught below, and because the transaction is already
                    // marked successful, endTransaction still commits the event.
                    notifyListeners();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    wdb.endTransaction();
                }
            }
        }
    }

    /**
     * Deletes the TimelineV2 row with this _id and, if writing to storage is allowed, the file at
     * saveFilePath. Listeners are notified even when no row had that id, because delete then
     * returns 0 without throwing.
     */
    public void deleteEvent(String saveFilePath, int id) {
        synchronized (this) {
            SQLiteDatabase wdb = writableDatabase();

            // Without an open handle, neither the row nor the file is deleted. Below, granted is
            // true on releases before M; from M on, it is true only when WRITE_EXTERNAL_STORAGE
            // has not been denied.
            if (wdb != null && wdb.isOpen()){
                //check storage permission
                boolean granted = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                    && this.mApplicationContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                                        ? false :true);

                try {
                    // The int id is written straight into the clause, e.g. id 42 gives "_id = 42".
                    wdb.delete("TimelineV2", "_id = " + id, null);

                    //delete saved file
                    if (granted && saveFilePath != null && !saveFilePath.isEmpty()) {
                        (new File(saveFilePath)).delete();
                    }

                    // Reached only if the row delete did not throw. A failed file delete goes
                    // unreported, since the result of File.delete is not checked.
                    notifyListeners();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the stored total from the statistics row keyed "_com.zalnovia.timeline.allpackages".
     * Returns 0 if the database is not open, the row is missing or the query throws.
     */
    public int getTimelineEventCount() {
        synchronized (this) {
            int retVal = 0;

            try {
                SQLiteDatabase rdb = readableDatabase();
                if (rdb != null && rdb.isOpen()) {
                    Cursor cur;
                    cur = rdb.rawQuery("select _count from Timeline_statistics where _packageName='_com.zalnovia.timeline.allpackages'", null,null);
                    if (cur != null) {
                        // Only the first row is read, and column 0 is _count, the only selected
                        // column.
                        if (cur.getCount() > 0) {
                            cur.moveToFirst();
                            retVal = cur.getInt(0);
                        }

                        cur.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return retVal;
        }
    }

    /**
     * Stores each package's position in the list as its _listingOrder, e.g. [A, B, C] sets A to 0,
     * B to 1 and C to 2, which getTimelineStatistics then sorts by. A null or empty list does
     * nothing, and listeners are not notified.
     */
    public void saveListingOrder(List<AppStatistic> statisticArray) {
        synchronized (this) {
            if (statisticArray != null && statisticArray.size() > 0) {
                SQLiteDatabase wdb = writableDatabase();

                if (wdb != null && wdb.isOpen()) {
                    int i = 0;

                    // Each UPDATE runs on its own, with no transaction or catch. An SQL error
                    // therefore stops the loop and propagates to the caller, leaving the earlier
                    // rows already updated. A package with no statistics row matches nothing.
                    for (AppStatistic statistic : statisticArray) {
                        wdb.execSQL("UPDATE Timeline_statistics"
                                + " SET _listingOrder=" + i
                                + " WHERE _packageName=?",
                                new Object[]{statistic.packageName});
                        i++;
                    }
                }
            }
        }
    }

    /**
     * Swaps two packages' positions: with A at 2 and B at 5, moveListingOrder(2, 5, "A", "B")
     * gives A 5 and B 2. The caller supplies both current orders; they are not read from the
     * table, and listeners are not notified.
     */
    public void moveListingOrder(int listingOrderFrom, int listingOrderTo, String packageNameFrom, String packageNameTo) {
        synchronized (this) {
            SQLiteDatabase wdb = writableDatabase();

            if (wdb != null && wdb.isOpen()) {
                //swap both listing orders in one transaction
                wdb.beginTransaction();

                try {
                    wdb.execSQL("UPDATE Timeline_statistics"
                            + " SET _listingOrder=" + listingOrderTo
                            + " WHERE _packageName=?",
                            new Object[]{packageNameFrom});

                    wdb.execSQL("UPDATE Timeline_statistics"
                            + " SET _listingOrder=" + listingOrderFrom
                            + " WHERE _packageName=?",
                            new Object[]{packageNameTo});

                    // Reached only when both updates succeed. If the second one throws,
                    // endTransaction rolls the first back too.
                    wdb.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    wdb.endTransaction();
                }
            }
        }
    }

    /**
     * Lists one row per package from Timeline_statistics with its latest event's id and detail,
     * sorted by _listingOrder and then by label. Packages saved under ExcludingPackages are left
     * out.
     */
    public ArrayList<AppStatistic> getTimelineStatistics() {
        synchronized (this) {
            ArrayList<AppStatistic> retVal = new ArrayList<AppStatistic>();

            try {
                // The preference set is copied into a list so it can be walked by index. When the
                // key is absent, the empty default is used and no where clause is added.
                ArrayList<String> excludePackages = new ArrayList<String>(PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getStringSet("ExcludingPackages", new java.util.HashSet<String>()));
                String excludePackageStr = "";
                ArrayList<String> excludeArgs = new ArrayList<String>();
                if (excludePackages != null && excludePackages.size() > 0) {
                    //Build 'where' clause excluding packages
                    excludePackageStr = " where (";
                    // Two excluded packages give " where (a._packageName!=? and
                    // a._packageName!=?)", with excludeArgs in the same order as the placeholders.
                    for (int i = 0; i < excludePackages.size(); i++) {
                        String excPackage = excludePackages.get(i);
                        if (i > 0) {
                            excludePackageStr += " and ";
                        }

                        excludePackageStr += "a._packageName!=?";
                        excludeArgs.add(excPackage);
                    }

                    excludePackageStr += ")";
                }

                SQLiteDatabase rdb = readableDatabase();
                if (rdb != null && rdb.isOpen()) {
                    Cursor cur;
                    // Joining on both package and _lastOccurredDate picks the package's event at
                    // its latest date, and c supplies that event's detail. A package with no
                    // matching event is dropped, and two events at that same date give two rows
                    // for it.
                    String query = "select "
                            + "a._packageName as _packageName"
                            + ", a._appLable as _appLable"
                            + ", b._eventId as _eventId"
                            + ", c._eventDetail as _eventDetail"
                            + ", a._lastOccurredDate as _lastOccurredDate"
                            + ", a._count as _count"
                            + ", a._listingOrder as _listingOrder"
                            + " from "
                            + "Timeline_statistics AS a"
                            + " INNER JOIN "
                            + "TimelineV2 AS b"
                            + " ON (a._packageName=b._packageName and a._lastOccurredDate=b._occurredDate)"
                            + "INNER JOIN "
                            + "fts_TimelineV2 AS c"
                            + " ON (b._id=c._id)"
                            + excludePackageStr
                            + " order by a._listingOrder, a._appLable";

                    cur = rdb.rawQuery(query, excludeArgs.toArray(new String[0]), null);
                    if (cur != null) {
                        if (cur.getCount() > 0) {
                            cur.moveToFirst();
                            while (!cur.isAfterLast()) {
                                AppStatistic statistic = parseTimelineStatistic(cur);

                                retVal.add(statistic);
                                cur.moveToNext();
                            }
                        }

                        cur.close();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return retVal;
        }
    }

    /**
     * Returns the largest and the summed count of the listed packages, as {top, total}. The
     * all-packages row is left out so it does not inflate either count.
     */
    public int[] loadCounts(int statisticsMode) {
        int topCount = 0;
        int totalCount = 0;

        // Packages in ExcludingPackages are already gone from this list, so they count toward
        // neither value; counts of 5, 12 and 3 give {12, 20}.
        for (AppStatistic statistic : getTimelineStatistics()) {
            if (!statistic.packageName.equals("_com.zalnovia.timeline.allpackages")) {
                if (statistic.count > topCount) {
                    topCount = statistic.count;
                }
                totalCount = totalCount + statistic.count;
            }
        }

        return new int[]{topCount, totalCount};
    }

    /**
     * Pages events 50 at a time, newest first. With isEventSearch set, a keyword must equal
     * _eventId exactly; otherwise it can match any part of the detail. A positive afterDate keeps
     * only older events. With a keyword, packageName filters only when afterDate is positive;
     * otherwise every package is searched.
     */
    public ArrayList<TimelineEvent> getTimelineEvents(String packageName, String keyword, boolean isEventSearch, long afterDate, int rows) {
        synchronized (this) {
            String query;
            ArrayList<String> selectionArgs = new ArrayList<String>();
            if (keyword != null && keyword.isEmpty() == false) {
                if (isEventSearch) {
                    query = "SELECT a._id as _id, a._packageName as _packageName, a._appLable as _appLable, a._eventId as _eventId, a._eventExtra as _eventExtra, b._eventDetail as _eventDetail, a._occurredDate as _occurredDate FROM TimelineV2 AS a INNER JOIN fts_TimelineV2 AS b ON (a._id=b._id) WHERE a._eventId = ?";
                    selectionArgs.add(keyword);
                } else {
                    query = "SELECT a._id as _id, a._packageName as _packageName, a._appLable as _appLable, a._eventId as _eventId, a._eventExtra as _eventExtra, b._eventDetail as _eventDetail, a._occurredDate as _occurredDate FROM TimelineV2 AS a INNER JOIN fts_TimelineV2 AS b ON (a._id=b._id) WHERE b._eventDetail LIKE ?";
                    selectionArgs.add("%" + keyword + "%");
                }

                // packageName is dereferenced here, so it must not be null once afterDate is
                // positive. That NullPointerException is thrown before the try block below and
                // reaches the caller.
                if (afterDate > 0) {
                    if (packageName.equals("_com.zalnovia.timeline.allpackages") == false) {
                        query += " AND a._packageName=? AND a._occurredDate<" + afterDate;
                        selectionArgs.add(packageName);
                    } else {
                        query += " AND a._occurredDate<" + afterDate;
                    }
                }
            } else {
                if (afterDate > 0) {
                    if (packageName.equals("_com.zalnovia.timeline.allpackages") == false) {
                        query = "SELECT a._id as _id, a._packageName as _packageName, a._appLable as _appLable, a._eventId as _eventId, a._eventExtra as _eventExtra, b._eventDetail as _eventDetail, a._occurredDate as _occurredDate FROM TimelineV2 AS a INNER JOIN fts_TimelineV2 AS b ON (a._id=b._id) WHERE a._packageName=? AND a._occurredDate<" + afterDate;
                        selectionArgs.add(packageName);
                    } else {
                        query = "SELECT a._id as _id, a._packageName as _packageName, a._appLable as _appLable, a._eventId as _eventId, a._eventExtra as _eventExtra, b._eventDetail as _eventDetail, a._occurredDate as _occurredDate FROM TimelineV2 AS a INNER JOIN fts_TimelineV2 AS b ON (a._id=b._id) WHERE a._occurredDate<" + afterDate;
                    }
                } else {
                    // With neither a keyword nor a date, all packages are listed, and the
                    // condition keeps only rows with a positive date.
                    query = "SELECT a._id as _id, a._packageName as _packageName, a._appLable as _appLable, a._eventId as _eventId, a._eventExtra as _eventExtra, b._eventDetail as _eventDetail, a._occurredDate as _occurredDate FROM TimelineV2 AS a INNER JOIN fts_TimelineV2 AS b ON (a._id=b._id)" +
                            " WHERE a._occurredDate > 0";
                }
            }

            SQLiteDatabase rdb = readableDatabase();
            Cursor cur;

            // rows is a page number starting at 1: rows 1 gives offset 0, and rows 3 gives offset
            // 100.
            String limit = " limit 50 offset " + ((rows - 1) * 50);
            ArrayList<TimelineEvent> retVal = new ArrayList<TimelineEvent>();

            if (rdb != null) {
                try {
                    if (rdb.isOpen()) {
                        // The sort and limit are appended last, so they apply after every filter
                        // built above.
                        cur = rdb.rawQuery(query + " ORDER BY a._occurredDate desc" + limit, selectionArgs.toArray(new String[0]), null);
                        if (cur != null) {
                            if (cur.getCount() > 0) {
                                cur.moveToFirst();
                                while (!cur.isAfterLast()) {
                                    TimelineEvent event = parseTimelineEvent(cur);

                                    retVal.add(event);
                                    cur.moveToNext();
                                }
                            }

                            cur.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return retVal;
        }
    }

    /**
     * Pages the Category rows of one package, 50 at a time starting at page 1, latest date first.
     * The joins fetch the detail of the package's event whose date equals the category's
     * _lastOccurredDate. The match is by package and date, not by _eventId, and a category without
     * such an event is left out.
     */
    public ArrayList<TimelineCategory> getTimelineTypes(String packageName, int rows) {
        synchronized (this) {
            ArrayList<TimelineCategory> retVal = new ArrayList<TimelineCategory>();

            try {
                String limit = " limit 50 offset " + ((rows - 1) * 50);

                SQLiteDatabase rdb = readableDatabase();
                if (rdb != null && rdb.isOpen()) {
                    Cursor cur;
                    String query = "select "
                            + "a._packageName AS _packageName"
                            + ", a._eventId AS _eventId"
                            + ", a._count AS _count"
                            + ", a._lastOccurredDate AS _lastOccurredDate"
                            + ", c._eventDetail AS _eventDetail"
                            + " from "
                            + "Category AS a"
                            + " INNER JOIN "
                            + "TimelineV2 AS b"
                            + " ON (a._packageName=b._packageName and a._lastOccurredDate=b._occurredDate)"
                            + " INNER JOIN "
                            + "fts_TimelineV2 AS c"
                            + " ON (b._id=c._id)"
                            + " where a._packageName=?"
                            + " order by a._lastOccurredDate desc "
                            + limit;

                    cur = rdb.rawQuery(query, new String[]{packageName}, null);
                    if (cur != null) {
                        if (cur.getCount() > 0) {
                            cur.moveToFirst();
                            while (!cur.isAfterLast()) {
                                TimelineCategory category = parseTimelineCategory(cur);

                                retVal.add(category);
                                cur.moveToNext();
                            }
                        }

                        cur.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return retVal;
        }
    }

    /**
     * Uses the same paging and keyword matching as the overload with afterDate, but has no date
     * filter. Here the package filter applies whether or not a keyword is given, unless
     * packageName is the all-packages marker. packageName must not be null, because equals is
     * called on it.
     */
    public ArrayList<TimelineEvent> getTimelineEvents(String packageName, String keyword, boolean isEventSearch, int rows) {
        synchronized (this) {
            String query;
            ArrayList<String> selectionArgs = new ArrayList<String>();
            if (keyword != null && keyword.isEmpty() == false) {
                if (isEventSearch) {
                    query = "SELECT a._id as _id, a._packageName as _packageName, a._appLable as _appLable, a._eventId as _eventId, a._eventExtra as _eventExtra, b._eventDetail as _eventDetail, a._occurredDate as _occurredDate FROM TimelineV2 AS a INNER JOIN fts_TimelineV2 AS b ON (a._id=b._id) WHERE a._eventId = ?";
                    selectionArgs.add(keyword);
                } else {
                    query = "SELECT a._id as _id, a._packageName as _packageName, a._appLable as _appLable, a._eventId as _eventId, a._eventExtra as _eventExtra, b._eventDetail as _eventDetail, a._occurredDate as _occurredDate FROM TimelineV2 AS a INNER JOIN fts_TimelineV2 AS b ON (a._id=b._id) WHERE b._eventDetail LIKE ?";
                    selectionArgs.add("%" + keyword + "%");
                }

                if (packageName.equals("_com.zalnovia.timeline.allpackages") == false) {
                    query += " AND a._packageName=?";
                    selectionArgs.add(packageName);
                }
            } else {
                if (packageName.equals("_com.zalnovia.timeline.allpackages") == false) {
                    query = "SELECT a._id as _id, a._packageName as _packageName, a._appLable as _appLable, a._eventId as _eventId, a._eventExtra as _eventExtra, b._eventDetail as _eventDetail, a._occurredDate as _occurredDate FROM TimelineV2 AS a INNER JOIN fts_TimelineV2 AS b ON (a._id=b._id) WHERE a._packageName=?";
                    selectionArgs.add(packageName);
                } else {
                    // For all packages, this condition keeps only rows whose _packageName is
                    // neither empty nor NULL, since a comparison with NULL is never true.
                    query = "SELECT a._id as _id, a._packageName as _packageName, a._appLable as _appLable, a._eventId as _eventId, a._eventExtra as _eventExtra, b._eventDetail as _eventDetail, a._occurredDate as _occurredDate FROM TimelineV2 AS a INNER JOIN fts_TimelineV2 AS b ON (a._id=b._id)" +
                            " WHERE a._packageName != ''";
                }
            }

            SQLiteDatabase rdb = readableDatabase();
            Cursor cur;

            String limit = " limit 50 offset " + ((rows - 1) * 50);
            ArrayList<TimelineEvent> retVal = new ArrayList<TimelineEvent>();

            if (rdb != null) {
                try {
                    if (rdb.isOpen()) {
                        cur = rdb.rawQuery(query + " ORDER BY a._occurredDate desc" + limit, selectionArgs.toArray(new String[0]), null);
                        if (cur != null) {
                            if (cur.getCount() > 0) {
                                cur.moveToFirst();
                                while (!cur.isAfterLast()) {
                                    TimelineEvent event = parseTimelineEvent(cur);

                                    retVal.add(event);
                                    cur.moveToNext();
                                }
                            }

                            cur.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return retVal;
        }
    }

    /**
     * Pages the events of one package, or of all packages for the marker, that are older than
     * afterDate, 50 at a time from page 1, newest first. Unlike the keyword overload, afterDate is
     * applied whatever its value, and there is no keyword filter.
     */
    public ArrayList<TimelineEvent> getTimelineEvents(String packageName, long afterDate, int rows) {
        synchronized (this) {
            String query;
            ArrayList<String> selectionArgs = new ArrayList<String>();

            if (packageName.equals("_com.zalnovia.timeline.allpackages") == false) {
                query = "SELECT a._id as _id, a._packageName as _packageName, a._appLable as _appLable, a._eventId as _eventId, a._eventExtra as _eventExtra, b._eventDetail as _eventDetail, a._occurredDate as _occurredDate FROM TimelineV2 AS a INNER JOIN fts_TimelineV2 AS b ON (a._id=b._id) WHERE a._packageName=? AND a._occurredDate<" + afterDate;
                selectionArgs.add(packageName);
            } else {
                query = "SELECT a._id as _id, a._packageName as _packageName, a._appLable as _appLable, a._eventId as _eventId, a._eventExtra as _eventExtra, b._eventDetail as _eventDetail, a._occurredDate as _occurredDate FROM TimelineV2 AS a INNER JOIN fts_TimelineV2 AS b ON (a._id=b._id) WHERE a._occurredDate<" + afterDate;
            }

            SQLiteDatabase rdb = readableDatabase();
            Cursor cur;

            String limit = " limit 50 offset " + ((rows - 1) * 50);
            ArrayList<TimelineEvent> retVal = new ArrayList<TimelineEvent>();

            if (rdb != null) {
                try {
                    if (rdb.isOpen()) {
                        cur = rdb.rawQuery(query + " ORDER BY a._occurredDate desc" + limit, selectionArgs.toArray(new String[0]), null);
                        if (cur != null) {
                            if (cur.getCount() > 0) {
                                cur.moveToFirst();
                                while (!cur.isAfterLast()) {
                                    TimelineEvent event = parseTimelineEvent(cur);

                                    retVal.add(event);
                                    cur.moveToNext();
                                }
                            }

                            cur.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return retVal;
        }
    }

    /**
     * Maps the current cursor row by column name, so every query must alias its columns exactly as
     * named here. It only reads and never moves the cursor.
     */
    public TimelineEvent parseTimelineEvent(Cursor cur) {
        TimelineEvent event = new TimelineEvent();

        event.id = cur.getInt(cur.getColumnIndex("_id"));
        event.packageName = cur.getString(cur.getColumnIndex("_packageName"));
        event.appLabel = cur.getString(cur.getColumnIndex("_appLable"));
        event.eventId = cur.getString(cur.getColumnIndex("_eventId"));
        event.eventExtra = cur.getString(cur.getColumnIndex("_eventExtra"));
        event.eventDetail = cur.getString(cur.getColumnIndex("_eventDetail"));
        event.occurredDate = cur.getLong(cur.getColumnIndex("_occurredDate"));

        return event;
    }

    /**
     * Reads one getTimelineTypes row. _eventId goes into the category field, and _count and
     * _lastOccurredDate come from the Category table.
     */
    public TimelineCategory parseTimelineCategory(Cursor cur) {
        TimelineCategory category = new TimelineCategory();

        category.setPackageName(cur.getString(cur.getColumnIndex("_packageName")));
        category.setCategory(cur.getString(cur.getColumnIndex("_eventId")));
        category.setEventDetail(cur.getString(cur.getColumnIndex("_eventDetail")));
        category.setCount(cur.getInt(cur.getColumnIndex("_count")));
        category.setLastOccurredDate(cur.getLong(cur.getColumnIndex("_lastOccurredDate")));

        return category;
    }

    /**
     * Reads one getTimelineStatistics row. No _id is needed, so that query does not select one.
     */
    public AppStatistic parseTimelineStatistic(Cursor cur) {
        AppStatistic statistic = new AppStatistic();

        statistic.packageName = cur.getString(cur.getColumnIndex("_packageName"));
        statistic.appLabel = cur.getString(cur.getColumnIndex("_appLable"));
        statistic.count = cur.getInt(cur.getColumnIndex("_count"));
        statistic.lastOccurredDate = cur.getLong(cur.getColumnIndex("_lastOccurredDate"));
        statistic.eventId = cur.getString(cur.getColumnIndex("_eventId"));
        statistic.eventDetail = cur.getString(cur.getColumnIndex("_eventDetail"));
        statistic.listingOrder = cur.getInt(cur.getColumnIndex("_listingOrder"));

        return statistic;
    }

    /**
     * Word search with no date bound, since a date of 0 leaves out the date filter.
     */
    public ArrayList<TimelineEvent> getByWord(String packageName, String word, String subWord, boolean startWith, int from, int to) {
        return getByWordAndDate(packageName, word, subWord, startWith, 0, from, to);
    }

    /**
     * Date-bounded listing with no main word. subWord, if given, still narrows the detail, and
     * startWith has no effect while word is null.
     */
    public ArrayList<TimelineEvent> getByDate(String packageName, long date, String subWord, int from, int to) {
        return getByWordAndDate(packageName, null, subWord, false, date, from, to);
    }

    /**
     * Saved notifications of a package (every package for the all-packages marker), newest first,
     * 30 rows a page from page from up to page to. The detail starts with word when startWith is
     * set, else contains it, and contains subWord; a positive date keeps only rows before it.
     * Empty or null filters are left out.
     */
    public ArrayList<TimelineEvent> getByWordAndDate(String packageName, String word, String subWord, boolean startWith, long date, int from, int to) {
        synchronized (this) {
            // This always-present condition drops rows with a date of 0 or less, and it lets every
            // filter below be appended with AND.
            String query = "SELECT a._id as _id, a._packageName as _packageName, a._appLable as _appLable, a._eventId as _eventId, a._eventExtra as _eventExtra, b._eventDetail as _eventDetail, a._occurredDate as _occurredDate FROM TimelineV2 AS a INNER JOIN fts_TimelineV2 AS b ON (a._id=b._id) WHERE a._occurredDate > 0";
            ArrayList<String> selectionArgs = new ArrayList<String>();
            // equals is called on the constant, so a null packageName doesn't throw. It is then
            // bound as NULL, and a._packageName=NULL matches no row.
            if (!"_com.zalnovia.timeline.allpackages".equals(packageName)) {
                query += " AND a._packageName=?";
                selectionArgs.add(packageName);
            }
            if (word != null && !word.isEmpty()) {
                query += " AND b._eventDetail LIKE ?";
                // For the word "bus", startWith gives "bus%", so the detail must begin with it;
                // otherwise the pattern is "%bus%". LIKE also treats any % or _ inside word as
                // wildcards.
                selectionArgs.add((startWith ? "" : "%") + word + "%");
            }
            if (subWord != null && !subWord.isEmpty()) {
                query += " AND b._eventDetail LIKE ?";
                selectionArgs.add("%" + subWord + "%");
            }
            if (date > 0) {
                query += " AND a._occurredDate<?";
                selectionArgs.add(String.valueOf(date));
            }
            // Reads to - from pages of 30 rows, at least one, starting at zero-based page from.
            // For example, from 2 and to 5 give limit 90 offset 60, and from 4 and to 4 give limit
            // 30 offset 120.
            int pages = Math.max(to - from, 1);
            query += " ORDER BY a._occurredDate desc limit " + pages * 30 + " offset " + from * 30;

            ArrayList<TimelineEvent> retVal = new ArrayList<TimelineEvent>();
            SQLiteDatabase rdb = readableDatabase();
            if (rdb != null && rdb.isOpen()) {
                try {
                    Cursor cur = rdb.rawQuery(query, selectionArgs.toArray(new String[0]), null);
                    // A fresh cursor sits before its first row, so moveToNext alone steps through
                    // every row, and an empty result adds nothing.
                    while (cur.moveToNext()) {
                        retVal.add(parseTimelineEvent(cur));
                    }
                    cur.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return retVal;
        }
    }
}
