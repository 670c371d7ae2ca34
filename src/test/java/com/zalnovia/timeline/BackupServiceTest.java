/*
 * Robolectric tests of BackupService. runBackup starts the service, then keeps polling the main
 * looper until a local "BACKUP_FINISHED" broadcast arrives. In one test, with STOP_BACKUP set, the
 * backup must delete no row and leave the documents folder empty. In the other, the backup file
 * must hold a tab-separated header plus every row, and only events from the last thirty days may
 * remain afterwards.
 */
package com.zalnovia.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.timeline.TimelineEvent;
import app.timeline.TimelineStore;

@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {

    /**
     * Builds an event with a fixed eventId and an empty eventExtra, so no picture file is
     * involved.
     */
    private static TimelineEvent event(String pkg, String text, long date) {
        TimelineEvent e = new TimelineEvent();
        e.packageName = pkg;
        e.appLabel = pkg;
        e.eventId = "title";
        e.eventDetail = text;
        e.eventExtra = "";
        e.occurredDate = date;
        return e;
    }

    private static void runBackup(Application app) throws InterruptedException {
        // A one-element array lets the anonymous receiver set a flag that this method reads after
        // the loop.
        final boolean[] finished = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished[0] = true;
            }
        }, new IntentFilter("BACKUP_FINISHED"));
        Robolectric.buildService(BackupService.class, new Intent(app, BackupService.class)).create().startCommand(0, 1);
        // Waits up to 200 rounds of 50 ms, about ten seconds; idling the main looper each round
        // delivers any queued local broadcast to the receiver.
        for (int i = 0; i < 200 && !finished[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(finished[0]);
    }

    @Test
    public void aStoppedBackupDeletesNoRowsAndLeavesNoFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TimelineStore store = TimelineApplication.getTimelineStore(app);
        // Forty days old, so it lies outside the thirty days a backup keeps.
        store.addTimelineEvent(event("com.example.old", "old text", System.currentTimeMillis() - 40 * 86400000L));
        // commit writes the flag before the service starts, so the service sees it when it runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("STOP_BACKUP", true).commit();
        runBackup(app);
        assertEquals(1, store.getTimelineEventCount());
        assertEquals(0, app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).listFiles().length);
    }

    @Test
    public void backupWritesTheSavedRowsAndKeepsThirtyDays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TimelineStore store = TimelineApplication.getTimelineStore(app);
        long now = System.currentTimeMillis();
        // One event a day old, inside the thirty days, and one forty days old, outside them.
        store.addTimelineEvent(event("com.example.recent", "recent text", now - 86400000L));
        store.addTimelineEvent(event("com.example.old", "old text", now - 40 * 86400000L));

        runBackup(app);

        File[] files = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).listFiles();
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals("ID\tPACKAGE NAME\tAPP LABEL\tMESSAGE\tDATE", lines.get(0));
        // Header plus both rows: the backup writes the old row as well as the recent one before
        // deleting.
        assertEquals(3, lines.size());
        // The old row comes first although it was inserted second; package, label and message sit
        // in adjacent columns, as in the header after ID.
        assertTrue(lines.get(1).contains("com.example.old\tcom.example.old\told text"));
        assertTrue(lines.get(2).contains("recent text"));

        assertEquals(1, store.getTimelineEventCount());
        // Long.MAX_VALUE as the date bound takes the newest events, and the only survivor is the
        // recent one.
        assertEquals("com.example.recent", store.getTimelineEvents("_com.zalnovia.timeline.allpackages", Long.MAX_VALUE, 1).get(0).packageName);
    }
}
