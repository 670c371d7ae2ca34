package timeline.handlers;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;

import com.zalnovia.timeline.R;
import com.zalnovia.timeline.SynchronizingService;
import com.zalnovia.timeline.activity.NotificationTypeActivity;

public final class DataSyncDialogListener implements DialogInterface.OnClickListener {
    public final NotificationTypeActivity activity;

    public DataSyncDialogListener(NotificationTypeActivity notificationTypeActivity) {
        this.activity = notificationTypeActivity;
    }

    /**
     * Starts synchronizing, with a non-dismissable wait dialog shown while the service runs.
     */
    public final void onClick(DialogInterface dialogInterface, int which) {
        NotificationTypeActivity activity = this.activity;
        int defaultIndex = NotificationTypeActivity.defaultIndex;
        SharedPreferences.Editor editor = activity.preferences().edit();
        // Any earlier stop request is cleared before the service starts.
        editor.putBoolean("STOP_SYNCHRONIZING", false);
        editor.apply();
        activity.syncFinishedReceiver = new SyncFinishedReceiver(activity);
        // The finish receiver is registered before the service starts, so the finished broadcast
        // cannot arrive unheard.
        b1.a_2.a(activity).b(activity.syncFinishedReceiver, new IntentFilter("SYNCHRONIZING_FINISHED"));
        activity.getWindow().addFlags(128);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
        // Without an inflater no dialog is shown, but the sync still starts.
        if (inflater != null) {
            View view = inflater.inflate(R.layout.dialog_progress_bar, null, false);
            ((TextView) view.findViewById(R.id.message)).setText(R.string.data_sync_message);
            activity.progressBar = (ProgressBar) view.findViewById(R.id.progress);
            androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(activity);
            builder.e(R.string.please_wait);
            AlertController.b_2 params = builder.a;
            params.m = false;
            params.r = view;
            (activity.progressDialog = builder.a()).show();
        }
        activity.startService(new Intent(activity, SynchronizingService.class));
    }
}
