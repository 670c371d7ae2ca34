/*
 * Dialog button handler that opens RecordingOptionsActivity from MainActivity. A failure to start
 * it is caught and printed, so the user gets no message and stays on the current screen.
 */
package timeline.handlers;

import android.content.DialogInterface;
import android.content.Intent;

import com.zalnovia.timeline.activity.MainActivity;
import com.zalnovia.timeline.activity.RecordingOptionsActivity;

public final class OpenRecordingOptionsListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public OpenRecordingOptionsListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        try {
            Intent intent = new Intent(this.activity, RecordingOptionsActivity.class);
            this.activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
