/*
 * Holds one timeline event as a plain mutable bean whose paired setters and getters store and
 * return each value unchanged, with no validation or copying. It carries an id, a package name, an
 * app label, event id, extra and detail strings, a memo and an occurrence time.
 */
package com.zalnovia.timeline;

public class TimelineEvent {
	/**
	 * Every field is a boxed or reference type, so each stays null until its setter runs.
	 */
	private Integer mId;
	private String mPackageName;
	private String mAppLable;
	private String mEventId;
	private String mEventExtra;
	
	private String mEventDetail;
	private String mMemo;
	/**
	 * No unit or time zone is fixed here; callers must agree on one.
	 */
	private Long mOccurredDate;
	
	public void setId(Integer id) { mId = id; }
	public Integer getId() { return mId; }
	
	/**
	 * The argument is stored as the package name, whatever its parameter name suggests.
	 */
	public void setPackageName(String appName) { mPackageName = appName; }
	public String getPackageName() { return mPackageName; }
	
	public void setAppLable(String appLable) { mAppLable = appLable; }
	public String getAppLable() { return mAppLable; }
	
	public void setEventId(String eventId) { mEventId = eventId; }
	public String getEventId() { return mEventId; }
	
	public void setEventExtra(String eventExtra) { mEventExtra = eventExtra; }
	public String getEventExtra() { return mEventExtra; }
	
	public void setEventDetail(String eventDetail) { mEventDetail = eventDetail; }
	public String getEventDetail() { return mEventDetail; }
	
	public void setMemo(String memo) { mMemo = memo; }
	public String getMemo() { return mMemo; }
	
	public void setOccurredDate(Long occurredDate) { mOccurredDate = occurredDate; }
	public Long getOccurredDate() { return mOccurredDate; }
}
