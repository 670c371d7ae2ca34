/*
 * Opens the system notification-listener access settings when the preference is tapped, starting
 * it through the given fragment. On any exception it logs the error and shows a long toast on the
 * fragment's parent activity.
 */
package com.zalnovia.timeline.activity;

import com.zalnovia.timeline.R;

public final class NotificationListenerClickListener implements android.preference.Preference.OnPreferenceClickListener
{
    public final BasicOptionsActivity.BasicOptionsFragment fragment;

    public NotificationListenerClickListener(BasicOptionsActivity.BasicOptionsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(android.preference.Preference preference ){
        // The action is passed as its literal string, not as a constant.
        String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
        android.content.Intent intent = new android.content.Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS);
        try {
            fragment.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            android.widget.Toast.makeText(fragment.parentActivity, R.string.no_target_found, android.widget.Toast.LENGTH_LONG).show();
        }
        // Returning true marks the click as handled whether or not the settings screen opened.
        return true;
    }
}
