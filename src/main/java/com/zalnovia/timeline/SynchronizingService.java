package com.zalnovia.timeline;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.timeline.TimelineStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the notifications saved before the Category table existed (databases of version 4 or
 * earlier) their groups: each package's groups are counted again from TimelineV2, so the types
 * and counts cover every saved row. Progress goes through SYNCHRONIZING_PERCENTAGE, a true
 * STOP_SYNCHRONIZING rolls the run back, and SYNCHRONIZING_FINISHED is sent locally at the end.
 */
public class SynchronizingService extends IntentService {

    public SynchronizingService() {
        super("Synchronizing service");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor sharedEditor = sharedPreferences.edit();
        sharedEditor.putBoolean("CAN_OPERATE", false);
        sharedEditor.apply();

        TimelineStore store = TimelineApplication.getTimelineStore(getApplicationContext());
        SQLiteDatabase database = store.getDatabase();
        if (database != null && database.isOpen()) {
            boolean stopped = false;
            database.beginTransaction();
            try {
                List<String> packages = new ArrayList<>();
                Cursor cursor = database.rawQuery("select _packageName from TimelineV2 group by _packageName", null);
                while (cursor.moveToNext()) {
                    packages.add(cursor.getString(0));
                }
                cursor.close();

                for (int i = 0; i < packages.size() && !stopped; i++) {
                    // Rows with an empty _eventId get no group, as in the insert_category trigger.
                    database.execSQL("replace into Category (_packageName, _eventId, _lastOccurredDate, _count) select _packageName, _eventId, max(_occurredDate), count(_id) from TimelineV2 where _packageName=? and _eventId!='' group by _eventId", new Object[]{packages.get(i)});
                    sharedEditor.putInt("SYNCHRONIZING_PERCENTAGE", (i + 1) * 100 / packages.size());
                    sharedEditor.apply();
                    stopped = sharedPreferences.getBoolean("STOP_SYNCHRONIZING", false);
                }
                if (!stopped) {
                    database.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
        store.releaseDatabase();

        sharedEditor.putBoolean("CAN_OPERATE", true);
        sharedEditor.putBoolean("STOP_SYNCHRONIZING", false);
        sharedEditor.putInt("SYNCHRONIZING_PERCENTAGE", 0);
        sharedEditor.apply();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("SYNCHRONIZING_FINISHED"));
    }
}
