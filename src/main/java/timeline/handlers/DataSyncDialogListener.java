/*
 * On a dialog click, starts SynchronizingService and shows a non-cancelable progress dialog on the
 * NotificationTypeActivity. Order matters: STOP_SYNCHRONIZING is cleared and a
 * SyncFinishedReceiver is registered for the local SYNCHRONIZING_FINISHED broadcast before the
 * service starts, so a finish sent quickly is not missed. The receiver, progress bar and dialog
 * are kept in the activity's fields.
 */
package timeline.handlers;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalnovia.timeline.R;
import com.zalnovia.timeline.SynchronizingService;
import com.zalnovia.timeline.activity.NotificationTypeActivity;

public final class DataSyncDialogListener implements DialogInterface.OnClickListener {
    public final NotificationTypeActivity activity;

    public DataSyncDialogListener(NotificationTypeActivity notificationTypeActivity) {
        this.activity = notificationTypeActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        SharedPreferences.Editor editor = activity.getPreferences().edit();
        editor.putBoolean("STOP_SYNCHRONIZING", false);
        editor.apply();
        activity.synchronizeReceiver = new SyncFinishedReceiver(activity);
        LocalBroadcastManager.getInstance(activity).registerReceiver(activity.synchronizeReceiver, new IntentFilter("SYNCHRONIZING_FINISHED"));
        // Keeps the screen awake while the sync runs.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
        // Without an inflater the sync still starts, just with no progress dialog.
        if (inflater != null) {
            View view = inflater.inflate(R.layout.dialog_progress_bar, null, false);
            ((TextView) view.findViewById(R.id.message)).setText(R.string.data_sync_message);
            activity.progressBar = (ProgressBar) view.findViewById(R.id.progress);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.please_wait);
            // Not cancelable, so back or an outside tap does not close it.
            builder.setCancelable(false);
            builder.setView(view);
            (activity.synchronizeDialog = builder.create()).show();
        }
        activity.startService(new Intent(activity, SynchronizingService.class));
    }
}
