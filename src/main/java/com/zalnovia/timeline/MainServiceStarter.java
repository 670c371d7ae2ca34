package com.zalnovia.timeline;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.NotificationListenerService;

/**
 * Receives the restart alarm that MainService sets in onDestroy and asks the system to bind the
 * notification listener again.
 */
public class MainServiceStarter extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!"com.zalnovia.timeline.ACTION.RESTART.MainService".equals(intent.getAction()))
			return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)//API24
			NotificationListenerService.requestRebind(new ComponentName(context, MainService.class));
	}
}
