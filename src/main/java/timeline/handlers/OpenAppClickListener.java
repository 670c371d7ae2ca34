/*
 * Click listener that starts a prepared launch intent from the adapter's context. If the intent is
 * null or startActivity throws, a short "could not open the app" snackbar appears on the tab's
 * root view.
 */
package timeline.handlers;

import android.content.Intent;
import android.view.View;

import com.zalnovia.timeline.R;
import com.google.android.material.snackbar.Snackbar;

public final class OpenAppClickListener implements View.OnClickListener {
    public final AppTabFragment.NotificationListAdapter adapter;
    public final Intent intent;

    public OpenAppClickListener(AppTabFragment.NotificationListAdapter notificationListAdapter, Intent launchIntent) {
        this.adapter = notificationListAdapter;
        this.intent = launchIntent;
    }

    public final void onClick(View view) {
        boolean opened = false;
        Intent launchIntent = this.intent;
        if (launchIntent != null) {
            try {
                this.adapter.context.startActivity(launchIntent);
                opened = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!opened) {
            Snackbar.make(this.adapter.appTab.rootView, this.adapter.appTab.getString(R.string.could_not_open_the_app), Snackbar.LENGTH_SHORT).show();
        }
    }
}
