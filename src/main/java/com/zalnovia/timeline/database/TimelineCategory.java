/*
 * Plain holder for one category row of a package: its package name, category, detail text, count
 * and last occurred date, each set field by field and read back unchanged.
 */
package com.zalnovia.timeline.database;

public class TimelineCategory {
    private String mPackageName;
    private String mCategory;
    private String mEventDetail;
    private int mCount;
    private long mLastOccurredDate;

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setEventDetail(String detail) {
        mEventDetail = detail;
    }

    public String getEventDetail() {
        return mEventDetail;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public int getCount() {
        return mCount;
    }

    /**
     * Takes a Long but stores a primitive, so passing null throws a NullPointerException, and a
     * date that was never set reads back as 0.
     */
    public void setLastOccurredDate(Long date) {
        mLastOccurredDate = date;
    }

    public Long getLastOccurredDate() {
        return mLastOccurredDate;
    }
}
