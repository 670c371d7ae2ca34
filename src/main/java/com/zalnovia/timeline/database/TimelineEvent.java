/*
 * Plain holder for one timeline event: id, package, app label, event id, extra, detail, memo and
 * occurred date, each set and read back unchanged. Every field is an object type, so each getter
 * returns null until its setter has been called.
 */
package com.zalnovia.timeline.database;

public class TimelineEvent {
    /**
     * Boxed, so null can stand for an unset id, unlike the primitive count and date in
     * TimelineCategory.
     */
    private Integer mId;
    private String mPackageName;
    private String mAppLable;
    private String mEventId;
    private String mEventExtra;
    private String mEventDetail;
    private String mMemo;
    private Long mOccurredDate;

    public void setId(Integer id) {
        mId = id;
    }

    public Integer getId() {
        return mId;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setAppLable(String appLable) {
        mAppLable = appLable;
    }

    public String getAppLable() {
        return mAppLable;
    }

    public void setEventId(String eventId) {
        mEventId = eventId;
    }

    public String getEventId() {
        return mEventId;
    }

    public void setEventExtra(String eventExtra) {
        mEventExtra = eventExtra;
    }

    public String getEventExtra() {
        return mEventExtra;
    }

    public void setEventDetail(String eventDetail) {
        mEventDetail = eventDetail;
    }

    public String getEventDetail() {
        return mEventDetail;
    }

    public void setMemo(String memo) {
        mMemo = memo;
    }

    public String getMemo() {
        return mMemo;
    }

    public void setOccurredDate(Long date) {
        mOccurredDate = date;
    }

    public Long getOccurredDate() {
        return mOccurredDate;
    }
}
