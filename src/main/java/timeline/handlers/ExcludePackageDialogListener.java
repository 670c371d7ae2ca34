/*
 * OK handler of the exclude dialog opened from a live tab's package options. If the package is not
 * already in "ExcludingPackages", it is saved there and the fragment is marked as deleting.
 * STOP_DELETING is then cleared, a DeleteFinishedReceiver is registered for "DELETE_FINISHED", the
 * screen is kept on, a progress dialog is shown and DeleteService is started for the package.
 * Afterwards the package is removed from the main activity and from the live notification manager.
 * DeleteFinishedReceiver later reloads the list and clears isDeleting.
 */
package timeline.handlers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalnovia.timeline.DeleteService;
import com.zalnovia.timeline.R;
import com.zalnovia.timeline.activity.MainActivity;

import java.util.HashSet;
import java.util.Set;

public final class ExcludePackageDialogListener implements DialogInterface.OnClickListener {
    public final LiveTabFragment fragment;
    public final String packageName;

    public ExcludePackageDialogListener(LiveTabFragment fragment, String packageName) {
        this.fragment = fragment;
        this.packageName = packageName;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String pkg = this.packageName;
        // The stored set is copied, since the instance returned by getStringSet must not be edited
        // in place.
        Set<String> excluded = new HashSet<>(this.fragment.preferences.getStringSet("ExcludingPackages", new HashSet<>()));
        if (excluded != null) {
            if (!excluded.contains(pkg)) {
                excluded.add(pkg);
                excluded = new HashSet<>(excluded);
                SharedPreferences.Editor editor = this.fragment.preferences.edit();
                editor.putStringSet("ExcludingPackages", excluded);
                editor.apply();
                LiveTabFragment target = this.fragment;
                String targetPackage = this.packageName;
                // isDeleting is set before the service starts, and DeleteFinishedReceiver resets
                // it when the broadcast arrives.
                target.isDeleting = true;
                SharedPreferences.Editor deleteEditor = target.getDeletePreferences().edit();
                // STOP_DELETING is written false in the delete preferences before DeleteService is
                // started.
                deleteEditor.putBoolean("STOP_DELETING", false);
                deleteEditor.apply();
                // A new receiver is created on each exclusion and kept in the fragment's field.
                // Because it is registered with LocalBroadcastManager, it only gets broadcasts
                // sent within this app process.
                target.deleteFinishedReceiver = new DeleteFinishedReceiver(target);
                LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(target.context);
                BroadcastReceiver receiver = target.deleteFinishedReceiver;
                IntentFilter filter = new IntentFilter("DELETE_FINISHED");
                broadcaster.registerReceiver(receiver, filter);
                Activity activity = (Activity) target.context;
                // The screen stays on while the delete runs.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE. If no
                // inflater is returned, no progress dialog appears, but the delete still starts.
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
                if (inflater != null) {
                    View view = inflater.inflate(R.layout.dialog_progress_bar, null, false);
                    target.progressBar = view.findViewById(R.id.progress);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.please_wait);
                    // Not cancelable, so back presses and taps outside do not close the progress
                    // dialog while the delete runs.
                    builder.setCancelable(false);
                    builder.setView(view);
                    target.progressDialog = builder.create();
                    target.progressDialog.show();
                }

                // start delete service
                Intent intent = new Intent(target.context, DeleteService.class);
                // PACKAGE_NAME picks the package to delete, and SEARCH_WORD is sent explicitly as
                // null.
                intent.putExtra("PACKAGE_NAME", targetPackage);
                intent.putExtra("SEARCH_WORD", (String) null);
                target.context.startService(intent);
                ((MainActivity) this.fragment.context).removePackage(this.packageName);
                this.fragment.liveNotificationManager.loadExcludedPackages();
                this.fragment.liveNotificationManager.removeNotifications(this.packageName);
            }

        }
    }
}
