/*
 * Records each posted notification as a timeline event and shows a draggable overlay popup of the
 * newest entries. onNotificationPosted filters by preferences, exclusions and a blacklist, may
 * save the notification picture, skips repeats within 10 seconds, starts a background insert and
 * puts the entry at the head of notificationEntries before calling showPopup. showPopup does its
 * window work on the main looper; removePopup takes the view down and arms a reminder that calls
 * showPopup again. A 10-minute timer and the disconnect callback ask for a rebind, and onDestroy
 * sets an alarm 3 seconds out that the next onCreate cancels.
 */
package com.zalnovia.timeline;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.sql.AppUtils;
import app.sql.EventInsertTask;
import app.sql.LiveNotificationManager;
import app.timeline.TimelineEvent;

import com.zalnovia.timeline.ui.PopupView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainService extends NotificationListenerService implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Static, so it outlives an instance; null whenever no popup view is held, which removePopup
	 * and the touch handler check for.
	 */
	public static PopupView popupView;

	public LiveNotificationManager notificationManager;

	/**
	 * Owned by startPeriodTask and cleared in onDestroy; cancelling periodTask also cancels and
	 * clears this timer.
	 */
	public Timer periodTimer = null;
	public TimerTask periodTask;

	/**
	 * showPopup returns early when this is false; the initializer is its only assignment in this
	 * class.
	 */
	public boolean overlayEnabled = true;
	/**
	 * True once addView succeeds and reset by removePopup; while true, showPopup only refreshes
	 * the existing view.
	 */
	public boolean overlayShown = false;

	public SharedPreferences sharedPreferences;

	/**
	 * onNotificationRemoved matches entries to removed notifications by package and the
	 * notification's when timestamp.
	 */
	public static final class NotificationEntry {

		public Notification notification;
		public String packageName;

		public NotificationEntry(Notification notification, String packageName) {
			this.notification = notification;
			this.packageName = packageName;
		}
	}

	/**
	 * Remembers what text a package last stored and when, so identical texts within 10 seconds can
	 * be skipped.
	 */
	public static final class RecentPost {
		public String packageName, text;
		public long postTime;

		public RecentPost(long postTime, String packageName, String text) {
			this.packageName = packageName;
			this.text = text;
			this.postTime = postTime;
		}
	}

	public ScreenStateReceiver screenReceiver;

	/**
	 * Both are set by scheduleReminder; the runnable nulls itself after it runs, so a non-null
	 * runnable means a reminder is still pending.
	 */
	public Handler handler = null;
	public Runnable reminderRunnable = null;

	public PopupView.PopupCallback popupCallback = new PopupView.PopupCallback() {

		@Override
		public boolean onCloseButtonClicked() {
			// Closing goes through removePopup, which also schedules the next reminder.
			removePopup();
			return true;
		}

		@Override
		public boolean onDiscardButtonClicked() {
			NotificationCenterListener notificationCenterListener = NotificationCenterActivity.getWeakNotificationCenterListener();
			if (notificationCenterListener != null) {
				notificationCenterListener.onDiscardReminderClicked();
			}
			return false;
		}
	};

	/**
	 * Fetches the manager from the application context on first use and reuses it afterwards;
	 * onCreate calls this so the field is normally set before any callback.
	 */
	public final LiveNotificationManager getController() {
		if (notificationManager == null)
			notificationManager = LiveNotificationManager.getInstance(this.getApplicationContext());
		return notificationManager;
	}

	/**
	 * Errors from removeView, as when the view was never attached or is null, are only logged, so
	 * the state below is reset either way.
	 */
	public final void removePopup() {
		synchronized (this) {
			try {
				WindowManager window = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
				window.removeView(popupView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The popup taken off the screen ends its own display timer.
			if (popupView != null)
				popupView.timerHandler.removeCallbacks(popupView.timerRunnable);
			this.popupView = null;
			this.overlayShown = false;

			// Every close arms the next reminder, so a dismissed popup comes back after the repeat
			// period.
			scheduleReminder();
		}
	}

	/**
	 * Cancels any pending reminder first, so at most one is queued. Nothing new is scheduled when
	 * the display time equals DISPLAY_TIME_ALWAYS or the repeat period is zero or less.
	 */
	public final void scheduleReminder() {
		if (handler != null && reminderRunnable != null)
			handler.removeCallbacks(reminderRunnable);

		int reminderAutoRepeatPeriod = sharedPreferences.getInt(this.getString(R.string.KeyReminderAutoRepeatPeriodInMinutes), this.getResources().getInteger(R.integer.ValReminderAutoRepeatPeriodInMinutes));
		int displayTimeInSeconds = sharedPreferences.getInt(this.getString(R.string.KeyReminderDisplayTimeInSeconds), this.getResources().getInteger(R.integer.ValReminderDisplayTimeInSeconds));
		if (displayTimeInSeconds == DISPLAY_TIME_ALWAYS || reminderAutoRepeatPeriod <= 0)
			return;

		reminderRunnable = new Runnable() {

			@Override
			public void run() {
				showPopup();
				reminderRunnable = null;
			}
		};
		handler = new Handler(Looper.getMainLooper());
		// Minutes to milliseconds: a period of 5 gives 5 * 60 * 1000 = 300000 ms.
		handler.postDelayed(reminderRunnable, reminderAutoRepeatPeriod * 60 * 1000);
	}

	/**
	 * Checks the enable flag and the preference on the calling thread, then posts all view and
	 * window work to the main looper.
	 */
	public final void showPopup() {
		boolean showOverlayPopup = sharedPreferences.getBoolean(this.getString(R.string.KeyShowOverlayPopup), this.getResources().getBoolean(R.bool.ValShowOverlayPopup));
		if (!this.overlayEnabled || !showOverlayPopup)
			return;

		MainService owner = this;
		Runnable done = new Runnable() {
			@Override
			public void run() {
				synchronized (this) {
					// A popup already on screen is only refreshed with current data; no second
					// view is added.
					if (overlayShown) {
						if (popupView != null)
							popupView.refresh();
						return;
					}

					if (!AppUtils.hasOverlayPermission(owner))
						return;
					// Nothing is shown until at least one entry exists.
					if (notificationEntries.size() <= 0)
						return;

					synchronized (owner) {
						// The inflated view is kept and reused on later shows until removePopup
						// clears it.
						if (popupView == null) {
							LayoutInflater inflater = LayoutInflater.from(owner);
							popupView = (PopupView) inflater.inflate(R.layout.popup_view, null, false);
						}
					}
					popupView.setCallback(popupCallback);
					popupView.setData(notificationEntries);

					int LAYOUT_FLAG;
					// TYPE_APPLICATION_OVERLAY from API 26; older versions use TYPE_SYSTEM_ERROR.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)//API26
						LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
					else
						LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

					WindowManager window = (WindowManager) owner.getSystemService(Context.WINDOW_SERVICE);
					// Not focusable and not touch-modal, so touches outside the popup still reach
					// what lies below; with TOP|END gravity, x and y are offsets from the
					// top-right corner.
					WindowManager.LayoutParams params = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.WRAP_CONTENT,
							LAYOUT_FLAG,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
							PixelFormat.TRANSLUCENT
					);
					params.gravity = Gravity.TOP | Gravity.END;

					Display display = window.getDefaultDisplay();
					DisplayMetrics metrics = new DisplayMetrics();
					display.getMetrics(metrics);

					int PREV_POPUP_VIEW_X = sharedPreferences.getInt("PREV_POPUP_VIEW_X", -1);
					int PREV_POPUP_VIEW_Y = sharedPreferences.getInt("PREV_POPUP_VIEW_Y", -1);
					boolean rememberLastPosition = sharedPreferences.getBoolean(owner.getString(R.string.KeyRememberLastPosition), owner.getResources().getBoolean(R.bool.ValRememberLastPosition));
					// A saved position is used only when remembering is on and both coordinates
					// were stored; -1 is the not-stored default.
					if (rememberLastPosition && PREV_POPUP_VIEW_X != -1 && PREV_POPUP_VIEW_Y != -1) {
						params.x = PREV_POPUP_VIEW_X;
						params.y = PREV_POPUP_VIEW_Y;
					} else {
						params.x = 20;//Popup x&y padding
						params.y = 20;
					}
					TextView titleView = popupView.findViewById(R.id.notification_title_view);
					int deviceScreenWidth = metrics.widthPixels;
					int popupIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 63, owner.getResources().getDisplayMetrics());
					// Caps the title so the icon fits: at density 2.0, 63 dp is 126 px, plus 40 px
					// padding gives 166, so on a 1080 px wide screen the title is at most 914 px.
					int popupInnerSize = popupIconSize + 20 + 20;//Popup icon inner dimension + icon padding(start&end)
					titleView.setMaxWidth(deviceScreenWidth - popupInnerSize);
					// Tells drags from taps: moves shift the window by the raw pointer delta,
					// while a release within 5 px of the press counts as a tap and opens the
					// newest notification.
					popupView.setOnTouchListener(new View.OnTouchListener() {
						private float lastX, lastY;
						private float downX, downY;
						private boolean moved = false;

						@Override
						public boolean onTouch(View view, MotionEvent event) {
							if (popupView == null)
								return false;

							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								lastX = event.getRawX();
								lastY = event.getRawY();
								downX = lastX;
								downY = lastY;
							} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
								// Only the first move of a gesture stops the popup's countdown so
								// it cannot close mid-drag; restartTimer on release starts it
								// again.
								if (!moved) {
									moved = true;
									// Stop the popup's pending timer while dragging
									PopupView popup = popupView;
									Handler timerHandler = popup.timerHandler;
									if (timerHandler != null) {
										Runnable timerRunnable = popup.timerRunnable;
										if (timerRunnable != null)
											timerHandler.removeCallbacks(timerRunnable);
									}
								}

								// Adds the delta since the previous event: a pointer going from
								// 100 to 130 adds 30 to params.x.
								params.x += (int) (event.getRawX() - lastX);
								params.y += (int) (event.getRawY() - lastY);

								lastX = event.getRawX();
								lastY = event.getRawY();

								if (popupView != null) {
									window.updateViewLayout(view, params);
									boolean rememberLastPosition = sharedPreferences.getBoolean(owner.getString(R.string.KeyRememberLastPosition), owner.getResources().getBoolean(R.bool.ValRememberLastPosition));
									// Every move step writes the position, so the last dragged
									// spot is used on the next show.
									if (rememberLastPosition) {
										SharedPreferences.Editor edit = sharedPreferences.edit();
										edit.putInt("PREV_POPUP_VIEW_X", params.x);
										edit.putInt("PREV_POPUP_VIEW_Y", params.y);
										edit.apply();
									}
								}
								return true;
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								int xDiff = (int) (event.getRawX() - downX);
								int yDiff = (int) (event.getRawY() - downY);
								// A real drag, more than 5 px on either axis, ends here without
								// launching anything; a release 3 px from the press falls through
								// as a tap.
								if (moved && (Math.abs(xDiff) > 5 || Math.abs(yDiff) > 5)) {
									moved = false;
									popupView.restartTimer();
									return true;
								}

								moved = false;
								popupView.restartTimer();
								// Taps open the entry at index 0, the newest one, unless the
								// popup's ignoreClick is set.
								if (!popupView.ignoreClick && popupView.entries != null && popupView.entries.size() > 0) {
									Context activity = popupView.getContext();
									boolean launched = false;

									PendingIntent contentPendingIntent = popupView.entries.get(0).notification.contentIntent;

									try {
										if (contentPendingIntent != null) {
											contentPendingIntent.send();
											launched = true;
										}
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										// Runs when there is no content intent or sending it
										// threw, so the app is still opened through its launch
										// intent when one exists.
										if (!launched) {
											Intent launchIntentForPackage = activity.getPackageManager().getLaunchIntentForPackage(popupView.entries.get(0).packageName);
											try {
												if (launchIntentForPackage != null)
													activity.startActivity(launchIntentForPackage);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}

								}

								view.performClick();
							}

							return false;
						}
					});

					// Removing first keeps the same view from being added twice; when it is not
					// attached the error is only logged.
					try {
						window.removeView(popupView);
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						window.addView(popupView, params);
						// Set only after addView succeeds, so a failed add leaves the next
						// showPopup free to try again.
						overlayShown = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		new Handler(Looper.getMainLooper()).post(done);
	}

	/**
	 * Turns the component off and on, then on API 24 and later calls requestRebind, to ask the
	 * system to bind this listener again.
	 */
	public final void restartListener() {
		PackageManager pm = getPackageManager();
		pm.setComponentEnabledSetting(
				new ComponentName(this, MainService.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP
		);
		pm.setComponentEnabledSetting(
				new ComponentName(this, MainService.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP
		);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//API24
			NotificationListenerService.requestRebind(new ComponentName(this.getApplicationContext(), MainService.class));
		}
	}

	/**
	 * Each call cancels the old task and timer and starts over, so the restart runs only after 10
	 * minutes pass without a call; onBind and every posted notification call this.
	 */
	public final void startPeriodTask() {
		if (periodTask != null) {
			periodTask.cancel();
			periodTask = null;
		}
		if (periodTimer != null) {
			periodTimer.cancel();
			periodTimer = null;
		}

		try {
			periodTask = new TimerTask() {
				// Cancelling the task also cancels and clears its timer, so the timer's thread is
				// not left behind.
				@Override
				public boolean cancel() {
					if (periodTimer != null) {
						periodTimer.cancel();
						periodTimer = null;
					}

					return super.cancel();
				}

				@Override
				public void run() {
					restartListener();
				}
			};

			periodTimer = new Timer();
			// 10 * 60 * 1000 = 600000 ms, used for both the first delay and the repeat period.
			periodTimer.schedule(periodTask, 10 * 60 * 1000, 10 * 60 * 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final IBinder onBind(Intent intent) {
		startPeriodTask();

		return super.onBind(intent);
	}

	@Override
	public final void onCreate() {
		super.onCreate();

		// The restart alarm of a previous instance is found again by its intent.
		restartIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(getApplicationContext(), MainServiceStarter.class).setAction(MAIN_SERVICE_RESTART_ACTION), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
		// With FLAG_NO_CREATE the call returns null when no matching intent exists, so an alarm is
		// cancelled only if one is found.
		if (restartIntent != null) {
			AlarmManager manager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
			if (manager != null)
				manager.cancel(restartIntent);
			restartIntent = null;
		}

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Unregistered in onDestroy; changes arrive in onSharedPreferenceChanged.
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		screenReceiver = new ScreenStateReceiver();
		// Screen off takes the popup down, which also arms a reminder; screen on refreshes a popup
		// that is still shown.
		screenReceiver.listener = new ScreenStateReceiver.ScreenStateListener() {
			@Override
			public void onScreenStateChanged(int screenState) {
				if (overlayShown && screenState == ScreenStateReceiver.SCREEN_OFF)
					removePopup();
				if (overlayShown && screenState == ScreenStateReceiver.SCREEN_ON) {
					if (popupView != null)
						popupView.refresh();
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(screenReceiver, filter);

		this.getController();
	}

	private final static String MAIN_SERVICE_RESTART_ACTION = "com.zalnovia.timeline.ACTION.RESTART.MainService";
	/**
	 * scheduleReminder queues nothing when the stored display time equals this value.
	 */
	private final static int DISPLAY_TIME_ALWAYS = Integer.MAX_VALUE - 1;

	public PendingIntent restartIntent;

	@Override
	public final void onDestroy() {
		Intent restartServiceIntent = new Intent(getApplicationContext(), MainServiceStarter.class);
		restartServiceIntent.setAction(MAIN_SERVICE_RESTART_ACTION);

		// Same request code and action as in onCreate, so the next instance can find and cancel
		// this alarm.
		restartIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, restartServiceIntent, PendingIntent.FLAG_MUTABLE);

		AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			long delay = 3000;// ms

			long triggerTime = Calendar.getInstance().getTimeInMillis() + delay;
			// An alarm clock 3000 ms from now sends the broadcast to MainServiceStarter with the
			// restart action.
			alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerTime, restartIntent), restartIntent);
		}

		if (periodTask != null) {
			periodTask.cancel();
			periodTask = null;
		}
		if (periodTimer != null) {
			periodTimer.cancel();
			periodTimer = null;
		}

		unregisterReceiver(screenReceiver);

		removePopup();
		// removePopup schedules the next reminder; a destroyed service shows none.
		if (handler != null && reminderRunnable != null)
			handler.removeCallbacks(reminderRunnable);

		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	@Override
	public final void onListenerConnected() {
		// Once connected, the manager shows its foreground notification.
		this.getController().showForegroundNotification(this);
	}

	@Override
	public final void onListenerDisconnected() {
		// Asks to be bound again right away instead of waiting for the 10-minute timer.
		this.restartListener();
	}

	/**
	 * Newest first with at most one entry per package: a new post from a package replaces its old
	 * entry at index 0. The popup shows this list.
	 */
	public final ArrayList<NotificationEntry> notificationEntries = new ArrayList<>();

	/**
	 * Pruned on each stored post, dropping entries older than 10 seconds and the previous copy of
	 * the same package and text.
	 */
	public final ArrayList<RecentPost> recentPosts = new ArrayList<>();

	@Override
	public final void onNotificationPosted(StatusBarNotification statusBarNotification) {
		// Each posted notification pushes back the periodic rebind.
		this.startPeriodTask();

		LiveNotificationManager controller = this.getController();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// CAN_OPERATE defaults to true; false stops all recording here.
		boolean canOperate = sharedPreferences.getBoolean("CAN_OPERATE", true);
		if (canOperate == false || controller == null)
			return;

		Context context = this.getApplicationContext();
		PackageManager packageManager = context.getPackageManager();
		String packageName = statusBarNotification.getPackageName();

		boolean excludeAllInstalledAppsFromRecording = sharedPreferences.getBoolean(this.getString(R.string.KeyExcludeAllInstalledAppsFromRecording), this.getResources().getBoolean(R.bool.ValExcludeAllInstalledAppsFromRecording));
		ArrayList<String> excludedPackages = controller.excludedPackages;
		boolean isExcludedApp = excludedPackages != null && excludedPackages.size() > 0 && excludedPackages.contains(packageName);
		// With the exclude-all setting on, every notification returns here; otherwise only
		// packages in the manager's exclusion list do.
		if (excludeAllInstalledAppsFromRecording || isExcludedApp)
			return;

		String appName = "";
		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
			if (applicationInfo != null) {
				appName = (String) packageManager.getApplicationLabel(applicationInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Notification notification = statusBarNotification.getNotification();
		Bundle extras = notification.extras;

		CharSequence eventTitle, eventBigDetail;
		eventTitle = extras.getCharSequence(Notification.EXTRA_TITLE);
		eventBigDetail = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
		// Falls back from title to big title and from big text to plain text, then turns null into
		// an empty string.
		if (eventTitle == null || eventTitle.toString().isEmpty())
			eventTitle = extras.getCharSequence(Notification.EXTRA_TITLE_BIG);

		if (eventBigDetail == null || eventBigDetail.toString().isEmpty())
			eventBigDetail = extras.getCharSequence(Notification.EXTRA_TEXT);

		eventTitle = eventTitle != null ? eventTitle.toString() : "";
		eventBigDetail = eventBigDetail != null ? eventBigDetail.toString() : "";

		// Strips a trailing bracketed group: "Chat (3)" becomes "Chat ". The greedy .* spans from
		// the first ( or [ that can reach a final ) or ], so "A (x) b [y]" becomes "A ".
		String eventId = eventTitle.toString().replaceAll("([\\(\\[].*[\\)\\]])$", "");
		String currentDetail = eventBigDetail.toString();

		Bitmap pictureBitmap = (Bitmap) extras.get(Notification.EXTRA_PICTURE);
		// Storage permission is only checked from API 23 up to below API 33; outside that range
		// the save is attempted without it.
		boolean pictureWritePermissionDenied = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED;
		String savedPictureFilePath = "";
		if (pictureBitmap != null && !pictureWritePermissionDenied) {
			boolean okToSave = sharedPreferences.getBoolean(this.getString(R.string.KeySaveNotificationPicture), false);
			if (okToSave) {
				Calendar now = Calendar.getInstance();
				// Pictures go into year, month and day folders with no zero padding, so month 3
				// and day 7 give folders 3 and 7.
				String path = "/" + now.get(Calendar.YEAR) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DAY_OF_MONTH) + "/";
				String filename = "NP_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
				File dir = new File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + path);
				boolean okToWriteDir = false;
				// A new folder gets a .nomedia file, and okToWriteDir then follows that file's
				// creation; if mkdirs failed, the creation throws and it stays false.
				if (!dir.exists()) {
					okToWriteDir = dir.mkdirs();
					try {
						File disableScan = new File(dir, ".nomedia");//Disable media scan
						if (!disableScan.exists())
							okToWriteDir = disableScan.createNewFile();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else
					okToWriteDir = true;

				if (okToWriteDir) {
					File file = new File(dir, filename);
					OutputStream out = null;
					try {
						out = new FileOutputStream(file);
						pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
						try {
							if (out != null)
								out.close();
						} catch (Exception ignored) {
						}
					} finally {
						// A failed write leaves no picture, so no path is kept.
						savedPictureFilePath = file.length() > 0 ? file.getAbsolutePath() : "";
					}
				}
			}
		}

		String eventDetailTrim;
		// Title and text are joined with a period, two tabs and a space, so "Ann" and "Hi" give
		// "Ann.\t\t Hi"; when both match only the title is used.
		if (!eventId.equals(currentDetail)) {
			eventDetailTrim = eventId + ".\t\t " + currentDetail;
		} else {
			eventDetailTrim = eventId;
		}

		boolean donotReadEmptyNotifications = sharedPreferences.getBoolean(this.getString(R.string.KeyDonotReadEmptyNotifications), this.getResources().getBoolean(R.bool.ValDonotReadEmptyNotifications));
		boolean checkEmptyBlank = donotReadEmptyNotifications;
		String pattern = "^(\\.+)$";
		Pattern r = Pattern.compile(pattern);
		Matcher m = r.matcher(eventDetailTrim.trim().replaceAll("\\s+", ""));
		// Stored when the empty-skip setting is off, or the text is not blank and the joined
		// detail is not only periods once whitespace is removed, or a picture was saved. Title
		// "..." with text "..." joins to "...", matches ^(\.+)$ and is skipped unless a picture
		// exists.
		boolean okToStore = !donotReadEmptyNotifications || !currentDetail.trim().isEmpty() && !(checkEmptyBlank && m.matches()) || !savedPictureFilePath.isEmpty();

		//Postfilter
		SharedPreferences sharedPreferencesBlackword = this.getSharedPreferences("Blacklist", MODE_PRIVATE);
		Set<String> blacklist = sharedPreferencesBlackword.getStringSet("Blacklist", null);
		// Any blacklisted word contained in the joined detail stops storing, even when a picture
		// was saved.
		if (blacklist != null && blacklist.size() > 0) {
			Iterator<String> i = blacklist.iterator();
			while (i.hasNext()) {
				if (eventDetailTrim.contains(i.next().trim())) {
					okToStore = false;
				}
			}
		}

		if (okToStore) {
			Date date = new Date(System.currentTimeMillis());
			boolean canStoreByDup10sRule = true;
			{
				boolean donotReadSameNotificationsIn10Seconds = sharedPreferences.getBoolean(this.getString(R.string.KeyDonotReadSameNotificationsIn10Seconds), this.getResources().getBoolean(R.bool.ValDonotReadSameNotificationsIn10Seconds));
				// A post with the same package and text within the last 10000 ms blocks storing.
				if (donotReadSameNotificationsIn10Seconds) {
					Iterator<RecentPost> recentPostIterator = recentPosts.iterator();
					boolean duplicated = false;
					while (recentPostIterator.hasNext()) {
						RecentPost recentPost = recentPostIterator.next();
						if (recentPost.packageName.equals(packageName) && recentPost.text.equals(eventDetailTrim) && date.getTime() - recentPost.postTime <= 10 * 1000) {
							duplicated = true;
						}
					}
					canStoreByDup10sRule = !duplicated;
				}
			}

			// Runs whether or not the duplicate setting is on and stores this post's time, so a
			// repeat restarts the window: posts at 0, 8 and 16 seconds store only the first.
			ArrayList<RecentPost> removeList = new ArrayList<>();
			Iterator<RecentPost> recentPostIterator = recentPosts.iterator();
			while (recentPostIterator.hasNext()) {
				RecentPost recentPost = recentPostIterator.next();
				if (recentPost.packageName.equals(packageName) && recentPost.text.equals(eventDetailTrim) || date.getTime() - recentPost.postTime > 10 * 1000) {
					removeList.add(recentPost);
				}
			}
			if (removeList.size() > 0)
				recentPosts.removeAll(removeList);

			recentPosts.add(new RecentPost(date.getTime(), packageName, eventDetailTrim));

			if (canStoreByDup10sRule) {
				TimelineEvent event = new TimelineEvent();
				event.packageName = packageName;
				event.appLabel = appName;

				event.eventId = eventId;

				event.eventExtra = savedPictureFilePath;

				event.eventDetail = eventDetailTrim;
				event.occurredDate = System.currentTimeMillis();

				// The insert runs on its own thread so this callback does not wait for it.
				Thread insertionThread = new Thread(new EventInsertTask(controller, event));
				insertionThread.start();

				controller.addNotification(appName, packageName, notification);

				boolean okToPopup = true;
				// Notifications from the system and from this app's own package are recorded but
				// kept out of the popup.
				if (packageName.equals("android"))
					okToPopup = false;
				if (packageName.equals("com.zalnovia.timeline"))
					okToPopup = false;

				if (okToPopup) {
					ArrayList<NotificationEntry> removeNotificationEntryList = new ArrayList<>();
					Iterator<NotificationEntry> notificationEntryIterator = notificationEntries.iterator();
					while (notificationEntryIterator.hasNext()) {
						NotificationEntry notificationEntry = notificationEntryIterator.next();
						if (notificationEntry.packageName.equals(packageName)) {
							removeNotificationEntryList.add(notificationEntry);
						}
					}
					if (removeNotificationEntryList.size() > 0)
						notificationEntries.removeAll(removeNotificationEntryList);
					notificationEntries.add(0, new NotificationEntry(notification, packageName));// add lastest notification to the top

					this.showPopup();
				}
			}
		}
	}

	@Override
	public final void onNotificationRemoved(StatusBarNotification statusBarNotification) {
		if (statusBarNotification != null) {
			Notification notification = statusBarNotification.getNotification();
			String packageName = statusBarNotification.getPackageName();

			boolean entryFound = false;

			NotificationEntry matchedEntry = null;
			Iterator<NotificationEntry> iterator = notificationEntries.iterator();
			while (iterator.hasNext()) {
				NotificationEntry ne = iterator.next();
				// With several matches, the last one found is the one removed.
				if (packageName.equals(ne.packageName) && (notification.when == ne.notification.when)) {
					entryFound = true;
					matchedEntry = ne;
				}
			}

			if (entryFound) {
				notificationEntries.remove(matchedEntry);
			}

			// Removals for the system or this app return here; any other removal, and a null
			// argument, reaches showPopup, which refreshes a popup already on screen.
			if (packageName.equals("android") || packageName.equals("com.zalnovia.timeline"))
				return;
		}

		this.showPopup();
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the controller, display time and repeat period keys are acted on; all other keys
		// are ignored.
		if (key.equals(this.getString(R.string.KeyShowController))) {
			this.stopForeground(true);//Cleanup notification first
			this.getController().showForegroundNotification(this);//Show controller
		} else if (key.equals(this.getString(R.string.KeyReminderDisplayTimeInSeconds))) {
			this.showPopup();
		} else if (key.equals(this.getString(R.string.KeyReminderAutoRepeatPeriodInMinutes))) {
			this.scheduleReminder();
		}
	}
}
