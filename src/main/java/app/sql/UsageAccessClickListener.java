/*
 * A dialog button handler that opens the system usage-access settings screen, expecting a result
 * under request code 10012. Any exception from starting it is logged, and the click has no other
 * effect.
 */
package app.sql;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public final class UsageAccessClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public UsageAccessClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 10012);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
