/*
 * Dialog button handler that sets the KeyShowChangeTabOrderAlertDialog preference to true, then
 * opens ChangeTabOrderActivity for a result under request code 10016.
 */
package timeline.handlers;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalnovia.timeline.activity.ChangeTabOrderActivity;
import com.zalnovia.timeline.activity.MainActivity;

public final class ChangeTabOrderDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ChangeTabOrderDialogListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        SharedPreferences.Editor edit = this.activity.preferences.edit();
        edit.putBoolean("KeyShowChangeTabOrderAlertDialog", true);
        edit.apply();
        Intent intent = new Intent(this.activity, ChangeTabOrderActivity.class);
        // The result comes back to MainActivity's onActivityResult with request code 10016.
        this.activity.startActivityForResult(intent, 10016);
    }
}
