/*
 * Dialog button handler that passes MainActivity to AppUtils.runConfirmedAction, whatever dialog
 * or button fired it.
 */
package timeline.handlers;

import android.content.DialogInterface;

import app.sql.AppUtils;
import com.zalnovia.timeline.activity.MainActivity;

public final class ConfirmActionListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ConfirmActionListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        AppUtils.runConfirmedAction(this.activity);
    }
}
