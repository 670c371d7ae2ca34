/*
 * setData hands the popup a list of entries and redraws it. refresh reads the colour and
 * display-time preferences, then arms the timer whose runnable calls close. The callback can take
 * over closing or discarding by returning true, and the view then stays as it is. ignoreClick is
 * raised by close and by discard, and lowered by setData.
 */
package com.zalnovia.timeline.ui;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovia.timeline.MainService;
import com.zalnovia.timeline.R;

import java.util.ArrayList;

/**
 * The reminder shown over other apps: the newest entry's app icon and text, with close and discard
 * buttons. It hides itself after KeyReminderDisplayTimeInSeconds.
 */
public class PopupView extends LinearLayout {

	public interface PopupCallback {
		boolean onCloseButtonClicked();

		boolean onDiscardButtonClicked();
	}

	/**
	 * A stored display time equal to this value means the popup never hides itself. Any other
	 * value is taken as seconds.
	 */
	private final static int DISPLAY_TIME_ALWAYS = Integer.MAX_VALUE - 1;

	public PopupCallback callback;
	public ArrayList<MainService.NotificationEntry> entries;
	public boolean ignoreClick = false;
	public Handler timerHandler = new Handler(Looper.getMainLooper());
	public Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			close();
		}
	};

	public PopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		findViewById(R.id.popup_close_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		findViewById(R.id.popup_discard_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ignoreClick = true;
				// A true return means the callback handled the discard, so the list is kept and
				// the view stays.
				if (callback == null || !callback.onDiscardButtonClicked()) {
					// Discarding drops the waiting entries, so no reminder repeats them.
					if (entries != null)
						entries.clear();
					close();
				}
			}
		});
	}

	public void setCallback(PopupCallback callback) {
		this.callback = callback;
	}

	public void setData(ArrayList<MainService.NotificationEntry> entries) {
		this.entries = entries;
		ignoreClick = false;
		refresh();
	}

	public void refresh() {
		// A null or empty list closes the popup instead of showing old text.
		if (entries == null || entries.size() <= 0) {
			close();
			return;
		}
		// Only the entry at index 0 is shown.
		MainService.NotificationEntry newest = entries.get(0);
		CharSequence title = newest.notification.extras.getCharSequence(Notification.EXTRA_TITLE);
		// Title and text are joined with a space. With no title the result is a leading space plus
		// the text, and with no text it is the title alone.
		CharSequence text = newest.notification.extras.getCharSequence(Notification.EXTRA_TEXT);
		((TextView) findViewById(R.id.notification_title_view)).setText((title != null ? title : "") + (text != null ? " " + text : ""));
		// getApplicationIcon throws for a package that cannot be found. The exception is logged
		// and the previous icon stays.
		try {
			((ImageView) findViewById(R.id.notification_icon_view)).setImageDrawable(getContext().getPackageManager().getApplicationIcon(newest.packageName));
		} catch (Exception e) {
			e.printStackTrace();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		int color = prefs.getInt(getContext().getString(R.string.KeyReminderBackgroundColor), getResources().getInteger(R.integer.ValReminderBackgroundColor));
		// -1 means no colour was chosen: the default red.
		setBackgroundColor(color == -1 ? Color.parseColor("#f44336") : color);
		setVisibility(VISIBLE);
		restartTimer();
	}

	public void restartTimer() {
		// Any pending hide is cancelled first, so each refresh starts a new countdown instead of
		// adding a second timer.
		timerHandler.removeCallbacks(timerRunnable);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		int displayTimeInSeconds = prefs.getInt(getContext().getString(R.string.KeyReminderDisplayTimeInSeconds), getResources().getInteger(R.integer.ValReminderDisplayTimeInSeconds));
		// The 1000L factor keeps the delay in long arithmetic: 10 seconds gives 10000 ms.
		if (displayTimeInSeconds != DISPLAY_TIME_ALWAYS)
			timerHandler.postDelayed(timerRunnable, displayTimeInSeconds * 1000L);
	}

	public void close() {
		ignoreClick = true;
		timerHandler.removeCallbacks(timerRunnable);
		// A true return means the callback has taken over closing, so the view is not hidden here.
		if (callback == null || !callback.onCloseButtonClicked())
			setVisibility(GONE);
	}
}
