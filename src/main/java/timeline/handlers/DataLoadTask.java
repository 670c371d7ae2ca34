/*
 * Both values are read on the calling thread and captured as finals, so the posted UI block only
 * touches views; run it from a background executor so the store query stays off the main thread.
 */
package timeline.handlers;

import android.view.View;

import com.zalnovia.timeline.R;
import com.zalnovia.timeline.TimelineApplication;
import com.zalnovia.timeline.activity.MainActivity;

/**
 * Counts the saved notifications off the main thread and shows the action bar's data warning while
 * the count is past KeyMaxDataCountForWarning.
 */
public final class DataLoadTask implements Runnable {
    public final MainActivity activity;

    public DataLoadTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        final int count = TimelineApplication.getTimelineStore(activity.getApplicationContext()).getTimelineEventCount();
        // The threshold falls back to the ValMaxDataCountForWarningPref resource when the
        // preference is unset.
        final int maxCount = activity.preferences.getInt("KeyMaxDataCountForWarning", activity.getResources().getInteger(R.integer.ValMaxDataCountForWarningPref));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View warning = activity.findViewById(R.id.data_warning);
                // The view may be absent from the current layout; then nothing changes.
                if (warning != null) {
                    // The test is strict: with a threshold of 1000, a count of 1000 hides the
                    // warning and 1001 shows it.
                    warning.setVisibility(count > maxCount ? View.VISIBLE : View.GONE);
                }
            }
        });
    }
}
