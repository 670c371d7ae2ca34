/*
 * Watches every posted notification, drops those from excluded apps, empty ones and ones matching
 * a blacklist entry, suppresses quick repeats, and saves the rest to the timeline through
 * GlobalValues. GlobalValues also holds the last saved package, title, message and time, which
 * each callback reads to spot a repeat and overwrites after a save. The exclude-all flag comes
 * from the "ExcludingPackages" preferences and the blacklist from the "Blacklist" preferences,
 * both read again on every notification. When the service is destroyed it schedules a repeating
 * broadcast to MainServiceStarter, and it cancels that broadcast when it is created again.
 */
package com.zalnovia.timeline;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationListenerService extends android.service.notification.NotificationListenerService {
	private GlobalValues mGlobalValues;

	@Override
	public void onCreate() {
        super.onCreate();
        // Kept for the service's lifetime; it supplies the excluded package list and the
        // previous-notification fields that every onNotificationPosted call reads and updates.
        mGlobalValues = GlobalValues.getInstance(getApplicationContext(), true);
		// Stops the restart broadcasts scheduled by an earlier onDestroy, because the service is
		// running again.
		unregisterRestartAlarm();
    }	
	
	@Override
	public void onDestroy() {
		registerRestartAlarm();
	    super.onDestroy();
	}
	
	/**
	 * The Intent here must match the one in unregisterRestartAlarm (same component, same action,
	 * request code 0), so that cancel finds this same PendingIntent.
	 */
	private void registerRestartAlarm() {
		Intent intentAlarm = new Intent(getApplicationContext(),MainServiceStarter.class);
		intentAlarm.setAction("ACTION.RESTART.NotificationReaderService" );
		PendingIntent recurringRestart = PendingIntent.getBroadcast(getApplicationContext(), 0, intentAlarm, 0);
		int sec = 1;
		long time = (sec * 1000);
		long startTime = SystemClock.elapsedRealtime();
		// With sec = 1, time is 1000 ms, so the first broadcast fires one second after now on the
		// elapsed-realtime clock and then repeats every second, waking the device, until it is
		// cancelled.
		startTime = startTime + time;
		
		AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,startTime,time, recurringRestart);
	}
	
	private void unregisterRestartAlarm() {
		Intent intentAlarm = new Intent(getApplicationContext(),MainServiceStarter.class);
		intentAlarm.setAction("ACTION.RESTART.NotificationReaderService" );
		PendingIntent recurringRestart = PendingIntent.getBroadcast(getApplicationContext(), 0, intentAlarm, 0);
		
		AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(recurringRestart);
	}
	
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {	
		final PackageManager pm = getApplicationContext().getPackageManager();
        final String packageName = sbn.getPackageName();
        // This is the same preferences file where SelectAppsActivity writes the exclude-all flag.
        SharedPreferences prefs = this.getSharedPreferences("ExcludingPackages", 0);
        final Boolean excludeAllInstalledApps = prefs.getBoolean(getString(R.string.KeyExcludeAllInstalledAppsFromRecording), 
        		getResources().getBoolean(R.bool.ValExcludeAllInstalledAppsFromRecording));
        boolean isMyPackage = false;
        // A null or empty list means no app is excluded by name.
        ArrayList<String> excludingPackages = mGlobalValues.getExcludingPackages();
        if (excludingPackages != null &&
        		excludingPackages.size() > 0) {
        	if (excludingPackages.contains(packageName)) {
        		isMyPackage = true;
        	}
        }
        
        // If exclude-all is on, every notification is dropped, whatever the list holds.
        if (excludeAllInstalledApps == false &&
        		isMyPackage == false) {
	        ApplicationInfo applicationInfo;
	        String packageLable = "";
	        try {
			    applicationInfo = pm.getApplicationInfo(packageName, 0);
			    if (applicationInfo != null) {
				    packageLable = (String) pm.getApplicationLabel(applicationInfo);
			    } 
			} catch (PackageManager.NameNotFoundException e){}
		        
	        Notification noti = sbn.getNotification();
	        Bundle b = noti.extras;
	        String notiTitle = "";
	        // The title extra may be a spannable, another object, or absent, and each case ends as
	        // a String, with absent turned into "".
	        Object obj = b.get("android.title");
	    	if (obj instanceof SpannableString || 
	    	    obj instanceof SpannableStringBuilder) {  
	    		notiTitle = obj.toString();  
    		} else {  
    			notiTitle = obj != null ? obj.toString() : null;  
    		}  
	        if (notiTitle == null) notiTitle = "";
	        String  notiMsg = "";
	        CharSequence cs = b.getCharSequence("android.text");
	        if (cs != null) {
	        	notiMsg = cs.toString();
	        }
	        // The text to save is the title, unless it equals the app label, followed by ". " and
	        // the message, unless the message equals the title. For example, label "Chat", title
	        // "Bob" and message "Hi" give "Bob. Hi", while label "Mail", title "Mail" and message
	        // "New" give ". New".
	        String contentsString = null;
	        if (packageLable.equals(notiTitle) == false) {
	        	contentsString = notiTitle;
	        }
        	if (contentsString == null) contentsString = "";
  	        if (notiTitle.equals(notiMsg) == false) {
  	        	contentsString += ". " + notiMsg;
	        }
  	        String  totalMsg = "";
  	        if (packageLable.equals("")) {
  	        	totalMsg = "";
  	        } else {
  	        	totalMsg = packageLable + ". ";
  	        }
  	        Boolean bDoesNotReadEmptyNoti = prefs.getBoolean(getString(R.string.KeyDonotReadEmptyNotifications), 
  	        		getResources().getBoolean(R.bool.ValDonotReadEmptyNotifications));
  	        boolean isValidMessage = true;
  	        // After whitespace is removed, this matches text made only of dots. For example, title
  	        // "Mail" equal to the label with an empty message gives ". ", which trims to "." and
  	        // so counts as empty.
  	        Pattern p = Pattern.compile("^(\\.+)$");  
  	        Matcher m = p.matcher(contentsString.trim().replaceAll("\\s+","") );
	        if (bDoesNotReadEmptyNoti == true &&
	        	(contentsString.trim().isEmpty() ||  m.matches())) {	// Do not save empty message	
	        	isValidMessage = false;
	        	
	        }
	        
			SharedPreferences prefs2 = this.getSharedPreferences("Blacklist", 0);
	        Set<String> blacklistSas = prefs2.getStringSet("Blacklist", null);
		    if (blacklistSas != null &&
		    		blacklistSas.size() > 0) {
		    	// Each stored entry is trimmed and checked as a substring of the text, and a
		    	// single hit rejects the notification.
		    	for (String blacklist : blacklistSas) {
		    		if (contentsString.contains(blacklist.trim()) == true) {
		    			isValidMessage = false;
		    		}
		    	}
		    }

	    	boolean canBeSaved = true;
	        if (isValidMessage == true) {	
		        totalMsg += contentsString;
		        totalMsg += "..";
				
		        if (totalMsg.equals("") == false) {
		        	// While any of these three is null, no notification has been saved yet, so the
		        	// duplicate checks are skipped and the notification is saved.
		        	String prevPackageName = mGlobalValues.getPrevPackageName();
		        	String prevNotiTitle = mGlobalValues.getPrevNotiTitle();
		        	String prevNotiMsg = mGlobalValues.getPrevNotiMsg();
					Date preMsgDate = mGlobalValues.getPrevMsgDate();
					Date now = new Date(System.currentTimeMillis());
		        	if (prevPackageName != null &&
		        		prevNotiTitle != null &&
		        		prevNotiMsg != null) {
		        		// A repeat counts as a duplicate only within 1000 ms of the last one, or
		        		// within 10000 ms when the preference is on.
		        		int interval = 1000;
			        	Boolean m_donotReadSameNotificationsIn10Seconds = prefs.getBoolean(getString(R.string.KeyDonotReadSameNotificationsIn10Seconds), 
			        	        	    	getResources().getBoolean(R.bool.ValDonotReadSameNotificationsIn10Seconds)
			        		); 
		        	    if (m_donotReadSameNotificationsIn10Seconds) {
		        	    	interval = 10000;
		        	    }
		        		// KakaoTalk: a message repeated inside the previous title and message counts as a duplicate
		        		if (packageName.equals("com.kakao.talk")) {
		        			// For this package, a repeat is found either when the new message is a
		        			// prefix of the previous "title message" or when the title and message
		        			// match exactly. For example, previous title "Ann" with message "hi"
		        			// gives "Ann hi", which starts with a new message "Ann".
		        			if (prevPackageName.equals(packageName)) {
			        			String prevTotalMag = prevNotiTitle + " " + prevNotiMsg;
			        			if (prevTotalMag.startsWith(notiMsg)) {
		        					if ((now.getTime() - preMsgDate.getTime()) <= interval) {
				        				// Only the time is refreshed on a duplicate, so each
				        				// repeat is measured from the last one. With interval
				        				// 1000, repeats at 0, 800 and 1600 ms are all suppressed
				        				// after the first.
				        				mGlobalValues.setPrevMsgDate(now);
		        						canBeSaved = false;
		        					}
			        			} else {
			        				if (prevNotiTitle.equals(notiTitle) &&
			        					prevNotiMsg.equals(notiMsg)  &&
			        					(now.getTime() - preMsgDate.getTime()) <= interval) {	
				        				mGlobalValues.setPrevMsgDate(now);
			        					canBeSaved = false;
			        				}
			        			}
		        			}
		        		} else {
		        			// Other packages count as a repeat only when package, title and
		        			// message all match within the interval.
		        			if (prevPackageName.equals(packageName) &&
		        					prevNotiTitle.equals(notiTitle) &&
		        					prevNotiMsg.equals(notiMsg)  &&
		        					(now.getTime() - preMsgDate.getTime()) <= interval) {
				        		mGlobalValues.setPrevMsgDate(now);
		        				canBeSaved = false;
		        			}
		        		}
		        	}
		        	if (canBeSaved) {
						// The previous fields are updated only when something is saved, so later
						// duplicate checks compare against the last saved notification.
						mGlobalValues.setPrevPackageName(packageName);
						mGlobalValues.setPrevNotiTitle(notiTitle);
						mGlobalValues.setPrevNotiMsg(notiMsg);
						mGlobalValues.setPrevMsgDate(now);
	        		    
		        		mGlobalValues.saveToTimeline(getApplicationContext(), packageName,
		        				packageLable, "", "", contentsString, "");
		        	}
		        }
	        }
        }
	}

	/**
	 * Removed notifications are ignored, so timeline entries stay after the notification is
	 * dismissed.
	 */
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {		
	}
}
