package app.timeline;

/**
 * One TimelineV2 row together with its fts_TimelineV2 detail. eventExtra is the saved picture's
 * path, or "" when none was saved.
 */
public final class TimelineEvent {
    public int id;
    public String packageName;
    public String appLabel;
    public String eventId;
    public String eventExtra;
    public String eventDetail;
    public long occurredDate;
}
