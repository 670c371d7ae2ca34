package com.zalnovia.timeline;

/**
 * Told when the reminder popup's discard button is pressed.
 */
public interface NotificationCenterListener {
	void onDiscardReminderClicked();
}
