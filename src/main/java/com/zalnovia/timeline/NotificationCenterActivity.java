package com.zalnovia.timeline;

import java.lang.ref.WeakReference;

/**
 * Holds the listener that hears the reminder popup's discard button, weakly so it does not outlive
 * its owner. Nothing registers one yet, so the discard only clears the reminder.
 */
public class NotificationCenterActivity {

	public static WeakReference<NotificationCenterListener> weakNotificationCenterListener = new WeakReference<>(null);

	public static NotificationCenterListener getWeakNotificationCenterListener() {
		return weakNotificationCenterListener.get();
	}
}
