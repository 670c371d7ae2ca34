/*
 * Manages the SQLite schema for a timeline of per-app events. It holds a TimelineV2 event table
 * and a full-text table for event details. It also keeps a per-package statistics table with one
 * extra all-packages row, and a Category table keyed by package and event id. Triggers on
 * TimelineV2 keep the statistics and Category counts in step with inserts and deletes, and remove
 * full-text rows on delete. onCreate builds the version 7 schema in one pass, while onUpgrade
 * chains static migration steps chosen from the old and new versions. Listeners hear
 * onBeforeUpgrade before migration and onReady after create, upgrade or open.
 */
package app.timeline;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * As a SQLiteOpenHelper subclass, the framework calls onConfigure, then onCreate, onUpgrade or
 * onDowngrade as the stored version requires, then onOpen, all on the thread that first asks for
 * the database.
 */
public final class TimelineDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Callbacks raised from inside the open sequence, on the thread that opens the database.
	 */
	public interface TimelineListener{
		void onReady();
		void onBeforeUpgrade();
	}
	/**
	 * Iterated during every open, so a listener must be added before the first database request to
	 * hear that open's onReady.
	 */
	public ArrayList<TimelineListener> listeners; 
	/**
	 * Set true by onCreate, onUpgrade and onOpen; nothing shown sets it back to false after
	 * construction.
	 */
	public boolean ready;
	public TimelineDatabaseHelper(Context context) {
		// Version 7 is what the framework passes to onUpgrade as newVersion, so only the
		// newVersion == 7 branch is reached through this constructor.
		super(context, "Timeline.db", null, 7);
		listeners = new ArrayList<TimelineDatabaseHelper.TimelineListener>();
		ready = false;
		// Kept only so onUpgrade can reach the default shared preferences.
		this.context = context;
	}

	public Context context;

	public SQLiteDatabase primaryDatabase;
	public SQLiteDatabase secondaryDatabase;

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds every object of the version 7 schema directly, with the same definitions the
		// version 7 upgrade path ends with.
		db.execSQL(this.createTable_TimelineV2);
		db.execSQL(this.createIndex_TimelineV2);

		db.execSQL(this.createTable_Category);
		db.execSQL(this.createIndex_Category);
		db.execSQL(this.createTrigger_Category_Update1);
		db.execSQL(this.createTrigger_Category_Update2);
		// Category triggers: insert counts rows per package and event id, and the two delete
		// triggers either drop the Category row or decrement it and refresh its date.
		db.execSQL(this.createTrigger_Category_Insert);

		db.execSQL(this.createTable_Statistics);
		db.execSQL(this.createIndex_Statistics);

		db.execSQL(this.createTable_FTS);
		db.execSQL(this.createTrigger_DeleteFTS);
		// The last-date variants of both delete triggers are used here, matching what
		// applyStatisticsTriggers installs on upgrade.
		db.execSQL(createTrigger_UpdateStatistics1_LastDate);
		db.execSQL(CREATE_TRIGGER_UPDATE_STATISTICS2_LAST_DATE);
		db.execSQL(CREATE_TRIGGER_INSERT_STATISTICS);
		// The all-packages row has to exist before any timeline insert, because insert_statistics
		// only updates it and never creates it.
		db.execSQL(CREATE_RECORD_ALLPACKAGE);
		
		// The framework calls onOpen right after onCreate, so listeners get onReady twice on the
		// first open.
		ready = true;
		for(TimelineListener tmp : listeners){
			tmp.onReady();
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		// Runs on every open, including right after onCreate or onUpgrade.
		ready = true;
		for(TimelineListener tmp : listeners){
			tmp.onReady();
		}
	}
	
	@Override
	public void onConfigure(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(listeners.size() > 0){
			for(TimelineListener tmp : listeners){
				tmp.onBeforeUpgrade();
			}
		}
		
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Stores old versions at 4 or below a flag in preferences that asks for a sync of earlier
		// data, unless an earlier sync is already recorded as done.
		if (oldVersion <= 4) {
			//if need, sync previous timeline 
			boolean isPrevDataSynced = sp.getBoolean("PREV_DATA_SYNCED", false);
			if (!isPrevDataSynced) {
				SharedPreferences.Editor e = sp.edit();
				e.putBoolean("NEED_PREV_DATA_SYNC", true);
				e.apply();
			}
		}
		
		// The branch is picked by the target version, then by the old version. Each branch runs
		// the steps for every schema change between the two, in order.
		if (newVersion == 2) {
			//add FTS
			this.recreateFtsTimeline(db);
		}else if (newVersion == 3) {
			//add trigger for delete fts
			if (oldVersion == 1) {
				this.recreateFtsTimeline(db);
			}
			// If delete_fts already exists, creation throws; the error is printed and the upgrade
			// goes on.
			try {
				db.execSQL(this.createTrigger_DeleteFTS);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(newVersion == 4){
			//Add statistics
			if(oldVersion == 1){
				this.recreateTimelineSchema(db);
			}else{
				this.recreateStatisticsSchema(db);
			}
		}else if (newVersion == 5) {
			//Add Category
			if (oldVersion == 1) {
				this.recreateTimelineSchema(db);
				this.applyCategorySchema(db);
			} else {
				if (oldVersion < 4) {
					//apply statistics schema
					this.recreateStatisticsSchema(db);
					this.applyCategorySchema(db);
				}else{
					this.applyCategorySchema(db);
				}
			}
		}else if (newVersion == 6) {
			//Rebuild statistics with the default listing order
			if (oldVersion == 1) {
				this.recreateTimelineSchema(db);
				this.applyCategorySchema(db);
				this.applyStatisticsListingOrder(db);
			} else {
				if(oldVersion < 4){
					//apply statistics schema
					this.recreateStatisticsSchema(db);
					this.applyCategorySchema(db);
					this.applyStatisticsListingOrder(db);
				}else{
					if(oldVersion < 5){
						//apply category schema
						this.applyCategorySchema(db);
						this.applyStatisticsListingOrder(db);
					}else{
						this.applyStatisticsListingOrder(db);
					}
				}
			}
		}else if (newVersion == 7) {
			//Keep last occurred dates up to date on delete
			if (oldVersion == 1) {
				// From version 1 the old Timeline table is migrated first, then every later step
				// runs. For example, 5 to 7 reaches the oldVersion < 6 branch and runs only
				// applyStatisticsListingOrder and applyStatisticsTriggers.
				this.recreateTimelineSchema(db);
				this.applyCategorySchema(db);
				this.applyStatisticsListingOrder(db);
				this.applyStatisticsTriggers(db);
			} else {
				if(oldVersion < 4){
					//apply statistics schema
					this.recreateStatisticsSchema(db);
					this.applyCategorySchema(db);
					this.applyStatisticsListingOrder(db);
					this.applyStatisticsTriggers(db);
				}else{
					if(oldVersion < 5){
						//apply category schema
						this.applyCategorySchema(db);
						this.applyStatisticsListingOrder(db);
						this.applyStatisticsTriggers(db);
					}else{
						// Since onUpgrade only runs when oldVersion is below 7, the else branch
						// here handles oldVersion 6.
						if(oldVersion < 6){
							this.applyStatisticsListingOrder(db);
							this.applyStatisticsTriggers(db);
						}else{
							this.applyStatisticsTriggers(db);
						}
					}
				}
			}
		}
		// onOpen follows, so listeners get onReady twice after an upgrade as well.
		ready = true;
		for(TimelineListener tmp : listeners){
			tmp.onReady();
		}
	}

	/**
	 * An empty override replaces the default, which throws on downgrade, so a newer database file
	 * opens with its schema left as it is.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Drops and rebuilds the statistics table and its triggers, then repopulates it from
	 * TimelineV2 in one transaction. Any exception is printed, the transaction ends without
	 * success so its changes roll back, and the caller carries on.
	 */
	public static void recreateStatisticsSchema(SQLiteDatabase db){
		db.beginTransaction();
		try {
				// Indexes are dropped before being created because the create statements have no
				// IF NOT EXISTS and would fail on an existing name.
				db.execSQL(dropIndex_CrashOld);
				db.execSQL(dropIndex_TimelineOld);
				db.execSQL(createIndex_TimelineV2);

				db.execSQL(dropTrigger_InsertFTSOld);
				db.execSQL(dropTrigger_DeleteFTSOld);
				// The insert_fts trigger is dropped but not recreated, so full-text rows are only
				// written by explicit inserts, while deletes still cascade through delete_fts.
				db.execSQL(createTrigger_DeleteFTS);

				db.execSQL(dropTable_StatisticsOld);
				db.execSQL(createTable_Statistics);
				db.execSQL(createIndex_Statistics);
				db.execSQL(dropTrigger_UpdateStatistics1Old);
				db.execSQL(dropTrigger_UpdateStatistics2Old);
				db.execSQL(dropTrigger_InsertStatisticsOld);
				// These are the plain delete triggers that update counts only;
				// applyStatisticsTriggers later swaps in the versions that also refresh dates.
				db.execSQL(createTrigger_UpdateStatistics1);
				db.execSQL(CREATE_TRIGGER_UPDATE_STATISTICS2);
				db.execSQL(CREATE_TRIGGER_INSERT_STATISTICS);
				// The all-packages row is inserted before refreshStatistics, whose first update
				// only changes an existing row.
				db.execSQL(CREATE_RECORD_ALLPACKAGE);
				refreshStatistics(db);

				// Only reached when every statement succeeded; without it endTransaction rolls
				// everything back.
				db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
	}
	
	/**
	 * Rebuilds the statistics table through a rename-and-copy and recreates Category from scratch.
	 * It uses no transaction of its own, so a failing statement throws straight to onUpgrade.
	 */
	public static void applyCategorySchema(SQLiteDatabase db){
		db.execSQL(dropIndex_TimelineOld);
		db.execSQL(createIndex_TimelineV2);
		
		// The old table is renamed rather than dropped so its rows can be copied into the new
		// layout, which adds _listingOrder.
		db.execSQL(RENAME_TABLE_STATISTICS_TO_OLD);
		db.execSQL(createTable_Statistics);
		db.execSQL(moveStatistics_DataFromOldToNew);
		// The copy above already gives every row _listingOrder 0, so this only restates the
		// all-packages value.
		db.execSQL(FIX_RECORD_ALLPACKAGE);
		// After the rename, idxToSearchStatistics still exists on the renamed table, so it must be
		// dropped before the same name is created on the new one.
		db.execSQL(dropIndex_StatisticsOld);
		db.execSQL(createIndex_Statistics);
		db.execSQL(dropTrigger_UpdateStatistics1Old);
		db.execSQL(dropTrigger_UpdateStatistics2Old);
		db.execSQL(dropTrigger_InsertStatisticsOld);
		db.execSQL(createTrigger_UpdateStatistics1);
		db.execSQL(CREATE_TRIGGER_UPDATE_STATISTICS2);
		db.execSQL(CREATE_TRIGGER_INSERT_STATISTICS);
		
		// Category is recreated empty; existing timeline rows are not counted into it, so only
		// later inserts create Category rows.
		db.execSQL(dropTable_CategoryOld);
		db.execSQL(dropIndex_CategoryOld);
		db.execSQL(dropTrigger_Category_Update1Old);
		db.execSQL(dropTrigger_Category_Update2Old);
		db.execSQL(dropTrigger_Category_InsertOld);
		db.execSQL(createTable_Category);
		db.execSQL(createIndex_Category);
		db.execSQL(createTrigger_Category_Update1);
		// This update_category2 variant only decrements the count; applyStatisticsTriggers later
		// replaces it with one that also refreshes the date.
		db.execSQL(createTrigger_Category_Update2_noLastDate);
		db.execSQL(createTrigger_Category_Insert);
	}

	/**
	 * Copies statistics into a fresh table that gives every package _listingOrder 999999 and the
	 * all-packages row 0, then installs a single delete trigger for counts.
	 */
	public static void applyStatisticsListingOrder(SQLiteDatabase db){
		// applyCategorySchema leaves Timeline_statistics_OLD behind, and the rename below would
		// fail if that name were still taken.
		db.execSQL(dropTable_TimelineStatisticsOLD);
		db.execSQL(RENAME_TABLE_STATISTICS_TO_OLD);
		db.execSQL(createTable_Statistics);
		db.execSQL(moveStatistics_DataFromOldToNew_noListingOrder);
		// Needed here because the copy above set the all-packages row to 999999 like every
		// package.
		db.execSQL(FIX_RECORD_ALLPACKAGE);
		db.execSQL(dropIndex_StatisticsOld);
		db.execSQL(createIndex_Statistics);
		
		db.execSQL(dropTrigger_InsertStatisticsOld);
		db.execSQL(CREATE_TRIGGER_INSERT_STATISTICS);
		
		db.execSQL(dropTrigger_UpdateStatistics1Old);
		db.execSQL(dropTrigger_UpdateStatistics2Old);
		// update_statistics decrements counts on every delete but never removes a package row at
		// zero; applyStatisticsTriggers drops it again on the version 7 path.
		db.execSQL(CREATE_TRIGGER_UPDATE_STATISTICS);
	}

	/**
	 * Swaps every statistics delete trigger and update_category2 for the variants that also
	 * recompute last occurred dates, dropping each name first so creation cannot clash.
	 */
	public static void applyStatisticsTriggers(SQLiteDatabase db){
		db.execSQL(dropTrigger_UpdateStatisticsOld);
		db.execSQL(dropTrigger_UpdateStatistics1Old);
		db.execSQL(dropTrigger_UpdateStatistics2Old);
		db.execSQL(createTrigger_UpdateStatistics1_LastDate);
		db.execSQL(CREATE_TRIGGER_UPDATE_STATISTICS2_LAST_DATE);
		
		db.execSQL(dropTrigger_Category_Update2Old);
		db.execSQL(createTrigger_Category_Update2);
	}
	
	/**
	 * Moves data from the version 1 Timeline table into TimelineV2 and its full-text table, and
	 * builds statistics alongside, in one transaction that rolls back and is printed on any
	 * exception.
	 */
	public static void recreateTimelineSchema(SQLiteDatabase db){
		db.beginTransaction();
		try {
			db.execSQL(dropFTS_TimelineOld);
			db.execSQL(dropTimelineOld);
			db.execSQL(createTable_TimelineV2);
			db.execSQL(createIndex_TimelineV2);
			
			db.execSQL(createTable_FTS);
			db.execSQL(dropTrigger_InsertFTSOld);
			db.execSQL(dropTrigger_DeleteFTSOld);
			db.execSQL(createTrigger_DeleteFTS);
			
			// Statistics objects and the all-packages row are created before the data copy, so
			// insert_statistics fires for each copied row and fills the table.
			db.execSQL(createTable_Statistics);
			db.execSQL(createIndex_Statistics);
			db.execSQL(dropTrigger_UpdateStatistics1Old);
			db.execSQL(dropTrigger_UpdateStatistics2Old);
			db.execSQL(dropTrigger_InsertStatisticsOld);
			db.execSQL(createTrigger_UpdateStatistics1);
			db.execSQL(CREATE_TRIGGER_UPDATE_STATISTICS2);
			db.execSQL(CREATE_TRIGGER_INSERT_STATISTICS);
			db.execSQL(CREATE_RECORD_ALLPACKAGE);
			
			// With insert_statistics active, each copied row rewrites its package's statistics row
			// and adds one to the all-packages count. The all-packages date ends as the date of
			// the last row copied.
			db.execSQL("INSERT INTO TimelineV2 SELECT _id, _packageName, _appLable, _eventId, _eventExtra, _eventDetail, _occurredDate FROM Timeline");
			// The details are copied before being cleared, so after this step event detail text is
			// held only in fts_TimelineV2, linked by _id.
			db.execSQL("INSERT INTO fts_TimelineV2 SELECT _id, _eventDetail FROM TimelineV2");
			db.execSQL("UPDATE TimelineV2 SET _eventDetail=NULL");

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
	}
	
	/**
	 * Same data move as recreateTimelineSchema but without statistics or any trigger, used for the
	 * version 2 and 3 targets.
	 */
	public static void recreateFtsTimeline(SQLiteDatabase db){
		db.beginTransaction();
		try {
			db.execSQL(dropFTS_TimelineOld);
			db.execSQL(dropTimelineOld);
			db.execSQL(createTable_TimelineV2);
			db.execSQL(createIndex_TimelineV2);
			
			db.execSQL(createTable_FTS);
			
			db.execSQL("INSERT INTO TimelineV2 SELECT _id, _packageName, _appLable, _eventId, _eventExtra, _eventDetail, _occurredDate FROM Timeline");
			db.execSQL("INSERT INTO fts_TimelineV2 SELECT _id, _eventDetail FROM TimelineV2");
			db.execSQL("UPDATE TimelineV2 SET _eventDetail=NULL");

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
	}

	// rebuilds the all-packages row and one statistics row per package from TimelineV2
	public static void refreshStatistics(SQLiteDatabase db){
		// Both subqueries cover the whole table, so every returned row carries the same totals and
		// only the first is read. If no row has a non-empty package name the cursor is empty and
		// the all-packages row stays unchanged.
		String state = "SELECT "
				+ "(SELECT count(_id) FROM TimelineV2) AS _count, "
				+ "(SELECT max(_occurredDate) FROM TimelineV2) AS _lastOccurredDate  "
				+ "FROM TimelineV2 WHERE _packageName!=''";
		
		Cursor cursor = db.rawQuery(state, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				long lastOccurredDate = cursor.getLong(cursor
						.getColumnIndex("_lastOccurredDate"));
				int count = cursor.getInt(cursor.getColumnIndex("_count"));
				String sqlUpdateAllPackageDetail = "update Timeline_statistics"
						+ " set "
						+ "_appLable = '" + "" + "', "
						+ "_lastOccurredDate"
								+ " = " + lastOccurredDate + ", "
						+ "_count = " + count
						+ " where _packageName"
						+ " = '" + "_com.zalnovia.timeline.allpackages" + "'";
				// For example, rows A at 100, A at 300 and B at 200 give the all-packages row
				// count 3 and last date 300.
				db.execSQL(sqlUpdateAllPackageDetail);
			}
			cursor.close();
		}
		// detail
		String sqlDistinctPackagesName = "select _packageName from TimelineV2 group by _packageName";
		// Grouping yields each distinct package name once, including an empty one if such rows
		// exist.
		cursor = db.rawQuery(sqlDistinctPackagesName, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String packageName = cursor.getString(0);
					// for each package name
					String sqlInsertAppDetail = "SELECT _id, _appLable, "
							+ "(SELECT count(_id) FROM TimelineV2"
								+ " WHERE _packageName=?"
								+ ") AS _count, "
							+"(SELECT max(_occurredDate) FROM TimelineV2"
								+ " WHERE _packageName=?"
								+ ") AS _lastOccurredDate  "
							+"FROM TimelineV2"
							+ " WHERE _packageName=?"
							+ " GROUP BY _packageName";

					// The name is bound three times, once for each placeholder; the GROUP BY
					// reduces the result to one row whose _appLable comes from one of that
					// package's rows.
					Cursor cursorX = db.rawQuery(sqlInsertAppDetail,
							new String[] { packageName, packageName, packageName });
					if (cursorX != null) {
						if (cursorX.getCount() > 0) {
							cursorX.moveToFirst();
							String appLable = cursorX
									.getString(cursorX
											.getColumnIndex("_appLable"));
							long lastOccurredDate = cursorX.getLong(cursorX
									.getColumnIndex("_lastOccurredDate"));
							int count = cursorX.getInt(cursorX
									.getColumnIndex("_count"));
							// REPLACE inserts or overwrites by the _packageName key. Since
							// _listingOrder is not given it becomes 999999; in the example above A
							// gets count 2 and date 300, and B gets count 1 and date 200.
							String sqlUpdateAppDetail = "replace into Timeline_statistics"
									+ " (_packageName, _appLable, _lastOccurredDate, _count"
									+ ") values (?, ?, " + lastOccurredDate + ","
									+ count + ")";
							db.execSQL(sqlUpdateAppDetail, new Object[] { packageName, appLable });
						}
						cursorX.close();
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}

	//DBString
	private static final String createTable_TimelineV2 = "create table TimelineV2 (_id integer primary key autoincrement, _packageName varchar(255) not null, _appLable varchar(255) not null, _eventId varchar(255) not null, _eventExtra varchar(255) not null, _eventDetail text, _occurredDate long not null);";

	/**
	 * Serves lookups by package and date; applyCategorySchema and recreateStatisticsSchema drop
	 * and recreate it under the same name.
	 */
	private static final String createIndex_TimelineV2 = "create index idxToSearchTimeline  ON TimelineV2 (_packageName, _occurredDate);";
	
	/**
	 * Both declared columns are full-text columns, so _id here is indexed as text and is not the
	 * table's rowid.
	 */
	private static final String createTable_FTS = "create virtual table fts_TimelineV2 USING fts4 (tokenize=unicode61, _id, _eventDetail)";
	
	/**
	 * Keeps fts_TimelineV2 from holding details of deleted events by matching on the copied _id.
	 */
	private static final String createTrigger_DeleteFTS = "create trigger delete_fts after delete on TimelineV2 for each row begin delete from fts_TimelineV2 where _id = old._id; end;";
	
	/**
	 * New package rows default to _listingOrder 999999, while the all-packages row is given 0.
	 */
	private static final String createTable_Statistics = "create table Timeline_statistics (_packageName varchar(255) primary key not null, _appLable varchar(255) not null default '', _lastOccurredDate long not null default 0, _count integer default 0, _listingOrder integer default 999999);";

	private static final String createIndex_Statistics = "create index idxToSearchStatistics  ON Timeline_statistics  (_appLable);";

	/**
	 * Fires when a delete removes a package's last row: the package's statistics row is deleted
	 * and the all-packages count drops by one.
	 */
	private static final String createTrigger_UpdateStatistics1 =
			"create trigger update_statistics1 after delete on TimelineV2 for each row when (old._packageName is not '_com.zalnovia.timeline.allpackages') and ((select count(_id) from TimelineV2 where _packageName = old._packageName) = 0) begin delete from Timeline_statistics where _packageName = old._packageName; update Timeline_statistics set _count = _count - 1 where _packageName = '_com.zalnovia.timeline.allpackages'; end;";
	
	/**
	 * Fires when rows of the package remain: both that package's count and the all-packages count
	 * drop by one.
	 */
	private final static String CREATE_TRIGGER_UPDATE_STATISTICS2 =
			"create trigger update_statistics2 after delete on TimelineV2 for each row when (old._packageName is not '_com.zalnovia.timeline.allpackages') and ((select count(_id) from TimelineV2 where _packageName = old._packageName) > 0) begin update Timeline_statistics set _count = _count - 1 where _packageName = old._packageName; update Timeline_statistics set _count = _count - 1 where _packageName = '_com.zalnovia.timeline.allpackages'; end;";
	
	// same as update_statistics1, also refreshing the last occurred date
	private static final String createTrigger_UpdateStatistics1_LastDate =
			"create trigger update_statistics1 after delete on TimelineV2 for each row when (old._packageName is not '_com.zalnovia.timeline.allpackages') and ((select count(_id) from TimelineV2 where _packageName = old._packageName) = 0) begin delete from Timeline_statistics where _packageName = old._packageName; update Timeline_statistics set _count = _count - 1, _lastOccurredDate = (select max(_occurredDate) from TimelineV2) where _packageName = '_com.zalnovia.timeline.allpackages'; end;";
	
	// same as update_statistics2, also refreshing the last occurred dates
	private final static String CREATE_TRIGGER_UPDATE_STATISTICS2_LAST_DATE =
			"create trigger update_statistics2 after delete on TimelineV2 for each row when (old._packageName is not '_com.zalnovia.timeline.allpackages') and ((select count(_id) from TimelineV2 where _packageName = old._packageName) > 0) begin update Timeline_statistics set _count = _count - 1, _lastOccurredDate = (select max(_occurredDate) from TimelineV2 where _packageName = old._packageName) where _packageName = old._packageName; update Timeline_statistics set _count = _count - 1, _lastOccurredDate = (select max(_occurredDate) from TimelineV2) where _packageName = '_com.zalnovia.timeline.allpackages'; end;";
	
	/**
	 * Because it runs after the insert, the count already includes the new row, and an existing
	 * _listingOrder is carried over. For example, A with 2 rows and order 5 gets a row at 400 and
	 * becomes count 3, date 400, order 5. The date is always the new row's, not the maximum.
	 */
	private final static String CREATE_TRIGGER_INSERT_STATISTICS =
			"create trigger insert_statistics after insert on TimelineV2 for each row begin replace into Timeline_statistics (_packageName, _appLable, _lastOccurredDate, _count, _listingOrder) values (new._packageName, new._appLable, new._occurredDate, (select count(_id) from TimelineV2 where _packageName = new._packageName) , (select case when exists(select _listingOrder from Timeline_statistics where _packageName=new._packageName) then (select _listingOrder from Timeline_statistics where _packageName=new._packageName) else 999999 end)); update Timeline_statistics set _count = _count + 1, _lastOccurredDate = new._occurredDate where _packageName = '_com.zalnovia.timeline.allpackages'; end;";

	/**
	 * Only _packageName and _listingOrder are given, so the row starts with an empty label, date 0
	 * and count 0.
	 */
	private final static String CREATE_RECORD_ALLPACKAGE = "insert into Timeline_statistics (_packageName, _listingOrder) values ('_com.zalnovia.timeline.allpackages', 0)";
	
	/**
	 * The single delete trigger installed by applyStatisticsListingOrder; it only decrements
	 * counts and leaves rows whose count reaches zero.
	 */
	private final static String CREATE_TRIGGER_UPDATE_STATISTICS =
			"create trigger update_statistics after delete on TimelineV2 for each row begin update Timeline_statistics set _count = _count - 1 where _packageName = old._packageName; update Timeline_statistics set _count = _count - 1 where _packageName = '_com.zalnovia.timeline.allpackages'; end;";
	
	/**
	 * Sets the all-packages row to listing order 0 after a bulk copy.
	 */
	private static final String FIX_RECORD_ALLPACKAGE =
			"UPDATE Timeline_statistics SET _listingOrder=0 WHERE _packageName='_com.zalnovia.timeline.allpackages'";
	
	private static final String dropTimelineOld = "DROP TABLE IF EXISTS TimelineV2";
	private static final String dropIndex_TimelineOld = "DROP INDEX IF EXISTS idxToSearchTimeline";
	private static final String dropIndex_CrashOld = "DROP INDEX IF EXISTS idxToSearchCrash";
	
	private static final String dropFTS_TimelineOld = "DROP TABLE IF EXISTS fts_TimelineV2";
	
	private static final String dropTrigger_InsertFTSOld = "DROP TRIGGER IF EXISTS insert_fts";
	private static final String dropTrigger_DeleteFTSOld = "DROP TRIGGER IF EXISTS delete_fts";
	
	private static final String dropTable_StatisticsOld = "DROP TABLE IF EXISTS Timeline_statistics";
	private static final String dropIndex_StatisticsOld = "DROP INDEX IF EXISTS idxToSearchStatistics";
	
	private static final String dropTable_CategoryOld = "DROP TABLE IF EXISTS Category";
	private static final String dropIndex_CategoryOld = "DROP INDEX IF EXISTS idxToSearchCategory";
	private static final String dropTrigger_Category_Update1Old = "DROP TRIGGER IF EXISTS update_category1";
	private static final String dropTrigger_Category_Update2Old = "DROP TRIGGER IF EXISTS update_category2";
	private static final String dropTrigger_Category_InsertOld = "DROP TRIGGER IF EXISTS insert_category";
	
	private final static String dropTrigger_InsertStatisticsOld = "DROP TRIGGER IF EXISTS insert_statistics";
	private final static String dropTrigger_UpdateStatisticsOld = "DROP TRIGGER IF EXISTS update_statistics";
	private final static String dropTrigger_UpdateStatistics1Old = "DROP TRIGGER IF EXISTS update_statistics1";
	private final static String dropTrigger_UpdateStatistics2Old = "DROP TRIGGER IF EXISTS update_statistics2";

	//Statistics
	private static final String moveStatistics_DataFromOldToNew =
			"INSERT INTO Timeline_statistics SELECT _packageName, _appLable, _lastOccurredDate, _count, 0 FROM Timeline_statistics_OLD";
	
	/**
	 * Resets every copied row to the default listing order; FIX_RECORD_ALLPACKAGE then sets the
	 * all-packages row back to 0.
	 */
	private static final String moveStatistics_DataFromOldToNew_noListingOrder =
			"INSERT INTO Timeline_statistics SELECT _packageName, _appLable, _lastOccurredDate, _count, 999999 FROM Timeline_statistics_OLD";
	
	/**
	 * Frees the name Timeline_statistics so a new table with the current columns can be created
	 * and filled from the renamed one.
	 */
	private static final String RENAME_TABLE_STATISTICS_TO_OLD = "ALTER TABLE Timeline_statistics RENAME TO Timeline_statistics_OLD";
	
	private static final String dropTable_TimelineStatisticsOLD = "DROP TABLE IF EXISTS Timeline_statistics_OLD";
	
	//Category
	private static final String createTable_Category = "create table Category (_packageName varchar(255) not null, _eventId varchar(255) not null, _lastOccurredDate long not null default 0, _count integer default 0, PRIMARY KEY (_packageName, _eventId));";
	/**
	 * Serves lookups of a package's event categories by date.
	 */
	private static final String createIndex_Category = "create index idxToSearchCategory  ON Category (_packageName, _lastOccurredDate);";
	
	/**
	 * Rows with an empty event id are never counted, so the delete triggers skip them as well.
	 * When the last row for a package and event id goes, its Category row is removed.
	 */
	private final static String createTrigger_Category_Update1 =
			"create trigger update_category1 after delete on TimelineV2 for each row when (old._packageName is not '_com.zalnovia.timeline.allpackages') and (old._eventId is not '') and ((select count(_packageName) from TimelineV2 where _packageName = old._packageName and _eventId = old._eventId) = 0) begin delete from Category where _packageName = old._packageName and _eventId = old._eventId; end;";
	
	/**
	 * Decrements the Category count and resets its date to the newest remaining row for that
	 * package and event id.
	 */
	private final static String createTrigger_Category_Update2 =
			"create trigger update_category2 after delete on TimelineV2 for each row when (old._packageName is not '_com.zalnovia.timeline.allpackages') and (old._eventId is not '') and ((select count(_packageName) from TimelineV2 where _packageName = old._packageName and _eventId = old._eventId) > 0) begin update Category set _count = _count - 1, _lastOccurredDate = (select max(_occurredDate) from TimelineV2 where _packageName=old._packageName and _eventId = old._eventId) where _packageName = old._packageName and _eventId = old._eventId; end;";
	
	// same as update_category2, without refreshing the last occurred date
	private final static String createTrigger_Category_Update2_noLastDate =
			"create trigger update_category2 after delete on TimelineV2 for each row when (old._packageName is not '_com.zalnovia.timeline.allpackages') and (old._eventId is not '') and ((select count(_packageName) from TimelineV2 where _packageName = old._packageName and _eventId = old._eventId) > 0) begin update Category set _count = _count - 1 where _packageName = old._packageName and _eventId = old._eventId; end;";
	
	/**
	 * Adds one to an existing Category count or starts at 1. For example, a second insert of
	 * package A with event X turns count 1 into 2 and sets the date to the new row's.
	 */
	private final static String createTrigger_Category_Insert =
			"create trigger insert_category after insert on TimelineV2 for each row when (new._eventId is not '') begin replace into Category (_packageName, _eventId, _lastOccurredDate, _count) values (new._packageName, new._eventId, new._occurredDate, (select case when exists(select _count as newCount from Category where _packageName = new._packageName and _eventId = new._eventId) then (select _count+1 as newCount from Category where _packageName = new._packageName and _eventId = new._eventId) else 1 end)); end;";

}
