/*
 * Exports timeline rows to a tab-separated file in the app's external Documents directory and,
 * when the delete-after-backup preference is on, rebuilds the timeline tables so rows older than
 * 30 days are dropped. Each accepted intent is handled on the IntentService worker thread. The
 * handler reads the window since LAST_BACKUP_DATE, pages through TimelineV2 joined with
 * fts_TimelineV2, writes each row and reports progress through SharedPreferences keys. Pruning
 * builds _TEMP copies of the tables and fills their statistics with rebuildStatistics. It then
 * swaps the copies in by renaming and recreates indexes and triggers, all inside one transaction.
 * A stop arrives through the STOP_BACKUP preference, and finishBackup restores the preference
 * flags and broadcasts BACKUP_FINISHED at the end.
 */
package com.zalnovia.timeline;

import android.Manifest;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.sql.LiveNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Runs one backup per accepted intent; the two public flags carry state between onHandleIntent,
 * the preference listener and onDestroy.
 */
public class BackupService extends IntentService implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set once an intent passes the component check and cleared after finishBackup runs, so
     * onDestroy finishes the backup only when the handler did not get that far.
     */
    public boolean backupAccepted = false;
    /**
     * Set from the STOP_BACKUP preference, either by the listener or by rereading it before each
     * page; once true the row loop stops, the delete phase is skipped and the partial file is
     * removed.
     */
    public boolean stopRequested = false;

    public BackupService() {
        // The name given to IntentService names its worker thread.
        super("Backup service");
    }

    /**
     * Fills Timeline_statistics_TEMP from the rows already copied into TimelineV2_TEMP, so it must
     * run after that copy and before the tables are renamed; listing orders are read from the
     * table still named Timeline_statistics, which at that point holds the pre-rebuild values.
     */
    public static void rebuildStatistics(SQLiteDatabase db) {
        // The outer FROM/WHERE only decides whether anything comes back: it yields one row per
        // entry with a non-empty package name, each carrying the same totals over all
        // TimelineV2_TEMP rows, and only the first is read. With no such entry the cursor is empty
        // and the aggregate row keeps the values it was inserted with.
        Cursor cursor = db.rawQuery("SELECT " +
                "(SELECT count(_id) FROM TimelineV2_TEMP) AS _count, " +
                "(SELECT max(_occurredDate) FROM TimelineV2_TEMP) AS _lastOccurredDate " +
                " FROM TimelineV2_TEMP WHERE _packageName!=''", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                long lastOccurredDate = cursor.getLong(cursor.getColumnIndex("_lastOccurredDate"));
                int count = cursor.getInt(cursor.getColumnIndex("_count"));

                // Values are inlined as numbers; example: four rows dated 100, 250, 250 and 900
                // give _count 4 and _lastOccurredDate 900 on the
                // '_com.zalnovia.timeline.allpackages' row, whose label is set to an empty string.
                String sqlString = "update " + "Timeline_statistics_TEMP" + " set " +
                        "_appLable" + " = '" + "" + "', " +
                        "_lastOccurredDate" + " = " + lastOccurredDate + ", " +
                        "_count" + " = " + count +
                        " where " + "_packageName" + " = '" + "_com.zalnovia.timeline.allpackages" + "'";
                db.execSQL(sqlString);
            }
            cursor.close();
        }

        // GROUP BY yields each distinct package name once, including an empty name if one is
        // present, so each package gets one statistics row.
        cursor = db.rawQuery("select " + "_packageName" + " from " + "TimelineV2_TEMP" + " group by _packageName", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {

                Cursor cursor2;

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    String packageName = cursor.getString(0);
                    // All three placeholders take the same package name; GROUP BY collapses the
                    // outer rows to one, whose _id and _appLable come from one of that package's
                    // rows while count and max cover all of them.
                    String sqlString = "SELECT " + "_id, " + "_appLable" + ", " +
                            "(SELECT count(" + "_id" + ")" + " FROM " + "TimelineV2" + "_TEMP" + " WHERE " +
                            "_packageName" + "=?) AS _count, " +
                            "(SELECT max(" + "_occurredDate" + ")" + " FROM " + "TimelineV2" + "_TEMP" + " WHERE " +
                            "_packageName" + "=?) AS _lastOccurredDate " +
                            " FROM " + "TimelineV2" + "_TEMP" + " WHERE " + "_packageName" + "=?" +
                            " GROUP BY " + "_packageName";
                    cursor2 = db.rawQuery(sqlString, new String[]{
                            String.valueOf(packageName), String.valueOf(packageName), String.valueOf(packageName)});
                    if (cursor2 != null) {
                        if (cursor2.getCount() > 0) {
                            cursor2.moveToFirst();

                            String appLable = cursor2.getString(cursor2.getColumnIndex("_appLable"));
                            long lastOccurredDate = cursor2.getLong(cursor2.getColumnIndex("_lastOccurredDate"));
                            int count = cursor2.getInt(cursor2.getColumnIndex("_count"));

                            // REPLACE keys on the _packageName primary key, and a stored null
                            // listing order becomes 1; example: a package with rows dated 300 and
                            // 700 and order 4 in Timeline_statistics is written as (package,
                            // label, 700, 2, 4).
                            sqlString = "replace into " + "Timeline_statistics_TEMP" + " (" +
                                    "_packageName" + ", " +
                                    "_appLable" + ", " +
                                    "_lastOccurredDate" + ", " +
                                    "_count" + ", " +
                                    "_listingOrder" + ") values (" +
                                    "?, ?, " +
                                    lastOccurredDate + "," + count + ", " +
                                    "(select case when " + "_listingOrder" + " is null then 1 else " +
                                    "_listingOrder" + " end" + " from " + "Timeline_statistics" + " where " +
                                    "_packageName" + "=?))";
                            db.execSQL(sqlString, new Object[]{
                                    String.valueOf(packageName), String.valueOf(appLable), String.valueOf(packageName)});
                        }
                        cursor2.close();
                    }

                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }

    /**
     * Called at the end of onHandleIntent and, if that point was not reached, from onDestroy. When
     * KeyDeleteAfterBackup is on (default true) it calls resetState on the timeline store, then
     * restores the operating flags and sends a local broadcast that only in-process receivers see.
     */
    public final void finishBackup() {
        // Cleared so a stop from this run is not seen by a later intent handled by this instance.
        stopRequested = false;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean("KeyDeleteAfterBackup", true)) {
            TimelineApplication.getTimelineStore(getApplicationContext()).resetState();
        }
        // Unregistered before STOP_BACKUP is reset below, so that reset does not come back through
        // onSharedPreferenceChanged.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        final SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putBoolean("CAN_OPERATE", true);
        prefEditor.putBoolean("STOP_BACKUP", false);
        prefEditor.putInt("BACKUP_PERCENTAGE", 0);
        prefEditor.apply();

        final Intent intent = new Intent();
        intent.setAction("BACKUP_FINISHED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Delegates to IntentService, which returns null, so the service is only started, never
        // bound.
        return super.onBind(intent);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Obtains the LiveNotificationManager instance with this service as context before any
        // intent is handled; the returned value is not kept.
        LiveNotificationManager.getInstance(this);
    }

    @Override
    public final void onDestroy() {
        // True here only when onHandleIntent accepted an intent but did not reach its own
        // finishBackup, so the flags and broadcast are still sent once.
        if (backupAccepted) {
            finishBackup();
            backupAccepted = false;
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread. The backup proceeds only when the intent resolves
     * to this package's BackupService; otherwise it only logs, and finishBackup is not called.
     */
    @Override
    public final void onHandleIntent(Intent intent) {
        ComponentName compName = intent.resolveActivity(getPackageManager());
        if (compName.getPackageName().equals(getPackageName()) &&
                compName.getClassName().equals(BackupService.class.getName())) {
            Log.e("BACKUP", "------------- Backup service accepted!");
            // Set before any work so onDestroy can complete the cleanup if the handler ends early.
            backupAccepted = true;

            final Calendar calendar = Calendar.getInstance();
            final long currentDate = calendar.getTimeInMillis();

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Registered for the whole run so STOP_BACKUP changes reach onSharedPreferenceChanged;
            // finishBackup unregisters it.
            preferences.registerOnSharedPreferenceChangeListener(this);
            // 0 means no earlier backup; the query window and the file name then have no lower
            // bound.
            final long lastBackupDate = preferences.getLong("LAST_BACKUP_DATE", 0);
            final boolean deleteAfterBackup = preferences.getBoolean("KeyDeleteAfterBackup", true);
            SharedPreferences.Editor prefEditor = preferences.edit();
            // CAN_OPERATE stays false until finishBackup sets it back to true.
            prefEditor.putBoolean("CAN_OPERATE", false);
            prefEditor.apply();

            // Used only for the file name; exported rows use a separate 24-hour pattern below.
            final DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd hh.mm.ss", Locale.getDefault());
            final String currentDateStr = dateFormat.format(calendar.getTime());
            String lastBackupDateStr = "";
            if (lastBackupDate > 0) {
                calendar.setTimeInMillis(lastBackupDate);
                lastBackupDateStr = dateFormat.format(calendar.getTime());
            }

            // The export window is (lastBackupDate, currentDate]; example: a last backup at 1,000
            // and now at 5,000 select rows dated 1,001 to 5,000, while a first run selects
            // everything up to now.
            String conditions = " WHERE (a._occurredDate<=" + currentDate;
            if (lastBackupDate > 0)
                conditions += " AND a._occurredDate>" + lastBackupDate;
            conditions += ")";
            // The inner join keeps only rows that also have an fts_TimelineV2 entry, which
            // supplies the event text; rows come in ascending date order so successive pages
            // follow one another in time.
            final String selectStatement = "SELECT a._id as _id, " +
                    "a._packageName as _packageName, " +
                    "a._appLable as _appLable, " +
                    "b._eventDetail as _eventDetail, " +
                    "a._occurredDate as _occurredDate " +
                    "FROM " + "TimelineV2" + " AS a INNER JOIN (" +
                    "SELECT _id, _eventDetail " +
                    "FROM " + "fts_TimelineV2" + ") AS b ON (a._id=b._id) " +
                    conditions + " ORDER BY a._occurredDate asc";
            // Uses the same join and window as the select, so the count matches the rows that will
            // be paged.
            final String countStatement = "SELECT count(a._id) as _count " +
                    "FROM " + "TimelineV2" + " AS a INNER JOIN (" +
                    "SELECT _id, _eventDetail " +
                    "FROM " + "fts_TimelineV2" + ") AS b ON (a._id=b._id) " +
                    conditions + " ORDER BY a._occurredDate asc";

            SQLiteDatabase db = TimelineApplication.getTimelineStore(getApplicationContext()).getDatabase();

            if (db != null && db.isOpen()) {
                // With no earlier backup the name begins with '~' followed by the current time.
                String filename = "/" + lastBackupDateStr + "~" + currentDateStr + ".csv";
                File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + filename);

                // Stays false when the file already exists or creation fails, which skips writing,
                // pruning and the LAST_BACKUP_DATE update.
                boolean fileCreated = false;

                try {
                    FileOutputStream outputStream = null;
                    // An already existing file is not reused
                    if (!file.exists()) {
                        try {
                            fileCreated = file.createNewFile();
                            try {
                                outputStream = new FileOutputStream(file);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (fileCreated && outputStream != null) {
                        // Columns are separated by tabs; the header has no trailing newline
                        // because each row starts with one, and getBytes uses the platform default
                        // charset.
                        String headers = "ID\tPACKAGE NAME\tAPP LABEL\tMESSAGE\tDATE";
                        outputStream.write(headers.getBytes());

                        // max holds the total row count used as the progress denominator; rowsDone
                        // is a float so the division below is not integer division.
                        int max = 0;
                        int lastPercentage = 0;
                        float rowsDone = 0;
                        int count = 0;
                        Cursor cursor = db.rawQuery(countStatement, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            count = cursor.getInt(0);
                            max = count;
                            cursor.close();
                        }

                        // Rows are read 1,000 at a time to bound the size of each cursor.
                        int pageSize = 1000;
                        int offset = 0;
                        if (count > 0) {
                            int i = 1;
                            for (; true; i++) {
                                // Offsets run 0, 1,000, 2,000 and so on until one exceeds count;
                                // example: 2,500 rows read pages at 0, 1,000 and 2,000 and stop at
                                // 3,000. An offset equal to count returns an empty cursor, which
                                // is skipped.
                                offset = (i - 1) * pageSize;
                                if (offset > count)
                                    break;

                                final String statement = selectStatement + " limit " + pageSize + " offset " + offset;

                                cursor = db.rawQuery(statement, null);
                                if (cursor != null && cursor.getCount() != 0) {
                                    cursor.moveToFirst();
                                    // Reread at each page, so the stop flag is refreshed even
                                    // without the listener; after a stop the remaining pages are
                                    // still queried but no rows are written.
                                    stopRequested = preferences.getBoolean("STOP_BACKUP", false);
                                    final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                    while (!stopRequested && !cursor.isAfterLast()) {
                                        rowsDone++;
                                        try {
                                            // A failure on one row is printed and the row is left
                                            // out of the file, but it still counts toward
                                            // progress.
                                            int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                                            String _packageName = cursor.getString(cursor.getColumnIndex("_packageName"));
                                            String _appLable = cursor.getString(cursor.getColumnIndex("_appLable"));
                                            String _eventDetail = cursor.getString(cursor.getColumnIndex("_eventDetail"));
                                            calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("_occurredDate")));
                                            String _occurredDateString = format.format(calendar.getTime());
                                            String data = "\n" +
                                                    String.valueOf(_id) + "\t" +
                                                    _packageName + "\t" +
                                                    _appLable + "\t" +
                                                    _eventDetail + "\t" +
                                                    _occurredDateString;
                                            outputStream.write(data.getBytes());
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // With deletion enabled the export fills 0 to 50 and the
                                        // delete phase reports DELETING_PERCENTAGE separately;
                                        // example: 500 of 2,000 rows gives 0.25 × 50 = 12. The
                                        // value is written only when it changes, at most once per
                                        // percent.
                                        int percentage = (int) ((rowsDone / max) * (deleteAfterBackup ? 50 : 100));
                                        if (percentage != lastPercentage) {
                                            prefEditor.putInt("BACKUP_PERCENTAGE", percentage);
                                            prefEditor.apply();
                                            lastPercentage = percentage;
                                        }

                                        cursor.moveToNext();
                                    }
                                }
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }

                        }

                        // Pruning runs only after a full export; a stopped run leaves the database
                        // untouched.
                        if (deleteAfterBackup && !stopRequested) {
                            try {
                                // All schema changes below share one transaction; an exception
                                // skips setTransactionSuccessful, so endTransaction rolls them
                                // back.
                                db.beginTransaction();
                                // 30 days in milliseconds is 2,592,000,000, beyond int range, so
                                // the first factor is cast to long before multiplying.
                                long cutoffDate = currentDate - (long) 30 * 24 * 60 * 60 * 1000;
                                boolean permitted = true;
                                // Before API 23 this permission is granted at install, so
                                // permitted stays true; the check only decides whether attachment
                                // files are deleted.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                                        permitted = false;
                                }
                                // Paths from rows older than the cutoff are gathered now, while
                                // the live table still has them, because those rows are not copied
                                // into the rebuilt tables; null and empty paths are skipped.
                                List<String> extras = new ArrayList<>();
                                cursor = db.rawQuery("SELECT _eventExtra FROM " + "TimelineV2" + " WHERE _occurredDate < " + cutoffDate, null);
                                if (cursor != null) {
                                    if (cursor.getCount() > 0) {
                                        cursor.moveToFirst();
                                        while (!cursor.isAfterLast()) {
                                            String extraPath = cursor.getString(cursor.getColumnIndex("_eventExtra"));
                                            if (extraPath != null && !extraPath.isEmpty())
                                                extras.add(extraPath);
                                            cursor.moveToNext();
                                        }
                                    }
                                    cursor.close();
                                }

                                // Leftover _TEMP tables from an earlier run are dropped so the
                                // create statements below do not fail on existing names.
                                db.execSQL("drop table if exists " + "TimelineV2" + "_TEMP");
                                db.execSQL("drop table if exists " + "fts_TimelineV2" + "_TEMP");
                                db.execSQL("drop table if exists " + "Category" + "_TEMP");
                                db.execSQL("drop table if exists " + "Timeline_statistics" + "_TEMP");

                                // create table
                                db.execSQL("create table TimelineV2_TEMP (_id integer primary key autoincrement, _packageName varchar(255) not null, _appLable varchar(255) not null, _eventId varchar(255) not null, _eventExtra varchar(255) not null, _eventDetail text, _occurredDate long not null);");
                                // create category table
                                db.execSQL("create table Category_TEMP (_packageName varchar(255) not null, _eventId varchar(255) not null, _lastOccurredDate long not null default 0, _count integer default 0, PRIMARY KEY (_packageName, _eventId));");
                                // create trigger - insert category
                                db.execSQL("create trigger insert_category_temp after insert on TimelineV2_TEMP for each row when (new._eventId is not '') begin replace into Category_TEMP (_packageName, _eventId, _lastOccurredDate, _count) values (new._packageName, new._eventId, new._occurredDate, (select case when exists(select _count as newCount from Category_TEMP where _packageName = new._packageName and _eventId = new._eventId) then (select _count+1 as newCount from Category_TEMP where _packageName = new._packageName and _eventId = new._eventId) else 1 end)); end;");
                                // create statistics table
                                db.execSQL("create table Timeline_statistics_TEMP (_packageName varchar(255) primary key not null, _appLable varchar(255) not null default '', _lastOccurredDate long not null default 0, _count integer default 0, _listingOrder integer default 999999);");
                                // create fts table
                                db.execSQL("create virtual table fts_TimelineV2_TEMP USING fts4 (tokenize=unicode61, _id, _eventDetail)");

                                // Add the row for all packages to statistics table
                                db.execSQL("insert into Timeline_statistics_TEMP (_packageName, _listingOrder) values ('_com.zalnovia.timeline.allpackages', 0)");

                                // Delete-phase progress continues above the export's 50.
                                prefEditor.putInt("DELETING_PERCENTAGE", 55);
                                prefEditor.apply();

                                // NOT (date < cutoff) keeps rows dated at or after the cutoff;
                                // example: with now at 3,000,000,000 the cutoff is 408,000,000, so
                                // a row dated 408,000,000 is kept and one dated 407,999,999 is
                                // dropped.
                                conditions = " WHERE NOT ( a._occurredDate < " + cutoffDate + ")";

                                // Ids are copied unchanged so the fts copy below can join on them;
                                // the detail text is stored as null here and kept only in the fts
                                // table. Each inserted row fires insert_category_temp, which
                                // rebuilds Category_TEMP counts as it goes.
                                String sqlString = "INSERT INTO " + "TimelineV2" + "_TEMP" + " " +
                                        "SELECT a._id as _id, " +
                                        "a._packageName as _packageName, " +
                                        "a._appLable as _appLable, " +
                                        "a._eventId as _eventId, " +
                                        "a._eventExtra as _eventExtra, " +
                                        "null as " + "_eventDetail" + ", " +
                                        "a._occurredDate as _occurredDate " +
                                        "FROM " + "TimelineV2" + " AS a INNER JOIN " + "fts_TimelineV2" + " AS b ON (a._id=b._id)" + conditions;

                                db.execSQL(sqlString);

                                prefEditor.putInt("DELETING_PERCENTAGE", 65);
                                prefEditor.apply();

                                // Copies the event text for the same kept rows into the new fts
                                // table under the same condition.
                                sqlString = "INSERT INTO " + "fts_TimelineV2" + "_TEMP" + " " +
                                        "SELECT a._id as _id, " +
                                        "b._eventDetail as _eventDetail " +
                                        "FROM " + "TimelineV2" + " AS a INNER JOIN " + "fts_TimelineV2" + " AS b ON (a._id=b._id)" + conditions;
                                db.execSQL(sqlString);

                                prefEditor.putInt("DELETING_PERCENTAGE", 75);
                                prefEditor.apply();

                                // Statistics are built from the copied rows; this must precede the
                                // renames because listing orders are read from the table still
                                // named Timeline_statistics.
                                rebuildStatistics(db);

                                prefEditor.putInt("DELETING_PERCENTAGE", 85);
                                prefEditor.apply();

                                // Drop objects in the old database

                                db.execSQL("drop table if exists " + "TimelineV2" + "_OLD");
                                db.execSQL("drop table if exists " + "fts_TimelineV2" + "_OLD");
                                db.execSQL("drop table if exists " + "Category" + "_OLD");
                                db.execSQL("drop table if exists " + "Timeline_statistics" + "_OLD");

                                // Indexes and triggers on the live tables are dropped first so
                                // their names are free to be recreated on the rebuilt tables after
                                // the swap.
                                db.execSQL("drop index if exists " + "idxToSearchTimeline");
                                db.execSQL("drop index if exists " + "idxToSearchStatistics");
                                db.execSQL("drop index if exists " + "idxToSearchCategory");

                                db.execSQL("drop trigger if exists delete_fts");
                                db.execSQL("drop trigger if exists update_statistics1");
                                db.execSQL("drop trigger if exists update_statistics2");
                                db.execSQL("drop trigger if exists insert_statistics");
                                db.execSQL("drop trigger if exists update_category1");
                                db.execSQL("drop trigger if exists update_category2");
                                db.execSQL("drop trigger if exists insert_category");

                                // Keep the current tables as _OLD and put the rebuilt ones in their place
                                db.execSQL("ALTER TABLE " + "TimelineV2" + " RENAME TO " + "TimelineV2" + "_OLD");
                                db.execSQL("ALTER TABLE " + "fts_TimelineV2" + " RENAME TO " + "fts_TimelineV2" + "_OLD");
                                db.execSQL("ALTER TABLE " + "Category" + " RENAME TO " + "Category" + "_OLD");
                                db.execSQL("ALTER TABLE " + "Timeline_statistics" + " RENAME TO " + "Timeline_statistics" + "_OLD");
                                // The _TEMP tables take the live names; the previous data stays in
                                // the _OLD tables until a later run drops them at the step above.
                                db.execSQL("ALTER TABLE " + "TimelineV2" + "_TEMP" + " RENAME TO " + "TimelineV2");
                                db.execSQL("ALTER TABLE " + "fts_TimelineV2" + "_TEMP" + " RENAME TO " + "fts_TimelineV2");
                                db.execSQL("ALTER TABLE " + "Category" + "_TEMP" + " RENAME TO " + "Category");
                                db.execSQL("ALTER TABLE " + "Timeline_statistics" + "_TEMP" + " RENAME TO " + "Timeline_statistics");

                                // Recreated under the original names on the tables that now hold
                                // the rebuilt data.
                                db.execSQL("create index idxToSearchTimeline  ON TimelineV2 (_packageName, _occurredDate);");
                                db.execSQL("create index idxToSearchStatistics  ON Timeline_statistics  (_appLable);");
                                db.execSQL("create index idxToSearchCategory  ON Category (_packageName, _lastOccurredDate);");

                                // Deleting a timeline row also removes its fts entry.
                                db.execSQL("create trigger delete_fts after delete on TimelineV2 for each row begin delete from fts_TimelineV2 where _id = old._id; end;");
                                // update_statistics1 and update_statistics2 split on whether the
                                // package still has rows after the delete: removing the last row
                                // deletes the package's statistics row, otherwise its count drops
                                // by one; either way the aggregate row's count drops by one.
                                db.execSQL("create trigger update_statistics1 after delete on TimelineV2 for each row when (old._packageName is not '_com.zalnovia.timeline.allpackages') and ((select count(_id) from TimelineV2 where _packageName = old._packageName) = 0) begin delete from Timeline_statistics where _packageName = old._packageName; update Timeline_statistics set _count = _count - 1 where _packageName = '_com.zalnovia.timeline.allpackages'; end;");
                                db.execSQL("create trigger update_statistics2 after delete on TimelineV2 for each row when (old._packageName is not '_com.zalnovia.timeline.allpackages') and ((select count(_id) from TimelineV2 where _packageName = old._packageName) > 0) begin update Timeline_statistics set _count = _count - 1 where _packageName = old._packageName; update Timeline_statistics set _count = _count - 1 where _packageName = '_com.zalnovia.timeline.allpackages'; end;");
                                // Dropped if present so only insert_statistics maintains
                                // statistics on insert.
                                db.execSQL("drop trigger if exists insert_statistics_temp");
                                // Each insert recounts the package's rows, keeps its existing
                                // listing order or uses 999999 for a new package, and raises the
                                // aggregate row's count and last date.
                                db.execSQL("create trigger insert_statistics after insert on TimelineV2 for each row begin replace into Timeline_statistics (_packageName, _appLable, _lastOccurredDate, _count, _listingOrder) values (new._packageName, new._appLable, new._occurredDate, (select count(_id) from TimelineV2 where _packageName = new._packageName) , (select case when exists(select _listingOrder from Timeline_statistics where _packageName=new._packageName) then (select _listingOrder from Timeline_statistics where _packageName=new._packageName) else 999999 end)); update Timeline_statistics set _count = _count + 1, _lastOccurredDate = new._occurredDate where _packageName = '_com.zalnovia.timeline.allpackages'; end;");

                                // The same split for categories: removing the last row with a
                                // package and event id deletes its Category row, otherwise the
                                // count drops by one; rows with an empty event id are ignored, as
                                // in the insert trigger.
                                db.execSQL("create trigger update_category1 after delete on TimelineV2 for each row when (old._packageName is not '_com.zalnovia.timeline.allpackages') and (old._eventId is not '') and ((select count(_packageName) from TimelineV2 where _packageName = old._packageName and _eventId = old._eventId) = 0) begin delete from Category where _packageName = old._packageName and _eventId = old._eventId; end;");
                                db.execSQL("create trigger update_category2 after delete on TimelineV2 for each row when (old._packageName is not '_com.zalnovia.timeline.allpackages') and (old._eventId is not '') and ((select count(_packageName) from TimelineV2 where _packageName = old._packageName and _eventId = old._eventId) > 0) begin update Category set _count = _count - 1 where _packageName = old._packageName and _eventId = old._eventId; end;");
                                // insert_category_temp was created on TimelineV2_TEMP and stays
                                // attached to that table after the rename, so it is dropped and
                                // insert_category becomes the only insert trigger for categories.
                                db.execSQL("drop trigger if exists insert_category_temp");
                                db.execSQL("create trigger insert_category after insert on TimelineV2 for each row when (new._eventId is not '') begin replace into Category (_packageName, _eventId, _lastOccurredDate, _count) values (new._packageName, new._eventId, new._occurredDate, (select case when exists(select _count as newCount from Category where _packageName = new._packageName and _eventId = new._eventId) then (select _count+1 as newCount from Category where _packageName = new._packageName and _eventId = new._eventId) else 1 end)); end;");

                                prefEditor.putInt("DELETING_PERCENTAGE", 90);
                                prefEditor.apply();

                                // Attachment files for pruned rows are removed only when
                                // permitted; a failed delete is ignored and the loop continues.
                                if (permitted) {
                                    for (String extra : extras) {
                                        try {
                                            new File(extra).delete();
                                        }
                                        catch (Exception e) {
                                        }
                                    }
                                }

                                prefEditor.putInt("DELETING_PERCENTAGE", 98);
                                prefEditor.apply();

                                // Marked successful only after every step above, including the
                                // file deletions, has run without an exception.
                                db.setTransactionSuccessful();

                                prefEditor.putInt("DELETING_PERCENTAGE", 100);
                                prefEditor.apply();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            finally {
                                // Commits if the transaction was marked successful, otherwise
                                // rolls back every schema change above.
                                db.endTransaction();
                            }
                        }
                    }

                    // A completed export closes the file and moves LAST_BACKUP_DATE to this run's
                    // upper bound, so the next window starts just after it.
                    if (fileCreated && !stopRequested) {
                        if (outputStream != null) {
                            outputStream.flush();
                            outputStream.close();

                            prefEditor.putLong("LAST_BACKUP_DATE", currentDate);
                            prefEditor.apply();
                        }
                    } else
                    if (fileCreated && file.exists()) {
                        // A stopped export closes and deletes the partial file; LAST_BACKUP_DATE
                        // is unchanged, so the next run covers the same window again.
                        if (outputStream != null)
                            outputStream.close();
                        file.delete();
                    }
                }
                catch (Exception e) {
                    // Failures while writing or closing are printed, and the handler still goes on
                    // to finishBackup.
                    e.printStackTrace();
                }
            }

            // Runs whether or not the database was open or the export succeeded; clearing
            // backupAccepted afterwards keeps onDestroy from running it again.
            finishBackup();
            backupAccepted = false;
        }
        else {
            Log.e("BACKUP", "------------- Backup service denied!");
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Only STOP_BACKUP changes matter; the new value goes into stopRequested, which the row
        // loop checks before each row.
        if (s.equals("STOP_BACKUP")) {
            stopRequested = sharedPreferences.getBoolean("STOP_BACKUP", false);
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Delegates to IntentService, which queues the intent for onHandleIntent on its worker
        // thread and returns its default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
