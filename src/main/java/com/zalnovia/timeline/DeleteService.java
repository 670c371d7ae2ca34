/*
 * Deletes timeline rows that match a package, a search word, a sub-search word and a cutoff date
 * taken from an explicit intent, together with the files named in their _eventExtra column.
 * onHandleIntent builds one SQL where clause from the extras and runs all changes inside one
 * transaction. With 100 matches or fewer it deletes rows one at a time, letting the delete
 * triggers on TimelineV2 clean the FTS, statistics and category tables. Above 100 matches it
 * copies the rows to keep into _TEMP tables, rebuilds statistics with rebuildStatistics and swaps
 * the tables in. Default shared preferences carry the run's state: CAN_OPERATE is false while a
 * run lasts, DELETING_PERCENTAGE holds progress, and a STOP_DELETING change reaches the run
 * through the preference listener; finishDeleting resets these keys and sends a local
 * DELETE_FINISHED broadcast.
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
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.sql.LiveNotificationManager;
import app.timeline.TimelineStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the preference listener so that a STOP_DELETING change made while onHandleIntent is
 * working updates stopDeleting.
 */
public class DeleteService extends IntentService implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * True from the moment an intent passes the component check until the run ends; onDestroy uses
     * it to call finishDeleting only for a run that was cut short.
     */
    public boolean running = false;
    /**
     * Comes from STOP_DELETING, through the listener or a read before each batch; if it is true
     * when the run ends, the transaction is not marked successful, so row deletions roll back,
     * while files already deleted stay gone.
     */
    public boolean stopDeleting = false;

    public DeleteService() {
        super("Delete service");
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // The returned instance is not kept; only the call is made when the service is created.
        LiveNotificationManager.getInstance(this);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public final void onDestroy() {
        // running is cleared at the end of onHandleIntent, so this branch only runs when the
        // service is destroyed mid-run, and it restores CAN_OPERATE and the other keys.
        if (running)
        {
            finishDeleting();
            running = false;
        }
        super.onDestroy();
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        // Only an intent that resolves to this service class in this package is processed; any
        // other intent is logged and dropped before preferences or the database are touched.
        String className = "com.zalnovia.timeline.DeleteService";
        ComponentName cn = intent.resolveActivity(getPackageManager());
        if (!cn.getPackageName().equals(getPackageName()) || !cn.getClassName().equals(className))
        {
            Log.e("DELETE", "------------- Delete service denied!");
            return;
        }
        Log.e("DELETE", "------------- Delete service accepted!");
        running = true;

        //Accepted
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and unregistered in finishDeleting, so stop requests are heard only
        // while a run is in progress.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        SharedPreferences.Editor sharedEditor = sharedPreferences.edit();
        // CAN_OPERATE stays false until finishDeleting sets it back to true.
        sharedEditor.putBoolean("CAN_OPERATE", false);
        sharedEditor.apply();

        //Check permission
        boolean havePermission = true;
        // Below Android M the permission is granted at install time, so havePermission stays true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            int permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Without the permission, rows are still deleted but their extra files are left.
            if (permissionCheck == PackageManager.PERMISSION_DENIED){
                havePermission = false;
            }
        }

        //parse extra data
        String packageNameFilter = intent.getStringExtra("PACKAGE_NAME");
        String titleFilter = intent.getStringExtra("SEARCH_WORD");
        String detailFilter = intent.getStringExtra("SUB_SEARCH_WORD");
        // START_WITH turns on tag mode: the search word must begin the detail text instead of
        // appearing anywhere in it.
        boolean isTag = intent.getBooleanExtra("START_WITH", false);

        //Escape single quotes so the filters stay inside their SQL string literals
        if (packageNameFilter != null)
            packageNameFilter = packageNameFilter.replace("'", "''");
        // Doubling turns a word such as it's into it''s, which SQL reads back as it's.
        if (titleFilter != null)
            titleFilter = titleFilter.replace("'", "''");
        if (detailFilter != null)
            detailFilter = detailFilter.replace("'", "''");

        //Filter before this date
        long beforeThisDateFilter = intent.getLongExtra("SEARCH_DATE",0);

        //Build sql filter string
        String sqlHeader = "";
        // sqlHeader selects matching ids from the FTS table; for search word foo and sub-search
        // word bar outside tag mode it becomes _id in (select _id from fts_TimelineV2 where
        // _eventDetail like '%foo%' and _eventDetail like '%bar%').
        if (titleFilter != null && !titleFilter.isEmpty())
        {
            if (isTag)
                sqlHeader =  "_id in (select _id from fts_TimelineV2 where _eventDetail like '" + titleFilter + "%'";
            else
                sqlHeader =  "_id in (select _id from fts_TimelineV2 where _eventDetail like '%" + titleFilter + "%'";

            if (detailFilter != null && !detailFilter.isEmpty())
            {
                sqlHeader = sqlHeader + " and _eventDetail like '%" + detailFilter + "%'";
            }

            sqlHeader = sqlHeader + ")";
        }
        else {
            if (detailFilter != null && !detailFilter.isEmpty())
            {
                sqlHeader =  "_id in (select _id from fts_TimelineV2 where _eventDetail like '%" + detailFilter + "%')";
            }
        }

        //Build sql clause
        String clause = "";
        // The all-packages value counts as no package filter. With package com.a, cutoff 1000 and
        // the header above, clause becomes where (_packageName='com.a') and (_occurredDate<1000)
        // and (...). With no filters it stays empty and every row matches.
        if (packageNameFilter != null && !packageNameFilter.equals("_com.zalnovia.timeline.allpackages")) {
            clause = " where (_packageName='" + packageNameFilter + "')";
            // A cutoff of 0 or less adds no date condition anywhere in this method.
            if (beforeThisDateFilter > 0) {
                clause = clause + " and (_occurredDate<" + beforeThisDateFilter + ")";
            }
            if (!sqlHeader.isEmpty())
                clause = clause + " and (" + sqlHeader + ")";
        }
        else {
            if (!sqlHeader.isEmpty())
            {
                if (beforeThisDateFilter > 0) {
                    clause = " where (_occurredDate<" + beforeThisDateFilter + ") and (" + sqlHeader + ")";
                }
                else {
                    clause =  " where " + sqlHeader;
                }
            }
            else {
                if (beforeThisDateFilter > 0) {
                    clause = " where (_occurredDate<" + beforeThisDateFilter + ")";
                }
            }

        }

        // Both queries share the clause, so the count and the rows listed for deletion cover the
        // same set.
        String sql = "select _id, _eventExtra from TimelineV2" + clause;
        String sqlCount = "select count(_id) as _count from TimelineV2" + clause;

        //Open database
        TimelineStore timelineStore = TimelineApplication.getTimelineStore(getApplicationContext());
        SQLiteDatabase database = timelineStore.getDatabase();
        // When no open database is available nothing is deleted, but finishDeleting still runs, so
        // CAN_OPERATE is restored and listeners get DELETE_FINISHED.
        if (database == null || !database.isOpen())
        {
            finishDeleting();
            running = false;
            return;
        }

        //Start deleting
        database.beginTransaction();
        // endTransaction in finally commits only if setTransactionSuccessful was reached, so an
        // exception or a stop request rolls back every row change made below.
        try {
            int totalItems = 0;
            Cursor cursor = database.rawQuery(sqlCount, null);
            if (cursor != null)
            {
                cursor.moveToFirst();
                totalItems = cursor.getInt(0);
                cursor.close();
            }
            int deletedItems = 0;
            int oldPercentage = 0;

            int indexNumber = 1;
            int limitItem = 100;
            // There is one batch per 100 rows, plus one: 250 matches give 3 batches, 100 give 2,
            // and 0 give 1, which the loop leaves at once.
            int totalIndex = totalItems / limitItem + 1;

            //Many items: copy the rows to keep into new tables and swap them in
            if (totalItems > limitItem)
            {
                //Build a list that contains extra paths of files that need to be removed
                List<String> extraList = new ArrayList<>();
                // The bulk path does not act on stop requests while it works; stopDeleting is only
                // checked when the run ends. Extra paths are gathered first because the copy
                // leaves the deleted rows out of the new tables.
                cursor = database.rawQuery(sql, null);
                if (cursor != null)
                {
                    if (cursor.getCount() > 0)
                    {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast())
                        {
                            String extra = cursor.getString(cursor.getColumnIndex("_eventExtra"));
                            if (extra != null && !extra.isEmpty()) {
                                extraList.add(extra);
                            }
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                //Drop temporary tables
                database.execSQL("drop table if exists TimelineV2_TEMP");
                // Leftover _TEMP tables from an earlier run are dropped so that the create
                // statements below do not fail.
                database.execSQL("drop table if exists fts_TimelineV2_TEMP");
                database.execSQL("drop table if exists Category_TEMP");
                database.execSQL("drop table if exists Timeline_statistics_TEMP");

                sharedEditor.putInt("DELETING_PERCENTAGE", 5);
                sharedEditor.apply();

                //Create new temporary tables
                database.execSQL("create table TimelineV2_TEMP (_id integer primary key autoincrement, _packageName varchar(255) not null, _appLable varchar(255) not null, _eventId varchar(255) not null, _eventExtra varchar(255) not null, _eventDetail text, _occurredDate long not null);");
                database.execSQL("create table Category_TEMP (_packageName varchar(255) not null, _eventId varchar(255) not null, _lastOccurredDate long not null default 0, _count integer default 0, PRIMARY KEY (_packageName, _eventId));");
                // While rows are copied into TimelineV2_TEMP, this trigger builds Category_TEMP.
                // The first row of a package and event id gets count 1, each further row adds 1,
                // and the date comes from the last inserted row.
                database.execSQL("create trigger insert_category_temp after insert on TimelineV2_TEMP for each row when (new._eventId is not \'\') begin replace into Category_TEMP (_packageName, _eventId, _lastOccurredDate, _count) values (new._packageName, new._eventId, new._occurredDate, (select case when exists(select _count as newCount from Category_TEMP where _packageName = new._packageName and _eventId = new._eventId) then (select _count+1 as newCount from Category_TEMP where _packageName = new._packageName and _eventId = new._eventId) else 1 end)); end;");
                database.execSQL("create table Timeline_statistics_TEMP (_packageName varchar(255) primary key not null, _appLable varchar(255) not null default \'\', _lastOccurredDate long not null default 0, _count integer default 0, _listingOrder integer default 999999);");
                database.execSQL("create virtual table fts_TimelineV2_TEMP USING fts4 (tokenize=unicode61, _id, _eventDetail)");
                // The all-packages row is created first with listing order 0; rebuildStatistics
                // fills in its totals later.
                database.execSQL("insert into Timeline_statistics_TEMP (_packageName, _listingOrder) values (\'_com.zalnovia.timeline.allpackages\', 0)");

                sharedEditor.putInt("DELETING_PERCENTAGE", 10);
                sharedEditor.apply();

                //Insert into new temporary tables
                String clauseToInsert = "";
                // clauseToInsert is the opposite of the delete filter: only rows that do NOT match
                // are copied into the new tables, and everything left out counts as deleted. In
                // tag mode the detail must start with the word, as in the count and row path.
                if (titleFilter != null && !titleFilter.isEmpty()) {
                    if (isTag)
                        clauseToInsert =  " WHERE NOT (b._eventDetail LIKE \'" + titleFilter + "%\'";
                    else
                        clauseToInsert =  " WHERE NOT (b._eventDetail LIKE \'%" + titleFilter + "%\'";

                    if (packageNameFilter != null && !packageNameFilter.equals("_com.zalnovia.timeline.allpackages")) {
                        clauseToInsert = clauseToInsert + " AND a._packageName = \'" + packageNameFilter + "\'";
                    }
                    if (beforeThisDateFilter > 0) {
                        clauseToInsert = clauseToInsert + " AND a._occurredDate < " + beforeThisDateFilter;
                    }
                }
                else {
                    // Without a search word, package com.a and cutoff 1000 give WHERE NOT
                    // (a._packageName = 'com.a' AND a._occurredDate < 1000), so rows of other
                    // packages and later rows of com.a are copied.
                    if (packageNameFilter != null && !packageNameFilter.equals("_com.zalnovia.timeline.allpackages")) {
                        clauseToInsert = " WHERE NOT (a._packageName = \'" + packageNameFilter + "\'";
                        if (beforeThisDateFilter > 0) {
                            clauseToInsert = clauseToInsert + " AND a._occurredDate < " + beforeThisDateFilter;
                        }
                    } else {
                        if (beforeThisDateFilter > 0) {
                            clauseToInsert = " WHERE NOT ( a._occurredDate < " + beforeThisDateFilter;
                        }
                        else {
                            clauseToInsert = " WHERE NOT ( a._occurredDate >= 0" ;
                        }
                    }
                }

                // The sub-search word narrows the deleted rows here too, as in the count and row path.
                Object[] detailArgs = new Object[0];
                if (detailFilter != null && !detailFilter.isEmpty()) {
                    // This condition sits inside the NOT group, so a row is left out only if it
                    // also contains the sub-search word. The bound value uses the unescaped extra,
                    // because a bound argument needs no doubled quotes.
                    clauseToInsert = clauseToInsert + " AND b._eventDetail LIKE ?";
                    detailArgs = new Object[]{"%" + intent.getStringExtra("SUB_SEARCH_WORD") + "%"};
                }

                if (clauseToInsert.equals(" WHERE NOT ("))
                    clauseToInsert = "";
                else
                    clauseToInsert = clauseToInsert + ")";

                String copyRowsSql = "";
                // The detail text is not copied into TimelineV2_TEMP; it lives only in the FTS
                // table copied next. Each inserted row fires insert_category_temp.
                copyRowsSql = "INSERT INTO TimelineV2_TEMP SELECT a._id as _id, a._packageName as _packageName, a._appLable as _appLable, a._eventId as _eventId, a._eventExtra as _eventExtra, null as _eventDetail, a._occurredDate as _occurredDate FROM TimelineV2 AS a INNER JOIN fts_TimelineV2 AS b ON (a._id=b._id)";
                copyRowsSql = copyRowsSql + clauseToInsert ;
                // detailArgs is empty unless a sub-search word is set, which matches the single ?
                // in the clause.
                database.execSQL(copyRowsSql, detailArgs);

                sharedEditor.putInt("DELETING_PERCENTAGE", 40);
                sharedEditor.apply();

                // The FTS copy uses the same join, clause and arguments, so it holds the same ids
                // as TimelineV2_TEMP.
                database.execSQL("INSERT INTO fts_TimelineV2_TEMP SELECT a._id as _id, b._eventDetail as _eventDetail FROM TimelineV2 AS a INNER JOIN fts_TimelineV2 AS b ON (a._id=b._id)"+clauseToInsert, detailArgs);

                sharedEditor.putInt("DELETING_PERCENTAGE", 60);
                sharedEditor.apply();

                // This must run before the swap, because it reads listing order from the live
                // Timeline_statistics and writes totals into Timeline_statistics_TEMP.
                rebuildStatistics(database);

                sharedEditor.putInt("DELETING_PERCENTAGE", 70);
                sharedEditor.apply();

                //Drop old tables
                sharedEditor.putInt("DELETING_PERCENTAGE", 80);
                sharedEditor.apply();

                // Tables renamed to _OLD in the previous bulk run are dropped only here, so they
                // stay in the database until the next bulk run.
                database.execSQL("drop table if exists TimelineV2_OLD");
                database.execSQL("drop table if exists fts_TimelineV2_OLD");
                database.execSQL("drop table if exists Category_OLD");
                database.execSQL("drop table if exists Timeline_statistics_OLD");
                // Indexes and triggers are dropped by name so they can be created again on the
                // swapped-in tables below.
                database.execSQL("drop index if exists idxToSearchTimeline");
                database.execSQL("drop index if exists idxToSearchStatistics");
                database.execSQL("drop index if exists idxToSearchCategory");
                database.execSQL("drop trigger if exists delete_fts");
                database.execSQL("drop trigger if exists update_statistics1");
                database.execSQL("drop trigger if exists update_statistics2");
                database.execSQL("drop trigger if exists insert_statistics");

                database.execSQL("drop trigger if exists update_category1");
                database.execSQL("drop trigger if exists update_category2");
                database.execSQL("drop trigger if exists insert_category");

                // The live tables move to _OLD and the _TEMP tables take their names; from here on
                // TimelineV2 holds only the kept rows.
                database.execSQL("ALTER TABLE TimelineV2 RENAME TO TimelineV2_OLD");
                database.execSQL("ALTER TABLE fts_TimelineV2 RENAME TO fts_TimelineV2_OLD");
                database.execSQL("ALTER TABLE Category RENAME TO Category_OLD");
                database.execSQL("ALTER TABLE Timeline_statistics RENAME TO Timeline_statistics_OLD");

                database.execSQL("ALTER TABLE TimelineV2_TEMP RENAME TO TimelineV2");
                database.execSQL("ALTER TABLE fts_TimelineV2_TEMP RENAME TO fts_TimelineV2");
                database.execSQL("ALTER TABLE Category_TEMP RENAME TO Category");
                database.execSQL("ALTER TABLE Timeline_statistics_TEMP RENAME TO Timeline_statistics");

                String createIdxTimeline = "create index idxToSearchTimeline  ON TimelineV2 (_packageName, _occurredDate);";
                database.execSQL(createIdxTimeline);

                String createIdxStatistics = "create index idxToSearchStatistics  ON Timeline_statistics  (_appLable);";
                database.execSQL(createIdxStatistics);

                String createIdxCategory = "create index idxToSearchCategory  ON Category (_packageName, _lastOccurredDate);";
                database.execSQL(createIdxCategory);

                // These triggers keep the FTS, statistics and category tables in step with later
                // deletes from TimelineV2, including those made by the batch loop of a later run.
                String createDeleteFtsTrigger = "create trigger delete_fts after delete on TimelineV2 for each row begin delete from fts_TimelineV2 where _id = old._id; end;";
                database.execSQL(createDeleteFtsTrigger);

                // update_statistics1 removes a package's statistics row once its last timeline row
                // is deleted, and update_statistics2 lowers the package's count otherwise; both
                // also lower the all-packages count by one.
                String createUpdateStatistics1Trigger = "create trigger update_statistics1 after delete on TimelineV2 for each row when (old._packageName is not \'_com.zalnovia.timeline.allpackages\') and ((select count(_id) from TimelineV2 where _packageName = old._packageName) = 0) begin delete from Timeline_statistics where _packageName = old._packageName; update Timeline_statistics set _count = _count - 1 where _packageName = \'_com.zalnovia.timeline.allpackages\'; end;";
                database.execSQL(createUpdateStatistics1Trigger);

                String createUpdateStatistics2Trigger = "create trigger update_statistics2 after delete on TimelineV2 for each row when (old._packageName is not \'_com.zalnovia.timeline.allpackages\') and ((select count(_id) from TimelineV2 where _packageName = old._packageName) > 0) begin update Timeline_statistics set _count = _count - 1 where _packageName = old._packageName; update Timeline_statistics set _count = _count - 1 where _packageName = \'_com.zalnovia.timeline.allpackages\'; end;";
                database.execSQL(createUpdateStatistics2Trigger);

                database.execSQL("drop trigger if exists insert_statistics_temp");
                // On insert, the package's statistics row is replaced with its current row count
                // and keeps its listing order, or gets 999999 for a new package; the all-packages
                // row gains one and takes the new date.
                String createInsertStatisticsTrigger = "create trigger insert_statistics after insert on TimelineV2 for each row begin replace into Timeline_statistics (_packageName, _appLable, _lastOccurredDate, _count, _listingOrder) values (new._packageName, new._appLable, new._occurredDate, (select count(_id) from TimelineV2 where _packageName = new._packageName) , (select case when exists(select _listingOrder from Timeline_statistics where _packageName=new._packageName) then (select _listingOrder from Timeline_statistics where _packageName=new._packageName) else 999999 end)); update Timeline_statistics set _count = _count + 1, _lastOccurredDate = new._occurredDate where _packageName = \'_com.zalnovia.timeline.allpackages\'; end;";
                database.execSQL(createInsertStatisticsTrigger);

                String createUpdateCategory1Trigger = "create trigger update_category1 after delete on TimelineV2 for each row when (old._packageName is not \'_com.zalnovia.timeline.allpackages\') and (old._eventId is not \'\') and ((select count(_packageName) from TimelineV2 where _packageName = old._packageName and _eventId = old._eventId) = 0) begin delete from Category where _packageName = old._packageName and _eventId = old._eventId; end;";
                database.execSQL(createUpdateCategory1Trigger);

                String createUpdateCategory2Trigger = "create trigger update_category2 after delete on TimelineV2 for each row when (old._packageName is not \'_com.zalnovia.timeline.allpackages\') and (old._eventId is not \'\') and ((select count(_packageName) from TimelineV2 where _packageName = old._packageName and _eventId = old._eventId) > 0) begin update Category set _count = _count - 1 where _packageName = old._packageName and _eventId = old._eventId; end;";
                database.execSQL(createUpdateCategory2Trigger);

                // insert_category_temp is dropped before insert_category is created, so one insert
                // trigger is left maintaining Category.
                database.execSQL("drop trigger if exists insert_category_temp");
                String createInsertCategoryTrigger = "create trigger insert_category after insert on TimelineV2 for each row when (new._eventId is not \'\') begin replace into Category (_packageName, _eventId, _lastOccurredDate, _count) values (new._packageName, new._eventId, new._occurredDate, (select case when exists(select _count as newCount from Category where _packageName = new._packageName and _eventId = new._eventId) then (select _count+1 as newCount from Category where _packageName = new._packageName and _eventId = new._eventId) else 1 end)); end;";
                database.execSQL(createInsertCategoryTrigger);

                oldPercentage = 90;
                sharedEditor.putInt("DELETING_PERCENTAGE", oldPercentage);
                sharedEditor.apply();

                //Remove the extra files
                if (havePermission)
                {
                    // Each file is removed on its own, a failure on one is ignored, and the rest
                    // are still tried. File deletions are not undone if the transaction rolls
                    // back.
                    for (int i = 0; i<extraList.size(); i++) {
                        String item = extraList.get(i);
                        try {
                            File file = new File(item);
                            file.delete();
                        }
                        catch (Exception ex) {
                        }
                    }
                }

                oldPercentage = 95;
                sharedEditor.putInt("DELETING_PERCENTAGE", oldPercentage);
                sharedEditor.apply();
                //Rows are already removed, so the batch loop below is skipped
                indexNumber = totalIndex + 1;
            }
            while (indexNumber <= totalIndex) {

                // The query reads the first 100 matching rows, since rows deleted in earlier
                // batches no longer match. The check (indexNumber - 1) * 100 <= totalItems ends
                // the loop, and 0 matches break out at once.
                if (totalItems > 0 && (indexNumber - 1)*limitItem <= totalItems) {

                    //Build a list that contains items that need to be removed (limit 100 items)
                    cursor = database.rawQuery(sql + " limit " + limitItem, null);
                    if (cursor != null)
                    {
                        if (cursor.getCount() > 0)
                        {
                            cursor.moveToFirst();
                            // STOP_DELETING is read again at the start of each batch; between
                            // reads the listener can set stopDeleting, which ends the row loop
                            // early.
                            stopDeleting = sharedPreferences.getBoolean("STOP_DELETING", false);
                            while (!stopDeleting && !cursor.isAfterLast())
                            {
                                deletedItems += 1;
                                int itemId = cursor.getInt(cursor.getColumnIndex("_id"));
                                String extra = cursor.getString(cursor.getColumnIndex("_eventExtra"));

                                //Remove from db first
                                String sqlToRemove = "delete from TimelineV2 where _id="+itemId;
                                // Deleting the row fires the delete triggers that clean its FTS,
                                // statistics and category entries. An exception is only printed,
                                // and the row still counts toward progress.
                                try
                                {
                                    database.execSQL(sqlToRemove);

                                    if (havePermission)
                                    {
                                        if (extra != null && !extra.isEmpty()) {
                                            //Remove the extra file
                                            File file = new File(extra);
                                            file.delete();
                                        }
                                    }
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }

                                //Update deleting percentage
                                int percentage = (int)((float)deletedItems/totalItems * 100);
                                // Progress compares rows tried against the first count. With 80
                                // matches, the first row gives 1/80*100 = 1.25, stored as 1, and
                                // the value is written only when it changes.
                                if (percentage != oldPercentage)
                                {
                                    oldPercentage = percentage;
                                    sharedEditor.putInt("DELETING_PERCENTAGE", oldPercentage);
                                    sharedEditor.apply();
                                }
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                    indexNumber += 1;
                }
                else {
                    break;
                }
            }
            // A stop request leaves the transaction unmarked, so endTransaction rolls back every
            // row deleted in this run.
            if (!stopDeleting)
            {
                database.setTransactionSuccessful();
            }
            // The 100 written here is replaced with 0 by finishDeleting.
            oldPercentage = 100;
            sharedEditor.putInt("DELETING_PERCENTAGE", oldPercentage);
            sharedEditor.apply();

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            database.endTransaction();
        }
        finishDeleting();
        running = false;
    }

    /**
     * Called at the end of a run, when no database is available, and from onDestroy for a run cut
     * short. It releases the store's database, stops listening for changes and sets CAN_OPERATE
     * true, STOP_DELETING false and DELETING_PERCENTAGE 0.
     */
    public final void finishDeleting()
    {
        stopDeleting = false;
        TimelineStore timelineStore = TimelineApplication.getTimelineStore(getApplicationContext());
        timelineStore.releaseDatabase();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        SharedPreferences.Editor sharedEditor = sharedPreferences.edit();
        sharedEditor.putBoolean("CAN_OPERATE", true);
        sharedEditor.putBoolean("STOP_DELETING", false);
        sharedEditor.putInt("DELETING_PERCENTAGE", 0);
        sharedEditor.apply();
        Intent intent = new Intent();
        intent.setAction("DELETE_FINISHED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Requires a filled TimelineV2_TEMP and a Timeline_statistics_TEMP that already holds the
     * all-packages row. It fills that row with the total row count and latest date, then writes
     * one row per package with its count, latest date, a label from one of its rows and its
     * listing order from the live Timeline_statistics, using 1 when that order is null.
     */
    public static void rebuildStatistics(SQLiteDatabase database) {
        // The subqueries repeat the totals on every row with a non-empty package name, and only
        // the first such row is read. When no such row exists, the all-packages row keeps count 0
        // and date 0.
        String query = "SELECT (SELECT count(_id) FROM TimelineV2_TEMP) AS _count, (SELECT max(_occurredDate) FROM TimelineV2_TEMP) AS _lastOccurredDate  FROM TimelineV2_TEMP WHERE _packageName!=\'\'";
        Cursor totalsCursor = database.rawQuery(query, null);
        if (totalsCursor != null)
        {
            if (totalsCursor.getCount() > 0)
            {
                totalsCursor.moveToFirst();

                String appLable = "";
                long lastOccurredDate = totalsCursor.getLong(totalsCursor.getColumnIndex("_lastOccurredDate"));
                int countNum = totalsCursor.getInt(totalsCursor.getColumnIndex("_count"));
                database.execSQL("update Timeline_statistics_TEMP set _appLable = '" + appLable + "', _lastOccurredDate = " + lastOccurredDate + ", _count = " + countNum + " where _packageName = '_com.zalnovia.timeline.allpackages'");
            }
            totalsCursor.close();
        }
        query = "select _packageName from TimelineV2_TEMP group by _packageName";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    String packageName = cursor.getString(0);
                    // All three ? take the same package name; binding keeps quotes in a package
                    // name from breaking the query.
                    query = "SELECT _id, _appLable, (SELECT count(_id) FROM TimelineV2_TEMP WHERE _packageName=?) AS _count, (SELECT max(_occurredDate) FROM TimelineV2_TEMP WHERE _packageName=?) AS _lastOccurredDate  FROM TimelineV2_TEMP WHERE _packageName=? GROUP BY _packageName";
                    Cursor packageCursor = database.rawQuery(query, new String[]{packageName, packageName, packageName});
                    if (packageCursor != null)
                    {
                        if (packageCursor.getCount() > 0)
                        {
                            packageCursor.moveToFirst();
                            String appLable = packageCursor.getString(packageCursor.getColumnIndex("_appLable"));
                            long lastOccurredDate = packageCursor.getLong(packageCursor.getColumnIndex("_lastOccurredDate"));
                            int countNum = packageCursor.getInt(packageCursor.getColumnIndex("_count"));
                            // replace into overwrites any row for this package that
                            // Timeline_statistics_TEMP already holds.
                            query = "replace into Timeline_statistics_TEMP (_packageName, _appLable, _lastOccurredDate, _count, _listingOrder) values (?, ?, " + lastOccurredDate + "," + countNum + ", (select case when _listingOrder is null then 1 else _listingOrder end from Timeline_statistics where _packageName=?))";
                            database.execSQL(query, new Object[]{packageName, appLable, packageName});
                        }
                        packageCursor.close();
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys are ignored, including DELETING_PERCENTAGE, which the run itself writes.
        if (key.equals("STOP_DELETING"))
        {
            stopDeleting = sharedPreferences.getBoolean("STOP_DELETING", false);
        }
    }
}
