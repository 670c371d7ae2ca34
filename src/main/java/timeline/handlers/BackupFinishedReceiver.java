package timeline.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnovia.timeline.activity.RecordingOptionsActivity;

/**
 * On the BACKUP_FINISHED broadcast, ends the backup state of the recording options screen and
 * closes its progress dialog.
 */
public final class BackupFinishedReceiver extends BroadcastReceiver {
    public final RecordingOptionsActivity activity;

    public BackupFinishedReceiver(RecordingOptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        activity.backupRunning = false;
        activity.cleanup();
    }
}
