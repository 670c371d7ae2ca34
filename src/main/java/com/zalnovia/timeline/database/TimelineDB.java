/*
 * Keeps an event log in SQLite: a main event table, an FTS4 table for event detail text, and two
 * summary tables. Triggers update the summary tables on inserts into and deletes from the main
 * table, and a delete trigger also removes the matching FTS row. Callers construct the helper,
 * call initDb to register an open listener and force the open, then get handles from getWDatabase
 * or getRDatabase, which return null until an open, create or upgrade callback has set mDbOpened.
 * onCreate builds the current schema directly, while onUpgrade chains stepwise migration methods
 * from the stored version up to DATABASE_VERSION. A sentinel package row in the statistics table
 * carries totals across all packages.
 */
package com.zalnovia.timeline.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class TimelineDB extends SQLiteOpenHelper {

    /**
     * Main event table. Its name is also the prefix of the FTS table and of the _TEMP tables, and
     * it is the table every trigger here is attached to.
     */
    public static final String TABLE_NAME = "TimelineV2";
    public static final String ID = "_id";
    public static final String PACKAGE_NAME = "_packageName";
    /**
     * Column names are spliced exactly as spelled into every CREATE, trigger and migration string,
     * so changing one alters the on-disk schema and would no longer match existing files without a
     * migration step.
     */
    public static final String APP_LABLE = "_appLable";
    public static final String EVENT_ID = "_eventId";
    public static final String EVENT_EXTRA = "_eventExtra";
    public static final String EVENT_DETAIL = "_eventDetail";
    /**
     * Declared as "long", which SQLite gives numeric affinity, so event times compare numerically
     * in max() and in the index.
     */
    public static final String OCCURRED_DATE = "_occurredDate";
    /**
     * The platform passes this to onUpgrade as newVersion, so the branch for 7 is the one taken
     * when an older file is opened; raising it needs a matching new branch there.
     */
    private static final int DATABASE_VERSION = 7;
    private static final String DATABASE_NAME = "Timeline.db";
    /**
     * Source table that the migrations out of schema version 1 copy every row from into
     * TABLE_NAME, keeping the same _id values.
     */
    public static final String OLD_TABLE_NAME = "Timeline";

    /**
     * Detail text is the only nullable column because the migrations copy it into the FTS table
     * and then set it to NULL here. AUTOINCREMENT means an _id is not reused after its row is
     * deleted.
     */
    public static final String CREATE_TABLE = "create table " + TABLE_NAME + " (" + ID + " integer primary key" +
            " autoincrement, " + PACKAGE_NAME + " varchar(255) not null, " + APP_LABLE + " varchar(" +
            "255) not null, " + EVENT_ID + " varchar(255) not null, " + EVENT_EXTRA + " varchar(255" +
            ") not null, " + EVENT_DETAIL + " text, " + OCCURRED_DATE + " long not null);";
    /**
     * Same column layout as CREATE_TABLE under a _TEMP suffix, matching the _TEMP triggers below
     * that fire on inserts into that table.
     */
    public static final String CREATE_TABLE_TEMP = "create table " + TABLE_NAME + "_TEMP (" + ID + " integer primary key" +
            " autoincrement, " + PACKAGE_NAME + " varchar(255) not null, " + APP_LABLE + " varchar(" +
            "255) not null, " + EVENT_ID + " varchar(255) not null, " + EVENT_EXTRA + " varchar(255" +
            ") not null, " + EVENT_DETAIL + " text, " + OCCURRED_DATE + " long not null);";
    /**
     * Composite index on package then occurred date, matching the "package = ..." lookups with
     * count and max(date) in the triggers and in calculateStatistics.
     */
    public static final String CREATE_INDEX = "create index idxToSearchTimeline  ON " + TABLE_NAME + " (" + PACKAGE_NAME + ", " + OCCURRED_DATE + ");";
    /**
     * Shares the index name idxToSearchTimeline with CREATE_INDEX, so only one of the two can
     * exist at a time and the other must be dropped first, as the migration steps do before
     * creating an index.
     */
    public static final String CREATE_INDEX_V5 = "create index idxToSearchTimeline  ON " + TABLE_NAME + " (" + PACKAGE_NAME + ", " + EVENT_ID + ", " + OCCURRED_DATE + ");";
    public static final String FTS_TABLE_NAME = "fts_" + TABLE_NAME;
    /**
     * FTS4 table pairing each event's _id with its detail text; _id here is an ordinary FTS
     * column, not the rowid, so the delete trigger matches on it by value.
     */
    public static final String CREATE_FTS_TABLE = "create virtual table " + FTS_TABLE_NAME + " USING fts4 (tokenize=unicode61, " + ID + ", " + EVENT_DETAIL + ")";
    public static final String CREATE_FTS_TABLE_TEMP = "create virtual table " + FTS_TABLE_NAME + "_TEMP USING fts4 (tokenize=unicode61, " + ID + ", " + EVENT_DETAIL + ")";
    /**
     * Same column set as CREATE_FTS_TABLE, so either variant accepts the same INSERT ... SELECT of
     * _id and detail used in the migrations.
     */
    public static final String CREATE_FTS_TABLE_FOR_KITKAT = "create virtual table " + FTS_TABLE_NAME + " USING fts4 (tokenize=porter, " + ID + ", " + EVENT_DETAIL + ")";
    public static final String CREATE_FTS_TABLE_FOR_KITKAT_TEMP = "create virtual table " + FTS_TABLE_NAME + "_TEMP USING fts4 (tokenize=porter, " + ID + ", " + EVENT_DETAIL + ")";
    /**
     * Only deletion is mirrored into the FTS table. No trigger in this class inserts into it; the
     * migrations fill it with an INSERT ... SELECT from the main table.
     */
    public static final String CREATE_DELETE_FTS_TRIGGER = "create trigger delete_fts after delete on " + TABLE_NAME + " for each row begin delete from " + FTS_TABLE_NAME + " where " + ID + " = old." + ID + "; end;";

    /**
     * Summary per package and event id pair. The pair is the primary key, so REPLACE INTO in the
     * insert trigger overwrites a pair's row rather than adding a second one.
     */
    public static final String CATEGORY_TABLE_NAME = "Category";
    public static final String LAST_OCCURRED_DATE = "_lastOccurredDate";
    public static final String COUNT = "_count";
    public static final String CREATE_CATEGORY_TABLE = "create table " + CATEGORY_TABLE_NAME + " ("
            + PACKAGE_NAME + " varchar(255) not null, "
            + EVENT_ID + " varchar(255) not null, "
            + LAST_OCCURRED_DATE + " long not null default 0, "
            + COUNT + " integer default 0, "
            + "PRIMARY KEY"
            + " ("+ PACKAGE_NAME + ", "+EVENT_ID+")"
            + ");";
    public static final String CREATE_CATEGORY_TABLE_TEMP = "create table " + CATEGORY_TABLE_NAME + "_TEMP ("
            + PACKAGE_NAME + " varchar(255) not null, "
            + EVENT_ID + " varchar(255) not null, "
            + LAST_OCCURRED_DATE + " long not null default 0, "
            + COUNT + " integer default 0, "
            + "PRIMARY KEY"
            + " ("+ PACKAGE_NAME + ", "+EVENT_ID+")"
            + ");";
    /**
     * Index names are global to the database, which is why migrations drop idxToSearchCategory
     * before recreating it.
     */
    public static final String CREATE_CATEGORY_INDEX = "create index idxToSearchCategory  ON "+ CATEGORY_TABLE_NAME
            +" ("+PACKAGE_NAME+", "+LAST_OCCURRED_DATE+");";

    /**
     * Fires after a main-table delete when the removed row is not the sentinel package and has a
     * non-empty event id. The count runs after the row is gone, so 0 means the pair's last row was
     * removed and its category row is deleted. Example: pair (p, e) had one row; deleting it
     * leaves count 0 and removes the category row.
     */
    public static final String CREATE_UPDATE_CATEGORY_TRIGGER1 = "create trigger update_category1 after delete on "
            + TABLE_NAME + " for each row when (old."+PACKAGE_NAME+" is not '_com.zalnovia.timeline.allpackages')"
            + " and (old."+EVENT_ID+" is not '')"
            + " and ((select count("+PACKAGE_NAME+") from "+TABLE_NAME+ " where "
            + PACKAGE_NAME+" = old."+PACKAGE_NAME+" and "+EVENT_ID+" = old."+EVENT_ID+") = 0)"
            + " begin delete from "+CATEGORY_TABLE_NAME+" where "+PACKAGE_NAME+" = old."+PACKAGE_NAME
            +" and "+EVENT_ID+" = old."+EVENT_ID+"; end;";

    /**
     * Complement of update_category1: when rows of the pair remain, its count drops by one and its
     * last occurred date is left as it was. Example: count 3 with three rows, delete one, two
     * remain and the count becomes 2.
     */
    public static final String CREATE_UPDATE_CATEGORY_TRIGGER2 = "create trigger update_category2 after delete on "
            + TABLE_NAME + " for each row when (old."+PACKAGE_NAME+" is not '_com.zalnovia.timeline.allpackages')"
            + " and (old."+EVENT_ID+" is not '')"
            + " and ((select count("+PACKAGE_NAME+") from "+TABLE_NAME+ " where "
            + PACKAGE_NAME+" = old."+PACKAGE_NAME+" and "+EVENT_ID+" = old."+EVENT_ID+") > 0)"
            + " begin update "+CATEGORY_TABLE_NAME+" set "+COUNT+" = "+COUNT+" - 1 where "
            +PACKAGE_NAME+" = old."+PACKAGE_NAME
            +" and "+EVENT_ID+" = old."+EVENT_ID+"; end;";

    /**
     * Same condition as CREATE_UPDATE_CATEGORY_TRIGGER2, and it also resets the last date to the
     * max date among the pair's remaining rows. Both create a trigger named update_category2, so
     * the old one must be dropped first, as upgradeFromV6ToV7 does. Example: pair rows at 100 and
     * 300, deleting the 300 row leaves last date 100.
     */
    public static final String CREATE_UPDATE_CATEGORY_TRIGGER2_V2 = "create trigger update_category2 after delete on "
            + TABLE_NAME + " for each row when (old."+PACKAGE_NAME+" is not '_com.zalnovia.timeline.allpackages')"
            + " and (old."+EVENT_ID+" is not '')"
            + " and ((select count("+PACKAGE_NAME+") from "+TABLE_NAME+ " where "
            + PACKAGE_NAME+" = old."+PACKAGE_NAME+" and "+EVENT_ID+" = old."+EVENT_ID+") > 0)"
            + " begin update "+CATEGORY_TABLE_NAME+" set "+COUNT+" = "+COUNT+" - 1,"
            +" "+LAST_OCCURRED_DATE+" = (select max("+OCCURRED_DATE+") from "+TABLE_NAME
            +" where "+PACKAGE_NAME+"=old."+PACKAGE_NAME+" and "+EVENT_ID+" = old."+EVENT_ID+")"
            +" where "+PACKAGE_NAME+" = old."+PACKAGE_NAME
            +" and "+EVENT_ID+" = old."+EVENT_ID+"; end;";

    /**
     * Skips rows with an empty event id. The REPLACE's values are computed before the existing row
     * is replaced, so the subquery reads the old count: an existing 4 becomes 5, and a new pair
     * starts at 1. The last date is set to the inserted row's date even when it is older than the
     * stored one.
     */
    public static final String CREATE_INSERT_CATEGORY_TRIGGER = "create trigger insert_category after insert on "
            + TABLE_NAME + " for each row when (new."+EVENT_ID+" is not '')"
            + " begin replace into " + CATEGORY_TABLE_NAME + " ("
            + PACKAGE_NAME+", "+EVENT_ID+", "+LAST_OCCURRED_DATE+", "+COUNT+")"
            + " values (new."+PACKAGE_NAME
            +", new."+EVENT_ID
            +", new."+OCCURRED_DATE
            +", (select case when"
            + " exists(select "+COUNT+" as newCount from "+CATEGORY_TABLE_NAME
            + " where "+PACKAGE_NAME+" = new."+PACKAGE_NAME+" and "+EVENT_ID+" = new."+EVENT_ID
            +") then"
            + " (select "+COUNT+"+1 as newCount from "+CATEGORY_TABLE_NAME
            + " where "+PACKAGE_NAME+" = new."+PACKAGE_NAME+" and "+EVENT_ID+" = new."+EVENT_ID
            +")"
            + " else 1 end));"
            + " end;";
    /**
     * Like insert_category, but it fires on the _TEMP main table and reads and writes the _TEMP
     * category table.
     */
    public static final String CREATE_INSERT_CATEGORY_TRIGGER_TEMP = "create trigger insert_category_temp after insert on "
            + TABLE_NAME + "_TEMP for each row when (new."+EVENT_ID+" is not '')"
            + " begin replace into " + CATEGORY_TABLE_NAME + "_TEMP (" + PACKAGE_NAME+", "+EVENT_ID+", "+LAST_OCCURRED_DATE+", "+COUNT+")"
            + " values (new."+PACKAGE_NAME+", new."+EVENT_ID+", new."+OCCURRED_DATE+", (select case when"
            + " exists(select "+COUNT+" as newCount from "+CATEGORY_TABLE_NAME+"_TEMP where "+PACKAGE_NAME
            +" = new."+PACKAGE_NAME+" and "+EVENT_ID+" = new."+EVENT_ID+") then"
            + " (select "+COUNT+"+1 as newCount from "+CATEGORY_TABLE_NAME+"_TEMP where "+PACKAGE_NAME
            +" = new."+PACKAGE_NAME+" and "+EVENT_ID+" = new."+EVENT_ID+")"
            + " else 1 end));"
            + " end;";

    /**
     * Default listing order for a package's statistics row, and the fallback the insert trigger
     * uses for a package without a row; the sentinel row gets 0 instead.
     */
    public static final int MAX_LISTING_ORDER_VALUE = 999999;

    /**
     * One row per package plus the sentinel totals row. The package name is the primary key, so
     * REPLACE INTO swaps out a package's row instead of adding a second one.
     */
    public static final String STATISTICS_TABLE_NAME = "Timeline_statistics";
    public static final String LISTING_ORDER = "_listingOrder";
    public static final String CREATE_STATISTICS_TABLE = "create table " + STATISTICS_TABLE_NAME + " ("
            + PACKAGE_NAME + " varchar(255) primary key not null, "
            + APP_LABLE + " varchar(255) not null default '', "
            + LAST_OCCURRED_DATE + " long not null default 0, "
            + COUNT + " integer default 0, "
            + LISTING_ORDER + " integer default "+ MAX_LISTING_ORDER_VALUE + ");";
    public static final String CREATE_STATISTICS_TABLE_TEMP = "create table " + STATISTICS_TABLE_NAME + "_TEMP ("
            + PACKAGE_NAME + " varchar(255) primary key not null, "
            + APP_LABLE + " varchar(255) not null default '', "
            + LAST_OCCURRED_DATE + " long not null default 0, "
            + COUNT + " integer default 0, "
            + LISTING_ORDER + " integer default "+ MAX_LISTING_ORDER_VALUE + ");";
    /**
     * Index on app label only. Like the other index names it is global to the database, so
     * migrations drop idxToSearchStatistics before creating it on a rebuilt table.
     */
    public static final String CREATE_STATISTICS_TABLE_INDEX = "create index idxToSearchStatistics  ON "
            + STATISTICS_TABLE_NAME
            +"  ("+APP_LABLE+");";
    /**
     * Creates the sentinel totals row with listing order 0; its count and last date start at the
     * column defaults of 0. The insert trigger only UPDATEs this row, so it must exist before
     * events are inserted or no totals are kept.
     */
    public static final String INSERT_DEFAULT_STATISTICS = "insert into " + STATISTICS_TABLE_NAME + " ("
            + PACKAGE_NAME + ", " + LISTING_ORDER + ")"
            + " values ('_com.zalnovia.timeline.allpackages', 0)";
    public static final String INSERT_DEFAULT_STATISTICS_TEMP = "insert into " + STATISTICS_TABLE_NAME + "_TEMP ("
            + PACKAGE_NAME + ", " + LISTING_ORDER + ")"
            + " values ('_com.zalnovia.timeline.allpackages', 0)";
    /**
     * Fires when the deleted row is not the sentinel package and no rows of its package remain. It
     * removes that package's statistics row and decrements the sentinel count. Example: package p
     * had one row; deleting it drops p's row and the sentinel goes from 10 to 9.
     */
    public static final String CREATE_UPDATE_STATISTICS1_TRIGGER = "create trigger update_statistics1 after delete on "
            + TABLE_NAME + " for each row when (old."+PACKAGE_NAME+" is not '_com.zalnovia.timeline.allpackages')"
            + " and ((select count("+ID+") from "+TABLE_NAME+ " where "
            + PACKAGE_NAME+" = old."+PACKAGE_NAME+") = 0)"
            + " begin delete from "+STATISTICS_TABLE_NAME+" where "+PACKAGE_NAME+" = old."+PACKAGE_NAME+"; update "
            +STATISTICS_TABLE_NAME+" set "+COUNT+" = "+COUNT+" - 1"
            +" where "+PACKAGE_NAME+" = '_com.zalnovia.timeline.allpackages'; end;";
    /**
     * As update_statistics1, and it also sets the sentinel's last date to the max occurred date
     * over the whole main table after the delete.
     */
    public static final String CREATE_UPDATE_STATISTICS1_TRIGGER_V2 = "create trigger update_statistics1 after delete on "
            + TABLE_NAME + " for each row when (old."+PACKAGE_NAME+" is not '_com.zalnovia.timeline.allpackages')"
            + " and ((select count("+ID+") from "+TABLE_NAME+ " where "
            + PACKAGE_NAME+" = old."+PACKAGE_NAME+") = 0)"
            + " begin delete from "+STATISTICS_TABLE_NAME
            +" where "+PACKAGE_NAME+" = old."+PACKAGE_NAME+"; update "+STATISTICS_TABLE_NAME
            +" set "+COUNT+" = "+COUNT+" - 1, "+LAST_OCCURRED_DATE+" = (select max("+OCCURRED_DATE+") from "+TABLE_NAME+")"
            +" where "+PACKAGE_NAME+" = '_com.zalnovia.timeline.allpackages'; end;";
    /**
     * Complement of update_statistics1 for packages with rows left: it decrements both the package
     * count and the sentinel count, leaving both last dates unchanged.
     */
    public static final String CREATE_UPDATE_STATISTICS2_TRIGGER = "create trigger update_statistics2 after delete on "
            + TABLE_NAME + " for each row when (old."+PACKAGE_NAME+" is not '_com.zalnovia.timeline.allpackages')"
            + " and ((select count("+ID+") from "+ TABLE_NAME+" where "
            + PACKAGE_NAME+" = old."+PACKAGE_NAME+") > 0)"
            + " begin update "+STATISTICS_TABLE_NAME+" set "+COUNT+" = "+COUNT+" - 1"
            +" where "+PACKAGE_NAME+" = old."+PACKAGE_NAME+"; update "
            +STATISTICS_TABLE_NAME+" set "+COUNT+" = "+COUNT+" - 1"
            +" where "+PACKAGE_NAME+" = '_com.zalnovia.timeline.allpackages'; end;";
    /**
     * Same condition as update_statistics2, and it also recomputes the package's last date from
     * its remaining rows and the sentinel's from the whole table. Example: p has rows at 50 and 80
     * and the newest row overall is at 90; deleting p's 80 row gives p last date 50 and the
     * sentinel last date 90.
     */
    public static final String CREATE_UPDATE_STATISTICS2_TRIGGER_V2 = "create trigger update_statistics2 after delete on "
            + TABLE_NAME + " for each row when (old."+PACKAGE_NAME+" is not '_com.zalnovia.timeline.allpackages')"
            + " and ((select count("+ID+") from "+ TABLE_NAME+" where "
            + PACKAGE_NAME+" = old."+PACKAGE_NAME+") > 0)"
            + " begin update "+STATISTICS_TABLE_NAME+" set "+COUNT+" = "+COUNT+" - 1,"
            +" "+LAST_OCCURRED_DATE+" = (select max("+OCCURRED_DATE+") from "+TABLE_NAME+" where "+PACKAGE_NAME+" = old."+PACKAGE_NAME+")"
            +" where "+PACKAGE_NAME+" = old."+PACKAGE_NAME+"; update "
            +STATISTICS_TABLE_NAME+" set "+COUNT+" = "+COUNT+" - 1,"
            +" "+LAST_OCCURRED_DATE+" = (select max("+OCCURRED_DATE+") from "+TABLE_NAME+")"
            +" where "+PACKAGE_NAME+" = '_com.zalnovia.timeline.allpackages'; end;";
    /**
     * Unconditional variant: every delete decrements the package's count and the sentinel's, with
     * no removal of empty package rows and no date refresh. Its name differs from
     * update_statistics1 and update_statistics2, so it can exist beside them, which is why
     * upgradeFromV6ToV7 drops all three names.
     */
    public static final String CREATE_UPDATE_STATISTICS_TRIGGER = "create trigger update_statistics after delete on " + TABLE_NAME + " for each row"
            + " begin update " + STATISTICS_TABLE_NAME + " set " + COUNT + " = " + COUNT + " - 1 where " + PACKAGE_NAME
            + " = old." + PACKAGE_NAME + ";"
            + " update " + STATISTICS_TABLE_NAME + " set " + COUNT + " = " + COUNT + " - 1 where " + PACKAGE_NAME
            + " = '_com.zalnovia.timeline.allpackages'; end;";
    /**
     * Runs on every insert. The REPLACE takes the label and last date from the new row. It
     * recounts the package's rows, and the new row is included because the trigger fires after the
     * insert. It keeps any existing listing order and uses MAX_LISTING_ORDER_VALUE for a new
     * package. The sentinel then gains one and takes the new row's date. Example: p has 2 rows and
     * order 5; a third insert gives count 3 and order 5.
     */
    public static final String CREATE_INSERT_STATISTICS_TRIGGER = "create trigger insert_statistics after insert on "
            + TABLE_NAME + " for each row begin replace into " + STATISTICS_TABLE_NAME + " ("
            + PACKAGE_NAME+", "+APP_LABLE+", "+LAST_OCCURRED_DATE+", "+COUNT+", "+LISTING_ORDER+")"
            + " values (new."+PACKAGE_NAME
            +", new."+APP_LABLE
            +", new."+OCCURRED_DATE
            +", (select count("+ID+") from "+ TABLE_NAME+" where "
            + PACKAGE_NAME+" = new."+PACKAGE_NAME+")"
            +" , (select case when"
            + " exists(select "+LISTING_ORDER+" from "+ STATISTICS_TABLE_NAME+" where "
            + PACKAGE_NAME+"=new."+PACKAGE_NAME
            +") then"
            + " (select "+LISTING_ORDER+" from "+ STATISTICS_TABLE_NAME
            +" where "+ PACKAGE_NAME+"=new."+PACKAGE_NAME
            +") else " + MAX_LISTING_ORDER_VALUE + " end));"
            + " update "+STATISTICS_TABLE_NAME+" set "+COUNT+" = "+COUNT+" + 1, "
            + LAST_OCCURRED_DATE+" = new."+OCCURRED_DATE+" where "+PACKAGE_NAME
            +" = '_com.zalnovia.timeline.allpackages'; end;";
    /**
     * _TEMP counterpart that leaves out the listing order column, so rows it writes take the _TEMP
     * table's default listing order.
     */
    public static final String CREATE_INSERT_STATISTICS_TRIGGER_TEMP = "create trigger insert_statistics_temp after insert on "
            + TABLE_NAME + "_TEMP for each row begin replace into " + STATISTICS_TABLE_NAME + "_TEMP (" + PACKAGE_NAME+", "
            +APP_LABLE+", "+LAST_OCCURRED_DATE+", "+COUNT+")"
            + " values (new."+PACKAGE_NAME+", new."+APP_LABLE+", new."+OCCURRED_DATE+", (select count("
            +ID+") from "+ TABLE_NAME+"_TEMP where "
            + PACKAGE_NAME+" = new."+PACKAGE_NAME+"));"
            + " update "+STATISTICS_TABLE_NAME+"_TEMP set "+COUNT+" = "+COUNT+" + 1, "
            + LAST_OCCURRED_DATE+" = new."+OCCURRED_DATE+" where "+PACKAGE_NAME
            +" = '_com.zalnovia.timeline.allpackages'; end;";

    /** containers */

    // Database open/upgrade helper
    private Context mContext;
    /**
     * Set by initDb; getWDatabase calls getWritableDatabase again only while this is still null.
     */
    private SQLiteDatabase mWritableDatabase;
    /**
     * Filled on the first getRDatabase call after the open flag is set, then reused.
     */
    private SQLiteDatabase mReadableDatabase;
    /**
     * When true, onOpen runs a scratch insert workload and an extra listener notification before
     * its usual one.
     */
    private boolean mThisIsJustForTest = false;
    /**
     * Iterated with for-each in onCreate, onUpgrade and onOpen, so a listener that calls initDb or
     * removeDbOpenListener from inside a callback changes the list during iteration and gets
     * ConcurrentModificationException.
     */
    private ArrayList<TimelineDbOpenListener> mListeners = new ArrayList<>();

    /**
     * onTimelineDBUpgrading fires at the start of onUpgrade before any migration step.
     * onTimelineDBOpened fires when onCreate, onUpgrade or onOpen finishes, so one open can
     * deliver it more than once: onCreate or onUpgrade is followed by onOpen.
     */
    public interface TimelineDbOpenListener {
        public void onTimelineDBOpened();
        public void onTimelineDBUpgrading();
    }

    /** status */
    public boolean mDbOpened = false;

    /** constructor */

    public TimelineDB(Context context) {
        // The null cursor factory selects the default cursors; the file name and version given
        // here decide whether the platform calls onCreate, onUpgrade or onDowngrade on first open.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Kept so onUpgrade can read the default SharedPreferences.
        mContext = context;
    }

    /** methods */

    public void initDb(TimelineDbOpenListener loadDbListener) {
        // A null listener is not registered, but the database is still opened below.
        if (loadDbListener!=null) {
            // Added before the open so this listener receives the callbacks fired during it.
            mListeners.add(loadDbListener);
        }
        // Forces the platform open on the calling thread: onConfigure, then onCreate, onUpgrade or
        // onDowngrade if needed, then onOpen, any of which can do schema and data work.
        mWritableDatabase = this.getWritableDatabase();
    }

    /**
     * Returns null until an open callback has set mDbOpened, so callers must handle null before
     * initDb has run; after that it returns the cached writable handle.
     */
    public SQLiteDatabase getWDatabase() {
        if (mDbOpened) {
            if (mWritableDatabase==null) {
                mWritableDatabase = this.getWritableDatabase();
            }
            return mWritableDatabase;
        } else {
            return null;
        }
    }

    /**
     * Same gate as getWDatabase; the readable handle is fetched once and cached.
     */
    public SQLiteDatabase getRDatabase() {
        if (mDbOpened) {
            if (mReadableDatabase==null) {
                mReadableDatabase = this.getReadableDatabase();
            }
            return mReadableDatabase;
        } else {
            return null;
        }
    }

    /**
     * Null is ignored, and removing a listener that is not registered has no effect.
     */
    public void removeDbOpenListener(TimelineDbOpenListener loadDbListener) {
        if (loadDbListener!=null) {
            mListeners.remove(loadDbListener);
        }
    }

    /** database open/upgrade helpers */

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Created first because the index, the category and statistics triggers, and the FTS
        // delete trigger all name this table.
        db.execSQL(CREATE_TABLE);
        db.execSQL(CREATE_INDEX);

        // Category table related
        db.execSQL(CREATE_CATEGORY_TABLE);
        db.execSQL(CREATE_CATEGORY_INDEX);
        // All three category triggers are attached to the main table; update_category2 is created
        // in its V2 form, which also refreshes the last date.
        db.execSQL(CREATE_UPDATE_CATEGORY_TRIGGER1);
        db.execSQL(CREATE_UPDATE_CATEGORY_TRIGGER2_V2);
        db.execSQL(CREATE_INSERT_CATEGORY_TRIGGER);

        // Statistics table related
        db.execSQL(CREATE_STATISTICS_TABLE);
        // Must exist before the sentinel insert below and before any event insert fires
        // insert_statistics.
        db.execSQL(CREATE_STATISTICS_TABLE_INDEX);

        // unicode61 tokenizer on Lollipop and later, porter before
        if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.LOLLIPOP) {
            db.execSQL(CREATE_FTS_TABLE_FOR_KITKAT);
        } else {
            db.execSQL(CREATE_FTS_TABLE);
        }
        // For FTS table
        db.execSQL(CREATE_DELETE_FTS_TRIGGER);
        // The statistics delete triggers use the same V2 definitions that upgradeFromV6ToV7
        // installs, so new files and upgraded files end with matching triggers.
        db.execSQL(CREATE_UPDATE_STATISTICS1_TRIGGER_V2);
        db.execSQL(CREATE_UPDATE_STATISTICS2_TRIGGER_V2);
        db.execSQL(CREATE_INSERT_STATISTICS_TRIGGER);
        // Insert default values
        db.execSQL(INSERT_DEFAULT_STATISTICS);

        // onCreate runs inside the platform open, before getWritableDatabase returns; onOpen
        // follows and notifies listeners again.
        mDbOpened = true;
        for (TimelineDbOpenListener listener : mListeners) {
            listener.onTimelineDBOpened();
        }

    }

    @Override
    public void onOpen(SQLiteDatabase db) {

        // Test path: creates a scratch table, fills it with 10000 single-row inserts, drops it,
        // then notifies listeners once more than the regular path below.
        if (mThisIsJustForTest) {
            db.execSQL("create table temp_table (_name varchar(255) not null, _value integer not null)");
            for (int i=0; i<10000; i++) {
                db.execSQL("insert into temp_table (_name, _value) values ('test', 1)");
            }
            db.execSQL("drop table if exists temp_table");

            if (mListeners.size()>0) {
                for (TimelineDbOpenListener listener : mListeners) {
                    listener.onTimelineDBOpened();
                }
            }
        }

        // Reached on every successful open, including right after onCreate or onUpgrade, so every
        // open produces at least this notification.
        mDbOpened = true;
        for (TimelineDbOpenListener listener : mListeners) {
            listener.onTimelineDBOpened();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Listeners hear about the upgrade before the preference change and before any schema step
        // runs.
        if (mListeners.size()>0) {
            for (TimelineDbOpenListener listener : mListeners) {
                listener.onTimelineDBUpgrading();
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Files at schema version 4 or older get NEED_PREV_DATA_SYNC set unless PREV_DATA_SYNCED
        // is already true. apply() updates the in-memory preferences at once and writes to disk in
        // the background.
        if (oldVersion<=4) {
            if (!prefs.getBoolean("PREV_DATA_SYNCED", false)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("NEED_PREV_DATA_SYNC", true);
                editor.apply();
            }
        }

        // Dispatches on the target version and runs the steps in order from the old one, each step
        // assuming the schema the previous one left. With DATABASE_VERSION at 7 the last branch is
        // the one taken: oldVersion 3 runs upgradeFromV2ToV4, upgradeFromV4ToV5, upgradeFromV5ToV6
        // and upgradeFromV6ToV7, and oldVersion 6 runs only upgradeFromV6ToV7.
        if (newVersion==2) {
            upgradeToV2(db);
        } else if (newVersion==3) {
            // Version 1 data still needs the table rebuild before the FTS delete trigger can be
            // added.
            if (oldVersion==1) {
                upgradeToV2(db);
            }
            upgradeToV3(db);
        } else if (newVersion==4) {
            if (oldVersion==1) {
                upgradeFromV1ToV4(db);
            } else {
                upgradeFromV2ToV4(db);
            }
        } else if (newVersion==5) {
            if (oldVersion==1) {
                upgradeFromV1ToV4(db);
                upgradeFromV4ToV5(db);
            } else if (oldVersion<4) {
                upgradeFromV2ToV4(db);
                upgradeFromV4ToV5(db);
            } else {
                upgradeFromV4ToV5(db);
            }
        } else if (newVersion==6) {
            if (oldVersion==1) {
                upgradeFromV1ToV4(db);
                upgradeFromV4ToV5(db);
                upgradeFromV5ToV6(db);
            } else if (oldVersion<4) {
                upgradeFromV2ToV4(db);
                upgradeFromV4ToV5(db);
                upgradeFromV5ToV6(db);
            } else if (oldVersion<5) {
                upgradeFromV4ToV5(db);
                upgradeFromV5ToV6(db);
            } else {
                upgradeFromV5ToV6(db);
            }
        } else if (newVersion==7) {
            // Version 1 rows still live in OLD_TABLE_NAME, so this path takes the combined
            // rebuild-and-copy step instead of upgradeFromV2ToV4.
            if (oldVersion==1) {
                upgradeFromV1ToV4(db);
                upgradeFromV4ToV5(db);
                upgradeFromV5ToV6(db);
                upgradeFromV6ToV7(db);
            } else if (oldVersion<4) {
                upgradeFromV2ToV4(db);
                upgradeFromV4ToV5(db);
                upgradeFromV5ToV6(db);
                upgradeFromV6ToV7(db);
            } else if (oldVersion<5) {
                upgradeFromV4ToV5(db);
                upgradeFromV5ToV6(db);
                upgradeFromV6ToV7(db);
            } else if (oldVersion<6) {
                upgradeFromV5ToV6(db);
                upgradeFromV6ToV7(db);
            } else {
                upgradeFromV6ToV7(db);
            }
        }

        // Set after all steps whatever their outcome, because each step catches its own
        // exceptions; listeners hear onTimelineDBOpened even when a step's transaction rolled
        // back.
        mDbOpened = true;
        for (TimelineDbOpenListener listener : mListeners) {
            listener.onTimelineDBOpened();
        }

    }

    /**
     * Empty, so the connection keeps the platform's default settings before any create or upgrade.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
    }

    /**
     * The empty body replaces the platform's default, which throws on downgrade, so a file from a
     * higher schema version opens with its schema left unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Drops all three statistics delete-trigger names, including the unconditional
     * update_statistics from upgradeFromV5ToV6, and installs the V2 forms that also recompute last
     * dates; update_category2 is swapped the same way. Trigger names are unique per schema, so
     * each drop must come before its create.
     */
    private void upgradeFromV6ToV7(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS update_statistics");
        db.execSQL("DROP TRIGGER IF EXISTS update_statistics1");
        db.execSQL("DROP TRIGGER IF EXISTS update_statistics2");
        db.execSQL(CREATE_UPDATE_STATISTICS1_TRIGGER_V2);
        db.execSQL(CREATE_UPDATE_STATISTICS2_TRIGGER_V2);

        db.execSQL("DROP TRIGGER IF EXISTS update_category2");
        db.execSQL(CREATE_UPDATE_CATEGORY_TRIGGER2_V2);
    }

    /**
     * Rebuilds the statistics table to reset listing orders. The old table is renamed aside and a
     * fresh one is created. Rows are copied with each package at MAX_LISTING_ORDER_VALUE, and the
     * sentinel is set back to 0.
     */
    private void upgradeFromV5ToV6(SQLiteDatabase db) {
        // An _OLD table left by upgradeFromV4ToV5 is dropped first, because ALTER TABLE ... RENAME
        // TO fails when the target name already exists.
        db.execSQL("DROP TABLE IF EXISTS "+STATISTICS_TABLE_NAME+"_OLD");
        db.execSQL("ALTER TABLE "+STATISTICS_TABLE_NAME
                +" RENAME TO "+STATISTICS_TABLE_NAME+"_OLD");
        db.execSQL(CREATE_STATISTICS_TABLE);
        // Copies by position into package, label, last date, count and listing order, so the
        // SELECT list must keep CREATE_STATISTICS_TABLE's column order.
        db.execSQL("INSERT INTO "+STATISTICS_TABLE_NAME
                +" SELECT "+PACKAGE_NAME+", "
                +APP_LABLE+", "
                +LAST_OCCURRED_DATE+", "
                +COUNT+", "
                +MAX_LISTING_ORDER_VALUE
                +" FROM "+STATISTICS_TABLE_NAME+"_OLD");
        db.execSQL("UPDATE "+STATISTICS_TABLE_NAME+" SET "
                +LISTING_ORDER
                +"=0 WHERE "
                +PACKAGE_NAME
                +"='_com.zalnovia.timeline.allpackages'");
        // The index stays attached to the renamed _OLD table under its old name, and index names
        // are unique per database, so it must be dropped before CREATE_STATISTICS_TABLE_INDEX can
        // recreate it on the new table.
        db.execSQL("DROP INDEX IF EXISTS idxToSearchStatistics");
        db.execSQL(CREATE_STATISTICS_TABLE_INDEX);

        db.execSQL("DROP TRIGGER IF EXISTS insert_statistics");
        // ListingOrder related
        db.execSQL(CREATE_INSERT_STATISTICS_TRIGGER);

        // Unify update_statistics1 and update_statistics2
        db.execSQL("DROP TRIGGER IF EXISTS update_statistics1");
        // The unified trigger neither deletes empty package rows nor refreshes last dates;
        // upgradeFromV6ToV7 later replaces it.
        db.execSQL("DROP TRIGGER IF EXISTS update_statistics2");
        db.execSQL(CREATE_UPDATE_STATISTICS_TRIGGER);
    }

    /**
     * Rebuilds the main index, rebuilds the statistics table by rename and copy, and reinstalls
     * the non-V2 statistics delete triggers with insert_statistics. It then drops the category
     * table with its index and triggers and recreates them.
     */
    private void upgradeFromV4ToV5(SQLiteDatabase db) {

        // Timeline index
        db.execSQL("DROP INDEX IF EXISTS idxToSearchTimeline");
        db.execSQL(CREATE_INDEX);

        // Statistics table related
        db.execSQL("ALTER TABLE "+STATISTICS_TABLE_NAME
                +" RENAME TO "+STATISTICS_TABLE_NAME+"_OLD");
        db.execSQL(CREATE_STATISTICS_TABLE);
        // Copies by column position, giving each existing package listing order 0.
        db.execSQL("INSERT INTO "+STATISTICS_TABLE_NAME
        +" SELECT "+PACKAGE_NAME+", "
                +APP_LABLE+", "
                +LAST_OCCURRED_DATE+", "
                +COUNT+", 0 FROM "+STATISTICS_TABLE_NAME+"_OLD");
        db.execSQL("UPDATE "+STATISTICS_TABLE_NAME+" SET "
                +LISTING_ORDER
                +"=0 WHERE "
                +PACKAGE_NAME
                +"='_com.zalnovia.timeline.allpackages'");
        // Same index-name clash as in upgradeFromV5ToV6: the index followed the renamed table and
        // must be dropped before it is recreated.
        db.execSQL("DROP INDEX IF EXISTS idxToSearchStatistics");
        db.execSQL(CREATE_STATISTICS_TABLE_INDEX);

        db.execSQL("DROP TRIGGER IF EXISTS update_statistics1");
        db.execSQL("DROP TRIGGER IF EXISTS update_statistics2");
        db.execSQL("DROP TRIGGER IF EXISTS insert_statistics");
        db.execSQL(CREATE_UPDATE_STATISTICS1_TRIGGER);
        db.execSQL(CREATE_UPDATE_STATISTICS2_TRIGGER);
        db.execSQL(CREATE_INSERT_STATISTICS_TRIGGER);

        // Category table related
        db.execSQL("DROP TABLE IF EXISTS "+CATEGORY_TABLE_NAME);
        db.execSQL("DROP INDEX IF EXISTS idxToSearchCategory");
        db.execSQL("DROP TRIGGER IF EXISTS update_category1");
        db.execSQL("DROP TRIGGER IF EXISTS update_category2");
        db.execSQL("DROP TRIGGER IF EXISTS insert_category");
        db.execSQL(CREATE_CATEGORY_TABLE);
        db.execSQL(CREATE_CATEGORY_INDEX);
        db.execSQL(CREATE_UPDATE_CATEGORY_TRIGGER1);
        db.execSQL(CREATE_UPDATE_CATEGORY_TRIGGER2);
        db.execSQL(CREATE_INSERT_CATEGORY_TRIGGER);
    }

    /**
     * Moves version 1 data into the new layout inside one transaction: both new tables are dropped
     * and recreated, rows are copied from OLD_TABLE_NAME with their ids, and detail text is copied
     * into the FTS table and then cleared from the main table.
     */
    private void upgradeToV2(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS fts_" + TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
            db.execSQL(CREATE_TABLE);
            db.execSQL(CREATE_INDEX);

            if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.LOLLIPOP) {
                db.execSQL(CREATE_FTS_TABLE_FOR_KITKAT);
            } else {
                db.execSQL(CREATE_FTS_TABLE);
            }

            db.execSQL("INSERT INTO "+TABLE_NAME
                    + " SELECT "+ID+", "
                    +PACKAGE_NAME+", "+APP_LABLE+", "+EVENT_ID+", "+EVENT_EXTRA
                    +", "+EVENT_DETAIL+", "+OCCURRED_DATE
                    +" FROM "+OLD_TABLE_NAME);
            db.execSQL("INSERT INTO "+FTS_TABLE_NAME
                    + " SELECT "+ID+", "+EVENT_DETAIL+" FROM "+TABLE_NAME);
            // Runs only after the FTS copy above has read the detail text; reversing the two
            // statements would lose the text.
            db.execSQL("UPDATE "+TABLE_NAME+" SET "+EVENT_DETAIL+"=NULL");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds only the FTS delete trigger. If creation fails, for example because a trigger with that
     * name already exists, the error is printed and the upgrade continues.
     */
    private void upgradeToV3(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_DELETE_FTS_TRIGGER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings a version 2 or 3 schema to version 4 in one transaction. It replaces the main index
     * and drops any insert_fts trigger while recreating delete_fts. It rebuilds the statistics
     * table with its index and triggers, then fills it from existing rows. The sentinel is
     * inserted before calculateStatistics because that method only updates it.
     */
    private void upgradeFromV2ToV4(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("DROP INDEX IF EXISTS idxToSearchCrash");
            db.execSQL("DROP INDEX IF EXISTS idxToSearchTimeline");
            db.execSQL(CREATE_INDEX);

            // For FTS table
            db.execSQL("DROP TRIGGER IF EXISTS insert_fts");
            db.execSQL("DROP TRIGGER IF EXISTS delete_fts");
            db.execSQL(CREATE_DELETE_FTS_TRIGGER);

            // Statistics table related
            db.execSQL("DROP TABLE IF EXISTS " + STATISTICS_TABLE_NAME);
            db.execSQL(CREATE_STATISTICS_TABLE);
            db.execSQL(CREATE_STATISTICS_TABLE_INDEX);

            db.execSQL("DROP TRIGGER IF EXISTS update_statistics1");
            db.execSQL("DROP TRIGGER IF EXISTS update_statistics2");
            db.execSQL("DROP TRIGGER IF EXISTS insert_statistics");
            // This local String shadows the static field of the same name, so inside this method
            // the name means the local. It holds the same update_statistics1 logic and is
            // reassigned below for update_statistics2.
            String CREATE_UPDATE_STATISTICS_TRIGGER = "create trigger update_statistics1 after delete on " + TABLE_NAME + " for each row"
                    + " when (old." + PACKAGE_NAME + " is not '_com.zalnovia.timeline.allpackages')"
                    + " and ((select count(" + ID + ") from " + TABLE_NAME + " where "
                    + PACKAGE_NAME + " = old." + PACKAGE_NAME + ") = 0)"
                    + " begin delete from " + STATISTICS_TABLE_NAME + " where " + PACKAGE_NAME + " = old." + PACKAGE_NAME + "; update "
                    + STATISTICS_TABLE_NAME + " set " + COUNT + " = " + COUNT + " - 1"
                    + " where " + PACKAGE_NAME + " = '_com.zalnovia.timeline.allpackages'; end;";
            db.execSQL(CREATE_UPDATE_STATISTICS_TRIGGER);
            CREATE_UPDATE_STATISTICS_TRIGGER = "create trigger update_statistics2 after delete on " + TABLE_NAME + " for each row"
                    + " when (old." + PACKAGE_NAME + " is not '_com.zalnovia.timeline.allpackages')"
                    + " and ((select count(" + ID + ") from " + TABLE_NAME + " where "
                    + PACKAGE_NAME + " = old." + PACKAGE_NAME + ") > 0)"
                    + " begin update " + STATISTICS_TABLE_NAME + " set " + COUNT + " = " + COUNT + " - 1"
                    + " where " + PACKAGE_NAME + " = old." + PACKAGE_NAME + "; update "
                    + STATISTICS_TABLE_NAME + " set " + COUNT + " = " + COUNT + " - 1"
                    + " where " + PACKAGE_NAME + " = '_com.zalnovia.timeline.allpackages'; end;";
            db.execSQL(CREATE_UPDATE_STATISTICS_TRIGGER);
            // Also a local shadowing the static CREATE_INSERT_STATISTICS_TRIGGER, with the same
            // trigger logic.
            String CREATE_INSERT_STATISTICS_TRIGGER = "create trigger insert_statistics after insert on " + TABLE_NAME + " for each row begin replace into "
                    + STATISTICS_TABLE_NAME + " ("
                    + PACKAGE_NAME + ", " + APP_LABLE + ", " + LAST_OCCURRED_DATE + ", " + COUNT + ", " + LISTING_ORDER + ")"
                    + " values (new." + PACKAGE_NAME
                    + ", new." + APP_LABLE
                    + ", new." + OCCURRED_DATE
                        + ", (select count(" + ID + ") from " + TABLE_NAME + " where "
                    + PACKAGE_NAME + " = new." + PACKAGE_NAME + ")"
                    + " , (select case when"
                    + " exists(select " + LISTING_ORDER + " from " + STATISTICS_TABLE_NAME + " where "
                    + PACKAGE_NAME + "=new." + PACKAGE_NAME
                    + ") then"
                    + " (select " + LISTING_ORDER + " from " + STATISTICS_TABLE_NAME
                    + " where " + PACKAGE_NAME + "=new." + PACKAGE_NAME
                    + ") else " + MAX_LISTING_ORDER_VALUE + " end));"
                    + " update " + STATISTICS_TABLE_NAME + " set " + COUNT + " = " + COUNT + " + 1, "
                    + LAST_OCCURRED_DATE + " = new." + OCCURRED_DATE + " where " + PACKAGE_NAME
                    + " = '_com.zalnovia.timeline.allpackages'; end;";
            db.execSQL(CREATE_INSERT_STATISTICS_TRIGGER);

            // Insert default meaningless value for statistics
            db.execSQL("insert into " + STATISTICS_TABLE_NAME + " (" + PACKAGE_NAME + ", " + LISTING_ORDER + ") " +
                    "values ('_com.zalnovia.timeline.allpackages', 0)");

            // Calculate statistics
            calculateStatistics(db);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Combines the version 1 rebuild with the version 4 setup in one transaction. The old rows are
     * copied only after insert_statistics and the sentinel exist, so the trigger fires once per
     * copied row and builds the statistics as it goes, with no call to calculateStatistics.
     * Example: copying three rows of package p gives p a count of 3 and raises the sentinel count
     * by 3.
     */
    private void upgradeFromV1ToV4(SQLiteDatabase db) {

        db.beginTransaction();
        try {
            // V1 to V2 migration (for complete upgrade)
            db.execSQL("DROP TABLE IF EXISTS fts_" + TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            db.execSQL(CREATE_TABLE);
            db.execSQL(CREATE_INDEX);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                db.execSQL(CREATE_FTS_TABLE_FOR_KITKAT);
            } else {
                db.execSQL(CREATE_FTS_TABLE);
            }

            // For FTS table
            db.execSQL("DROP TRIGGER IF EXISTS insert_fts");
            db.execSQL("DROP TRIGGER IF EXISTS delete_fts");
            db.execSQL(CREATE_DELETE_FTS_TRIGGER);

            // Statistics table related
            db.execSQL(CREATE_STATISTICS_TABLE);
            db.execSQL(CREATE_STATISTICS_TABLE_INDEX);

            db.execSQL("DROP TRIGGER IF EXISTS update_statistics1");
            db.execSQL("DROP TRIGGER IF EXISTS update_statistics2");
            db.execSQL("DROP TRIGGER IF EXISTS insert_statistics");
            String CREATE_UPDATE_STATISTICS_TRIGGER = "create trigger update_statistics1 after delete on " + TABLE_NAME + " for each row"
                    + " when (old." + PACKAGE_NAME + " is not '_com.zalnovia.timeline.allpackages')"
                    + " and ((select count(" + ID + ") from " + TABLE_NAME + " where "
                    + PACKAGE_NAME + " = old." + PACKAGE_NAME + ") = 0)"
                    + " begin delete from " + STATISTICS_TABLE_NAME + " where " + PACKAGE_NAME + " = old." + PACKAGE_NAME + "; update "
                    + STATISTICS_TABLE_NAME + " set " + COUNT + " = " + COUNT + " - 1"
                    + " where " + PACKAGE_NAME + " = '_com.zalnovia.timeline.allpackages'; end;";
            db.execSQL(CREATE_UPDATE_STATISTICS_TRIGGER);
            CREATE_UPDATE_STATISTICS_TRIGGER = "create trigger update_statistics2 after delete on " + TABLE_NAME + " for each row"
                    + " when (old." + PACKAGE_NAME + " is not '_com.zalnovia.timeline.allpackages')"
                    + " and ((select count(" + ID + ") from " + TABLE_NAME + " where "
                    + PACKAGE_NAME + " = old." + PACKAGE_NAME + ") > 0)"
                    + " begin update " + STATISTICS_TABLE_NAME + " set " + COUNT + " = " + COUNT + " - 1"
                    + " where " + PACKAGE_NAME + " = old." + PACKAGE_NAME + "; update "
                    + STATISTICS_TABLE_NAME + " set " + COUNT + " = " + COUNT + " - 1"
                    + " where " + PACKAGE_NAME + " = '_com.zalnovia.timeline.allpackages'; end;";
            db.execSQL(CREATE_UPDATE_STATISTICS_TRIGGER);
            String CREATE_INSERT_STATISTICS_TRIGGER = "create trigger insert_statistics after insert on " + TABLE_NAME + " for each row begin replace into "
                    + STATISTICS_TABLE_NAME + " ("
                    + PACKAGE_NAME + ", " + APP_LABLE + ", " + LAST_OCCURRED_DATE + ", " + COUNT + ", " + LISTING_ORDER + ")"
                    + " values (new." + PACKAGE_NAME
                    + ", new." + APP_LABLE
                    + ", new." + OCCURRED_DATE
                    + ", (select count(" + ID + ") from " + TABLE_NAME + " where "
                    + PACKAGE_NAME + " = new." + PACKAGE_NAME + ")"
                    + " , (select case when"
                    + " exists(select " + LISTING_ORDER + " from " + STATISTICS_TABLE_NAME + " where "
                    + PACKAGE_NAME + "=new." + PACKAGE_NAME
                    + ") then"
                    + " (select " + LISTING_ORDER + " from " + STATISTICS_TABLE_NAME
                    + " where " + PACKAGE_NAME + "=new." + PACKAGE_NAME
                    + ") else " + MAX_LISTING_ORDER_VALUE + " end));"
                    + " update " + STATISTICS_TABLE_NAME + " set " + COUNT + " = " + COUNT + " + 1, "
                    + LAST_OCCURRED_DATE + " = new." + OCCURRED_DATE + " where " + PACKAGE_NAME
                    + " = '_com.zalnovia.timeline.allpackages'; end;";
            db.execSQL(CREATE_INSERT_STATISTICS_TRIGGER);

            // Insert default meaningless value for statistics
            db.execSQL("insert into " + STATISTICS_TABLE_NAME + " (" + PACKAGE_NAME + ", " + LISTING_ORDER + ") " +
                    "values ('_com.zalnovia.timeline.allpackages', 0)");

            // Migration continued -
            db.execSQL("INSERT INTO "+TABLE_NAME
                    + " SELECT "+ID+", "
                    +PACKAGE_NAME+", "+APP_LABLE+", "+EVENT_ID+", "+EVENT_EXTRA
                    +", "+EVENT_DETAIL+", "+OCCURRED_DATE
                    +" FROM "+OLD_TABLE_NAME);
            // Reads detail text from the rows just copied; the UPDATE after it clears that text
            // from the main table, so the order must stay.
            db.execSQL("INSERT INTO "+FTS_TABLE_NAME
                    + " SELECT "+ID+", "+EVENT_DETAIL+" FROM "+TABLE_NAME);
            db.execSQL("UPDATE "+TABLE_NAME+" SET "+EVENT_DETAIL+"=NULL");
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Recomputes statistics from the main table: first the sentinel's totals, then one REPLACE per
     * distinct package. The sentinel row must already exist, since the first statement only
     * UPDATEs it.
     */
    private void calculateStatistics(SQLiteDatabase db) {
        // Calculate statistics
        String statisticsQuery = "SELECT ("
                + "SELECT count(" + ID + ") FROM " + TABLE_NAME
                + ") AS " + COUNT + ", ("
                + "SELECT max(" + OCCURRED_DATE + ") FROM " + TABLE_NAME
                + ")" + " AS " + LAST_OCCURRED_DATE + " "
                + " FROM " + TABLE_NAME
                + " WHERE " + PACKAGE_NAME + "!=''";
        // The subqueries ignore the outer WHERE, so each returned row carries the same whole-table
        // totals and only the first is read. If no row has a non-empty package, nothing comes back
        // and the sentinel keeps its values. Example: rows for p at 100 and 200 plus one row with
        // an empty package give count 3 and last date 200.
        Cursor statisticsCursor = db.rawQuery(statisticsQuery, null);

        if (statisticsCursor!=null) {
            if (statisticsCursor.getCount() > 0) {
                statisticsCursor.moveToFirst();
                String updateAllPackageStatisticsQuery = "update " + STATISTICS_TABLE_NAME + " set "
                        + APP_LABLE + " = '', " + LAST_OCCURRED_DATE + " = "
                        + statisticsCursor.getLong(statisticsCursor.getColumnIndex(LAST_OCCURRED_DATE))
                        + ", " + COUNT + " = "
                        + statisticsCursor.getInt(statisticsCursor.getColumnIndex(COUNT))
                        + " where " + PACKAGE_NAME + " = '_com.zalnovia.timeline.allpackages'";
                db.execSQL(updateAllPackageStatisticsQuery);
            }
            statisticsCursor.close();
        }

        // GROUP BY yields each distinct package name once, including an empty name if such rows
        // exist.
        String packageListQuery = "select "
                +PACKAGE_NAME+" from "+TABLE_NAME+" group by "+PACKAGE_NAME;
        Cursor packageListCursor = db.rawQuery(packageListQuery, null);

        if (packageListCursor!=null) {
            if (packageListCursor.getCount() > 0) {
                packageListCursor.moveToFirst();
                while (!packageListCursor.isAfterLast()) {
                    String selectedPackageName = packageListCursor.getString(0);
                    // Package names and labels are bound as arguments, not spliced into the SQL
                    statisticsQuery = "SELECT " + ID + ", " + APP_LABLE + ", ("
                            + "SELECT count(" + ID + ") FROM " + TABLE_NAME
                            + " WHERE " + PACKAGE_NAME + "=?"
                            + ") AS " + COUNT + ", ("
                            + "SELECT max(" + OCCURRED_DATE + ") FROM " + TABLE_NAME
                            + " WHERE " + PACKAGE_NAME + "=?"
                            + ")" + " AS " + LAST_OCCURRED_DATE
                            + " FROM " + TABLE_NAME
                            + " WHERE " + PACKAGE_NAME + "=? GROUP BY " + PACKAGE_NAME;
                    // The same name is bound to all three placeholders. GROUP BY collapses the
                    // package's rows to one, whose _id and label come from one of them, while
                    // count and max come from the subqueries. Example: rows at 100 and 250 give
                    // count 2 and last date 250.
                    statisticsCursor = db.rawQuery(statisticsQuery,
                            new String[]{selectedPackageName, selectedPackageName, selectedPackageName});
                    if (statisticsCursor != null) {
                        if (statisticsCursor.getCount() > 0) {
                            statisticsCursor.moveToFirst();
                            // The REPLACE leaves out LISTING_ORDER, and replacing deletes the old
                            // row first, so each package written here ends with the column default
                            // MAX_LISTING_ORDER_VALUE.
                            String insertStatisticsQuery = "replace into " + STATISTICS_TABLE_NAME
                                    + " (" + PACKAGE_NAME + ", " + APP_LABLE
                                    + ", " + LAST_OCCURRED_DATE + ", " + COUNT
                                    + ") values (?, ?, ?, ?)";
                            db.execSQL(insertStatisticsQuery, new Object[]{
                                    selectedPackageName,
                                    statisticsCursor.getString(statisticsCursor.getColumnIndex(APP_LABLE)),
                                    statisticsCursor.getLong(statisticsCursor.getColumnIndex(LAST_OCCURRED_DATE)),
                                    statisticsCursor.getInt(statisticsCursor.getColumnIndex(COUNT))});
                        }
                        // Closed inside the loop because the variable is reassigned to a new
                        // cursor for the next package.
                        statisticsCursor.close();
                    }
                    packageListCursor.moveToNext();
                }
            }
            packageListCursor.close();
        }
    }

}
