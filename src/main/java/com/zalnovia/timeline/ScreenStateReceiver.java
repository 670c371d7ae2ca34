/*
 * Turns screen broadcasts into a two-value callback: SCREEN_OFF reports off, while SCREEN_ON and
 * USER_PRESENT both report on. Other actions, and intents with no action, change nothing and call
 * nothing.
 */
package com.zalnovia.timeline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenStateReceiver extends BroadcastReceiver {

    public static final int SCREEN_OFF = 0;
    public static final int SCREEN_ON = 1;

    public interface ScreenStateListener {
        void onScreenStateChanged(int screenState);
    }

    /**
     * Starts as false, so the screen counts as on until an off broadcast arrives.
     */
    private boolean mScreenOff = false;

    public ScreenStateListener listener = null;

    public void setCallback(ScreenStateListener callback) {
        listener = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean changed = false;

        if (intent.getAction() == null) {
            return;
        }

        if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
            mScreenOff = true;
            changed = true;
        } else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
            mScreenOff = false;
            changed = true;
        } else if (intent.getAction().equals("android.intent.action.USER_PRESENT")) {
            mScreenOff = false;
            changed = true;
        }

        // The listener is called on every recognized broadcast, even if the state did not change;
        // SCREEN_ON followed by USER_PRESENT reports SCREEN_ON twice.
        if (changed) {
            if (listener != null) {
                listener.onScreenStateChanged(mScreenOff ? SCREEN_OFF : SCREEN_ON);
            }
        }
    }
}
