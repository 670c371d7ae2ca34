/*
 * Dialog button handler that opens the system screen where the user allows this app to draw over
 * other apps. A package: URI built from the app's own package name targets the screen, and the
 * result returns under request code 10013.
 */
package timeline.handlers;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.zalnovia.timeline.activity.MainActivity;

public final class OverlayPermissionListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public OverlayPermissionListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        try {
            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
            intent.setData(Uri.parse("package:" + this.activity.getPackageName()));
            this.activity.startActivityForResult(intent, 10013);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.activity, "Target is not found!", Toast.LENGTH_SHORT).show();
        }
    }
}
